/*
 * Derives everything from one pixel offset: the current item is round(offset / itemHeight), and
 * item i is drawn at centreY + i * itemHeight - offset. A drag moves the offset directly. On
 * release a fling runs on the OverScroller, and computeScroll feeds its positions back through
 * moveTo. settle then glides to the exact item and calls onItemSelected if a touch began the
 * motion. setAdapter and setSelectedItemPosition jump straight to a position and report nothing.
 */
package com.brarolia.V1Driver.Pickers.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A vertical wheel of text items. The item at the centre line is the current one; dragging or
 * flinging scrolls the wheel, which then settles on the nearest item and reports it through
 * onItemSelected. Items fade with their distance from the centre. An item drawn with a colour from
 * Adapter.setColors keeps that colour; the others are drawn in the selected-text colour.
 */
public abstract class WheelPicker extends View {
    /**
     * The measured height fits three rows: the current item and one on each side.
     */
    private static final int VISIBLE_ITEMS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minimumFlingVelocity;
    private final int maximumFlingVelocity;
    private VelocityTracker velocityTracker;
    private Adapter adapter = new Adapter(new ArrayList<String>());
    private int selectedTextColor = Color.BLACK;
    private int itemHeight;
    // Pixels scrolled from item 0 at the centre line; item i is centred at i * itemHeight.
    private int scrollOffset;
    private int currentPosition;
    private int selectedPosition;
    private float lastTouchY;
    private float downTouchY;
    private boolean dragging;
    private boolean touchScroll;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Each row is 1.4 times the text's line height, so a 20 px line gives 28 px rows.
        itemHeight = (int) ((metrics.descent - metrics.ascent) * 1.4f);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /** Called when the wheel settles on an item after a touch. */
    protected abstract void onItemSelected(int position, Object item);

    /** Called when another item reaches the centre line while scrolling. */
    protected abstract void onItemCurrentScroll(int position, Object item);

    /** Turns a value into item text, for subclasses that build their items from values. */
    protected abstract String getFormattedValue(Object value);

    /** The position a newly set adapter starts at. */
    public abstract int getDefaultItemPosition();

    protected Locale getCurrentLocale() {
        return getResources().getConfiguration().locale;
    }

