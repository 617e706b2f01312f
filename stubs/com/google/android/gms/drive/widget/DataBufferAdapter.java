// Stand-in for the Google Drive list adapter: lists the items appended from result buffers; subclasses make the rows
package com.google.android.gms.drive.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class DataBufferAdapter<T> extends BaseAdapter {
    private final Context context;
    private final List<T> items = new ArrayList<>();

    /** The row layout is the subclass's own to inflate. */
    public DataBufferAdapter(Context context, int resource) {
        this.context = context;
    }

    public Context getContext() { return context; }

    /** Copies the buffer's items, so the buffer may be released afterwards. */
    public void append(Iterable<T> buffer) {
        for (T item : buffer) items.add(item);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public T getItem(int position) { return items.get(position); }

    @Override
    public long getItemId(int position) { return position; }
}
