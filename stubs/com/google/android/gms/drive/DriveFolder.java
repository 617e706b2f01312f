// Stand-in for a Google Drive folder: a folder of the local Drive store
package com.google.android.gms.drive;

public final class DriveFolder extends DriveResource {
    public static final String MIME_TYPE = "application/vnd.google-apps.folder";

    DriveFolder(DriveId driveId) {
        super(driveId);
    }
}
