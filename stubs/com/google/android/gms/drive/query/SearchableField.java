// Stand-in for the Google Drive searchable fields: the metadata a query filter can compare
package com.google.android.gms.drive.query;

public final class SearchableField {
    public static final SearchableField TITLE = new SearchableField();
    public static final SearchableField MIME_TYPE = new SearchableField();
    public static final SearchableField TRASHED = new SearchableField();

    private SearchableField() {}
}
