// Stand-in for a Google Drive item: a file or folder of the local Drive store
package com.google.android.gms.drive;

public class DriveResource {
    private final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() { return driveId; }
}
