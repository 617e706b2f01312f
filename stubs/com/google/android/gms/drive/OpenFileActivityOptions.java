// Stand-in for the Google Drive file picker options: title and selection filter of a picker
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Filter;

public final class OpenFileActivityOptions {
    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    final Filter selectionFilter;
    final String activityTitle;

    private OpenFileActivityOptions(Filter selectionFilter, String activityTitle) {
        this.selectionFilter = selectionFilter;
        this.activityTitle = activityTitle;
    }

    public static final class Builder {
        private Filter selectionFilter;
        private String activityTitle;

        public Builder setSelectionFilter(Filter filter) { selectionFilter = filter; return this; }

        public Builder setActivityTitle(String title) { activityTitle = title; return this; }

        public OpenFileActivityOptions build() { return new OpenFileActivityOptions(selectionFilter, activityTitle); }
    }
}
