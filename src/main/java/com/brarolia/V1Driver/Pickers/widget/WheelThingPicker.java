/*
 * Shows a caller-supplied list of strings, optionally with per-item colors, in a wheel picker and
 * passes selection and scroll events to one listener. Each setItems call builds and installs a new
 * Adapter, replacing the previous one. Scroll events are filtered by remembering the last reported
 * position.
 */
package com.brarolia.V1Driver.Pickers.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WheelThingPicker extends WheelPicker {
    private int defaultPosition;
    private OnItemSelectedListener itemSelectedListener;
    /**
     * Starts at 0, so scrolling over position 0 before any other position is never reported.
     */
    private int lastScrollPosition;
    private Adapter adapter;

    public WheelThingPicker(Context context) {
        this(context, null);
    }

    public WheelThingPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Installs an adapter over an empty list so getItems has an adapter to read before any
        // setItems call.
        initAdapter();
    }

    private void initAdapter() {
        List<String> items = new ArrayList<>();
        adapter = new Adapter(items);
        setAdapter(adapter);
    }
    private void initAdapterItems(List<String> items) {
        adapter = new Adapter(items);
        setAdapter(adapter);
    }
    private void initAdapterItems(List<String> items, List<Integer> colors) {
        adapter = new Adapter(items);
        adapter.setColors(colors);
        setAdapter(adapter);
    }
    @Override
    protected void onItemSelected(int position, Object item) {
        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(this, item, position);
        }
    }

    @Override
    protected void onItemCurrentScroll(int position, Object item) {
        // Scroll callbacks can repeat for one position while the wheel moves; only changes of
        // position reach the listener.
        if (lastScrollPosition != position) {
            if (itemSelectedListener != null) {
                itemSelectedListener.onCurrentItemOfScroll(this, position);
            }
            lastScrollPosition = position;
        }
    }

    @Override
    protected String getFormattedValue(Object value) {
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            // A Date is reduced to its hour of day, so 14:30 gives 14 and 7:05 gives 7, which
            // "%1$02d" pads to "07".
            value = calendar.get(Calendar.HOUR_OF_DAY);
        }
        return String.format(getCurrentLocale(), "%1$02d", value);
    }

    private void updateDefaultPosition() {
        setSelectedItemPosition(defaultPosition);
    }

    @Override
    public int getDefaultItemPosition() {
        return defaultPosition;
    }

    /**
     * Set the listener will be called when each item be selected.
     */
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    public void setItems(List<String> items){
        initAdapterItems(items);
    }
    public void setItems(List<String> items, List<Integer> colors){
        initAdapterItems(items,colors);
    }
    public List<String> getItems(){
        // Reads the adapter built by the latest setItems call, or by construction if setItems was
        // never called.
        return adapter.getData();
    }
}
