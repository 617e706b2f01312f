// Stand-in for a Google Drive query filter: one field that must equal one value
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class Filter {
    private final SearchableField field;
    private final String value;

    Filter(SearchableField field, String value) {
        this.field = field;
        this.value = value;
    }

    boolean matches(Metadata metadata) {
        return value.equals(field == SearchableField.TITLE ? metadata.getTitle()
                : field == SearchableField.MIME_TYPE ? metadata.getMimeType() : Boolean.toString(metadata.isTrashed()));
    }
}
