// Stand-in for a Google Drive result buffer: the metadata a query found, until released
package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

public final class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    @Override
    public Iterator<Metadata> iterator() { return items.iterator(); }

    /** Empties the buffer. */
    public void release() { items.clear(); }
}
