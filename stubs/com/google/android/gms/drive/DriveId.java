// Stand-in for a Google Drive id: the path of an item in the local Drive store
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public final class DriveId implements Parcelable {
    /** Item folder names from the store root, joined by '/'; "" is the root folder. */
    final String path;

    DriveId(String path) {
        this.path = path;
    }

    public DriveFolder asDriveFolder() { return new DriveFolder(this); }

    public DriveFile asDriveFile() { return new DriveFile(this); }

    /**
     * Encodes the store path here, not Drive's own opaque form.
     */
    public String encodeToString() { return "DriveId:" + path; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) { out.writeString(path); }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel in) { return new DriveId(in.readString()); }

        @Override
        public DriveId[] newArray(int size) { return new DriveId[size]; }
    };
}
