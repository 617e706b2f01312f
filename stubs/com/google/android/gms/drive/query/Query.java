// Stand-in for a Google Drive query: items that pass all of its filters (no filter: every item)
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public final class Query {
    private final List<Filter> filters;

    private Query(List<Filter> filters) {
        this.filters = filters;
    }

    /** Used by the local Drive store. */
    public boolean matches(Metadata metadata) {
        for (Filter filter : filters) if (!filter.matches(metadata)) return false;
        return true;
    }

    public static final class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) { filters.add(filter); return this; }

        public Query build() { return new Query(new ArrayList<>(filters)); }
    }
}
