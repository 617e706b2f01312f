// Stand-in for a Google Drive file: a file of the local Drive store
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

public final class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY;

    DriveFile(DriveId driveId) {
        super(driveId);
    }
}