    /** Replaces the items; the wheel moves, without a report, to the default position. */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // Stops any fling, so its old offsets are not applied to the new items.
        scroller.forceFinished(true);
        requestLayout();
        setSelectedItemPosition(getDefaultItemPosition());
    }

    /** Moves the wheel to the position, kept within the items, without reporting a selection. */
    public void setSelectedItemPosition(int position) {
        scroller.forceFinished(true);
        // Clearing touchScroll means that no later settle reports this jump as a touch selection.
        touchScroll = false;
        // For example, with 5 items, 9 becomes 4 and -3 becomes 0; with no items the result is 0.
        position = Math.max(0, Math.min(position, adapter.getItemCount() - 1));
        selectedPosition = currentPosition = position;
        scrollOffset = position * itemHeight;
        invalidate();
    }

    /** The position last settled on or set. */
    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    /** The position at the centre line, which changes while the wheel scrolls. */
    public int getCurrentItemPosition() {
        return currentPosition;
    }

    public int getSelectedTextColor() {
        return selectedTextColor;
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            textWidth = Math.max(textWidth, paint.measureText(adapter.getItemText(i)));
        }
        // One itemHeight is added to the widest text as horizontal margin.
        int width = (int) textWidth + itemHeight + getPaddingLeft() + getPaddingRight();
        int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact or smaller size from the parent override these wanted sizes.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = adapter.getItemCount();
        if (count == 0) {
            return;
        }
        float centreX = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
        float centreY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        // Alpha falls linearly to 0 at this distance from the centre. With no padding and three
        // rows, centreY is 1.5 rows, so a neighbouring row keeps 1 - 1 / 2.5 = 60%.
        float fade = centreY + itemHeight;
        // Shifts the baseline so that the text's glyph box is centred on y.
        float baseline = -(paint.descent() + paint.ascent()) / 2f;
        // Only the rows in view plus one on each side are drawn, clamped to the item range.
        int first = Math.max(0, (int) ((scrollOffset - centreY) / itemHeight) - 1);
        int last = Math.min(count - 1, (int) ((scrollOffset + centreY) / itemHeight) + 1);
        for (int i = first; i <= last; i++) {
            float y = centreY + i * itemHeight - scrollOffset;
            int color = adapter.getColor(i, selectedTextColor);
            int alpha = (int) (Color.alpha(color) * Math.max(0f, 1f - Math.abs(y - centreY) / fade));
            paint.setColor(color);
            // The current item always draws at the full alpha of its colour.
            paint.setAlpha(i == currentPosition ? Color.alpha(color) : alpha);
            canvas.drawText(adapter.getItemText(i), centreX, y + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter.getItemCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps scrolling parents from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // A touch stops a running fling or glide where it is.
                scroller.forceFinished(true);
                lastTouchY = downTouchY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement within the touch slop is not a drag, so a tap does not scroll.
                // lastTouchY is reset so that the slop distance is not applied as a jump.
                if (!dragging && Math.abs(event.getY() - downTouchY) > touchSlop) {
                    dragging = true;
                    lastTouchY = event.getY();
                }
                if (dragging) {
                    // Moving the finger down lowers the offset and brings earlier items to the
                    // centre.
                    moveTo(scrollOffset - (int) (event.getY() - lastTouchY));
                    lastTouchY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Pixels per second, capped at the system maximum.
                velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // Marks that the coming settle should report a selection, even for a tap that
                // never dragged.
                touchScroll = true;
                if (dragging && Math.abs(velocity) > minimumFlingVelocity) {
                    // The velocity is negated because the offset grows as the finger moves up; the
                    // fling stays between 0 and maxOffset.
                    scroller.fling(0, scrollOffset, 0, -velocity, 0, 0, 0, maxOffset());
                    postInvalidateOnAnimation();
                } else {
                    settle();
                }
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // False when no fling or glide is running.
        if (!scroller.computeScrollOffset()) {
            return;
        }
        moveTo(scroller.getCurrY());
        if (scroller.isFinished()) {
            // After a fling, this call starts the glide; when the glide ends, this call finds the
            // offset on target and reports.
            settle();
        } else {
            postInvalidateOnAnimation();
        }
    }

    // Glides to the nearest item; once there, reports it as selected.
    private void settle() {
        // currentPosition already holds the nearest item, so this is the offset that centres it.
        int target = currentPosition * itemHeight;
        if (scrollOffset != target) {
            scroller.startScroll(0, scrollOffset, 0, target - scrollOffset, 200);
            postInvalidateOnAnimation();
        } else if (touchScroll) {
            touchScroll = false;
            selectedPosition = currentPosition;
            onItemSelected(currentPosition, adapter.getItem(currentPosition));
        }
    }

    private void moveTo(int offset) {
        // Clamping keeps the offset between item 0 and the last item, which also stops a drag at
        // either end.
        scrollOffset = Math.max(0, Math.min(offset, maxOffset()));
        // With 28 px rows, an offset of 41 gives 1.46, which is item 1; 43 gives 1.54, which is
        // item 2.
        int position = Math.round(scrollOffset / (float) itemHeight);
        if (position != currentPosition) {
            currentPosition = position;
            onItemCurrentScroll(position, adapter.getItem(position));
        }
        invalidate();
    }

    private int maxOffset() {
        // With no items this is 0, so offsets clamp to 0.
        return Math.max(0, adapter.getItemCount() - 1) * itemHeight;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);

        void onCurrentItemOfScroll(WheelPicker picker, int position);
    }

    /** The wheel's items, with an optional colour for each, by position. */
    public static class Adapter {
        private final List<String> data;
        private List<Integer> colors = new ArrayList<>();

        public Adapter(List<String> data) {
            this.data = data;
        }

        public List<String> getData() {
            return data;
        }

        public void setColors(List<Integer> colors) {
            this.colors = colors;
        }

        int getItemCount() {
            return data.size();
        }

        Object getItem(int position) {
            return data.get(position);
        }

        String getItemText(int position) {
            return String.valueOf(data.get(position));
        }

        int getColor(int position, int fallback) {
            // A missing or null colour falls back, so a colour list may be shorter than the items.
            return position < colors.size() && colors.get(position) != null ? colors.get(position) : fallback;
        }
    }
}
