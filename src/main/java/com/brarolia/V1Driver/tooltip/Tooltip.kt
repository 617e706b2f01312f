/*
 * Builds and shows a one-off tip bubble. Callers fill a Builder with chained setters, hand it to
 * make, then call show. show builds a TextView bubble inside a FrameLayout that fills the window
 * and shows that layer in a PopupWindow. Placement runs from the layer's layout listener, so it
 * happens once sizes are known and again on every relayout. Gravity, policy and arrow arguments
 * are accepted and dropped; only the close delay is kept.
 */
package com.brarolia.V1Driver.tooltip

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView

/**
 * A tip bubble shown over a view. It sits in a popup layer that covers the window, so a touch
 * anywhere reaches it: once the close delay has passed, that touch closes the tip and goes no
 * further. The text may hold simple HTML such as <br>.
 */
class Tooltip private constructor(private val context: Context, private val builder: Builder) {

    enum class Gravity { CENTER }

    enum class ClosePolicy { TOUCH_ANYWHERE_CONSUME }

    /**
     * id becomes the bubble's view id. The Tooltip reads these fields only when show runs, so
     * changes made to the builder between make and show still take effect.
     */
    class Builder(val id: Int) {
        internal var anchor: View? = null
        internal var text: CharSequence = ""
        internal var textSize = 0f
        /**
         * With 0, the first touch after showing closes the tip.
         */
        internal var closeDelay = 0L
        internal var maxWidth = 0
        internal var withOverlay = false
        internal var backGroundColor = Color.DKGRAY

        // CENTER, the only gravity, puts the bubble over the middle of the anchor.
        fun anchor(view: View?, gravity: Gravity): Builder { anchor = view; return this }
        fun text(text: CharSequence): Builder { this.text = text; return this }
        // In sp, as TextView takes it; 0 keeps the TextView's own size.
        fun textSize(size: Float): Builder { textSize = size; return this }
        // TOUCH_ANYWHERE_CONSUME, the only policy, is what show() does; touches before the delay do nothing.
        fun closePolicy(policy: ClosePolicy, delayMillis: Long): Builder { closeDelay = delayMillis; return this }
        // 0, the width of an anchor not yet laid out, leaves the width unbounded.
        fun maxWidth(width: Int): Builder { maxWidth = width; return this }
        // A bubble centred over its anchor has no side to point from, so no arrow is drawn.
        fun withArrow(arrow: Boolean): Builder { return this }
        // The overlay dims the window around the bubble.
        fun withOverlay(overlay: Boolean): Builder { withOverlay = overlay; return this }
        fun backGroundColor(color: Int): Builder { backGroundColor = color; return this }
        fun build(): Builder { return this }
    }

    companion object {
        fun make(context: Context, builder: Builder): Tooltip {
            return Tooltip(context, builder)
        }
    }

    /**
     * The window from the latest show; the touch listener dismisses whatever this holds when the
     * touch arrives.
     */
    private var popup: PopupWindow? = null

    // Shown against the anchor's window, or the activity's when there is no anchor; with neither
    // there is no window to show it in.
    fun show() {
        val parent = builder.anchor ?: (context as? Activity)?.window?.decorView ?: return
        val density = context.resources.displayMetrics.density
        val bubble = TextView(context)
        bubble.id = builder.id
        @Suppress("DEPRECATION")
        bubble.text = if (builder.text is String) Html.fromHtml(builder.text as String) else builder.text
        if (builder.textSize > 0f)
            bubble.textSize = builder.textSize
        if (builder.maxWidth > 0)
            bubble.maxWidth = builder.maxWidth
        bubble.setTextColor(Color.WHITE)
        // Padding of 12 dp and corners of 8 dp, scaled by density: at density 2.0 the padding is
        // 24 px and the radius 16 px.
        val padding = (12 * density).toInt()
        bubble.setPadding(padding, padding, padding, padding)
        bubble.background = GradientDrawable().also {
            it.setColor(builder.backGroundColor)
            it.cornerRadius = 8 * density
        }

        val layer = FrameLayout(context)
        if (builder.withOverlay)
            // An ARGB colour: black at alpha 0x66 out of 0xFF.
            layer.setBackgroundColor(0x66000000)
        layer.addView(bubble, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Placement needs the layer's and bubble's sizes, known only after layout, so it runs on
        // each layout change rather than once here.
        layer.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> place(layer, bubble) }
        val shownAt = SystemClock.uptimeMillis()
        // Every touch returns true and is consumed whether or not the delay has passed: with
        // closeDelay 2000, a touch 1500 ms after show is swallowed and the tip stays.
        layer.setOnTouchListener { _, _ ->
            if (SystemClock.uptimeMillis() - shownAt >= builder.closeDelay)
                popup?.dismiss()
            true
        }

        // Focusable is false, so the window beneath keeps key focus. MATCH_PARENT both ways lets
        // the layer cover the window, so any touch lands on it.
        popup = PopupWindow(layer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false).also {
            it.isTouchable = true
            // NO_GRAVITY at (0, 0) puts the layer at the window's top-left; parent only tells the
            // popup which window to join.
            it.showAtLocation(parent, android.view.Gravity.NO_GRAVITY, 0, 0)
        }
    }

    // Centres the bubble on the anchor (or the layer), kept inside the layer.
    private fun place(layer: View, bubble: View) {
        // Without an anchor the bubble is centred on the layer.
        var centreX = layer.width / 2f
        var centreY = layer.height / 2f
        val anchor = builder.anchor
        if (anchor != null) {
            val anchorAt = IntArray(2)
            val layerAt = IntArray(2)
            anchor.getLocationOnScreen(anchorAt)
            layer.getLocationOnScreen(layerAt)
            // Screen positions are subtracted to get layer coordinates: anchor at x 300, layer at
            // x 0 and anchor width 100 give centreX 350.
            centreX = anchorAt[0] - layerAt[0] + anchor.width / 2f
            centreY = anchorAt[1] - layerAt[1] + anchor.height / 2f
        }
        // maxOf keeps the upper bound at least 0 when the bubble is wider than the layer, since
        // coerceIn throws if max is below min. With layer width 1080, bubble width 400 and centre
        // 1000, x is 800, clamped to 680.
        bubble.x = (centreX - bubble.width / 2f).coerceIn(0f, maxOf(0f, (layer.width - bubble.width).toFloat()))
        bubble.y = (centreY - bubble.height / 2f).coerceIn(0f, maxOf(0f, (layer.height - bubble.height).toFloat()))
    }
}
