// Stand-in for Google Drive metadata changes: title and MIME type of an item to create
package com.google.android.gms.drive;

public final class MetadataChangeSet {
    final String title;
    final String mimeType;

    private MetadataChangeSet(String title, String mimeType) {
        this.title = title;
        this.mimeType = mimeType;
    }

    public static final class Builder {
        private String title, mimeType;

        public Builder setTitle(String title) { this.title = title; return this; }

        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }

        public MetadataChangeSet build() { return new MetadataChangeSet(title, mimeType); }
    }
}
