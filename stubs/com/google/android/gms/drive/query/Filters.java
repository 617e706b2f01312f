// Stand-in for the Google Drive filter factory: equality filters only
package com.google.android.gms.drive.query;

public final class Filters {
    private Filters() {}

    public static Filter eq(SearchableField field, String value) {
        return new Filter(field, value);
    }

    public static Filter eq(SearchableField field, boolean value) {
        return new Filter(field, Boolean.toString(value));
    }
}
