// Stand-in for Google Drive metadata: what the local Drive store keeps about an item
package com.google.android.gms.drive;

import java.util.Date;
import java.util.Properties;

public final class Metadata {
    static final String TITLE = "title", MIME_TYPE = "mimeType", CREATED = "created";

    private final DriveId driveId;
    private final Properties properties;

    Metadata(DriveId driveId, Properties properties) {
        this.driveId = driveId;
        this.properties = properties;
    }

    public DriveId getDriveId() { return driveId; }

    public String getTitle() { return properties.getProperty(TITLE); }

    public String getMimeType() { return properties.getProperty(MIME_TYPE); }

    /** Items are made here, never uploaded under another name, so this is the title. */
    public String getOriginalFilename() { return getTitle(); }

    /** The part of the title after its last '.', or "" if there is none. */
    public String getFileExtension() {
        String title = getTitle();
        int dot = title == null ? -1 : title.lastIndexOf('.');
        return dot < 0 ? "" : title.substring(dot + 1);
    }

    public Date getCreatedDate() { return new Date(Long.parseLong(properties.getProperty(CREATED, "0"))); }

    /** The local store has no trash. */
    public boolean isTrashed() { return false; }

    /** The local store shares nothing. */
    public boolean isShared() { return false; }
}
