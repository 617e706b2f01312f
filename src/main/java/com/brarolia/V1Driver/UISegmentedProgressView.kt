/*
 * Draws a horizontal bar of eight equal segments, filled from the left by the fraction held in
 * segmentProgress. Setting that fraction also updates the base ProgressBar's progress and requests
 * a redraw. onDraw lets the base class draw first, then resets the shared paint and path and
 * paints three layers in order: background, progress fill, and dividers in the background colour
 * so they read as gaps.
 */
package com.brarolia.V1Driver

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.Size
import android.widget.ProgressBar

 class UISegmentedProgressView : ProgressBar
{

    constructor(context: Context) : super(context) { init() }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) { init() }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) { init() }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init()
    }

    private var progressValue: Float = 0f

    // Expected as a fraction from 0 to 1. The base progress becomes the fraction times max,
    // truncated, so 0.375 with max 100 stores 37. The drawing uses the exact fraction.
    var segmentProgress: Float
        get() {
            return progressValue
        }
        set(value) {
            progressValue = value
            this.setProgress((progressValue * this.max).toInt())
            invalidate()
        }


    val paint = Paint()

    var path = Path()

    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)
        drawStrengthProgress(canvas)
    }


    fun sizeThatFits(size: Size): Size
    {
        return size
    }


    private fun init()
    {
    }

    fun drawStrengthProgress(canvas: Canvas)
    {
        val w = canvas.width.toFloat()
        val h = canvas.height.toFloat()

        // Resetting clears the style and colour left from the previous draw. The 5px stroke width
        // only affects the dividers.
        paint.reset()
        paint.strokeWidth = 5.0f

        // background fill
        path.reset()
        paint.color = V1DriverApp.textBackgroundColor
        paint.style = Paint.Style.FILL

        path.moveTo(0.0f, 0.0f)
        path.lineTo(0.0f, h)
        path.lineTo(w, h)
        path.lineTo(w, 0.0f)
        path.lineTo(0.0f, 0.0f)
        path.close()
        canvas.drawPath(path, paint)
        path.reset()

        // progress fill
        paint.style = Paint.Style.FILL
        paint.color = V1DriverApp.alertColor

        path.moveTo(0.0f, 0.0f)
        path.lineTo(0.0f, h)
        path.lineTo(w * this.segmentProgress, h)

        path.lineTo(w * this.segmentProgress, 0.0f)
        path.lineTo(0.0f, 0.0f)
        path.close()

        canvas.drawPath(path, paint)
        path.reset()

        // segment dividers
        paint.color = V1DriverApp.backgroundColor
        paint.style = Paint.Style.STROKE

        // The loop runs nine times and puts lines at 0, w/8 … w. For w = 400 that is x = 0, 50, …,
        // 400, which gives eight segments.
        var x = 0.0f
        for (num in 0..8)
        {
            path.moveTo(x, 0.0f)
            path.lineTo(x, h)
            path.lineTo(x, 0.0f)
            x += w / 8
        }

        path.close()
        canvas.drawPath(path, paint)
    }
}
