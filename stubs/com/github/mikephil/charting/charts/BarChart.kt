// Stand-in for the chart library's bar chart: a view that draws its bars and axis labels, zooms by pinch and scrolls by drag
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class BarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val legend = Legend()
    var description = Description()
    /** Null draws the no-data text. Call invalidate() after a change. */
    var data: BarData? = null
    /** When set, the y range fits the bars in view instead of all bars. */
    var isAutoScaleMinMaxEnabled = false
    var isScaleYEnabled = true
    var isDragYEnabled = true
    private var maxVisibleValueCount = 100
    private var noDataTextColor = Color.BLACK
    private var drawValueAboveBar = true
    /** The shown part of each range (index 0 x, 1 y) starts at pan, as a fraction of the range, and spans 1/zoom of it. */
    private val zoomXY = floatArrayOf(1f, 1f)
    private val panXY = floatArrayOf(0f, 0f)
    private val content = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val scaling = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoom(detector.scaleFactor, if (isScaleYEnabled) detector.scaleFactor else 1f, detector.focusX, detector.focusY)
            return true
        }
    })

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        // A tap only performs a click here, while the library's bar chart highlights the tapped
        // bar and calls its value-selected listener by default.
        override fun onSingleTapUp(e: MotionEvent) = performClick()

        // Dragging stops when the finger lifts here, while the library keeps the chart scrolling
        // with deceleration by default. There is also no double-tap zoom here, which the library
        // turns on by default.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            pan(0, dx, content.width())
            if (isDragYEnabled) pan(1, -dy, content.height())
            invalidate()
            return true
        }
    })

    fun setMaxVisibleValueCount(count: Int) {
        maxVisibleValueCount = count
    }

    fun setNoDataTextColor(color: Int) {
        noDataTextColor = color
    }

    fun setDrawValueAboveBar(enabled: Boolean) {
        drawValueAboveBar = enabled
    }

    /** Multiplies the zoom of each axis by its scale, never showing less than the whole range, keeping the data at pixel (x, y) in place. */
    fun zoom(scaleX: Float, scaleY: Float, x: Float, y: Float) {
        zoomAxis(0, scaleX, if (content.width() > 0) (x - content.left) / content.width() else 0f)
        zoomAxis(1, scaleY, if (content.height() > 0) (content.bottom - y) / content.height() else 0f)
        invalidate()
    }

    private fun zoomAxis(i: Int, scale: Float, at: Float) {
        val focus = panXY[i] + at / zoomXY[i]
        zoomXY[i] = max(1f, zoomXY[i] * scale)
        panXY[i] = focus - at / zoomXY[i]
        clampPan(i)
    }

    private fun pan(i: Int, pixels: Float, size: Float) {
        if (size <= 0) return
        panXY[i] += pixels / size / zoomXY[i]
        clampPan(i)
    }

    private fun clampPan(i: Int) {
        panXY[i] = min(max(panXY[i], 0f), 1f - 1f / zoomXY[i])
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaling.onTouchEvent(event)
        return gestures.onTouchEvent(event) || scaling.isInProgress
    }

    /** Label values from one end of the range to the other, as setLabelCount and granularity ask. */
    private fun labels(axis: AxisBase, from: Float, to: Float): List<Float> {
        var step = (to - from) / (max(axis.labels, 2) - 1)
        if (!axis.forceLabels && step < axis.granularity) step = axis.granularity
        if (step <= 0) return listOf(from)
        return (0..floor((to - from) / step + 0.001f).toInt()).map { from + it * step }
    }

    private fun text(axis: AxisBase, value: Float) = "%.${axis.mDecimals}f".format(value)

    private fun usePaint(color: Int, size: Float, align: Paint.Align) {
        paint.color = color
        paint.textSize = size
        paint.textAlign = align
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = data
        val set = data?.dataSet
        if (data == null || set == null || set.values.isEmpty()) {
            usePaint(noDataTextColor, xAxis.textSize, Paint.Align.CENTER)
            // The text is fixed here, while the library's default is "No chart data available."
            // and setNoDataText can change it.
            canvas.drawText("No chart data", width / 2f, height / 2f, paint)
            return
        }
        val bar = data.barWidth
        val xMin = if (xAxis.axisMinimum.isNaN()) set.values.minOf { it.x } - bar / 2 else xAxis.axisMinimum
        var xMax = if (xAxis.axisMaximum.isNaN()) set.values.maxOf { it.x } + bar / 2 else xAxis.axisMaximum
        if (xMax <= xMin) xMax = xMin + 1f
        val x0 = xMin + (xMax - xMin) * panXY[0]
        val x1 = x0 + (xMax - xMin) / zoomXY[0]
        val shown = if (isAutoScaleMinMaxEnabled) set.values.filter { it.x in x0..x1 } else set.values
        val yMin = if (axisLeft.axisMinimum.isNaN()) min(0f, shown.minOfOrNull { it.y } ?: 0f) else axisLeft.axisMinimum
        var yMax = axisLeft.axisMaximum
        if (yMax.isNaN()) {
            yMax = shown.maxOfOrNull { it.y } ?: 0f
            yMax += (yMax - yMin) * axisLeft.spaceTop / 100f
        }
        if (yMax <= yMin) yMax = yMin + 1f
        val y0 = yMin + (yMax - yMin) * panXY[1]
        val y1 = y0 + (yMax - yMin) / zoomXY[1]

        // Room for the labels round the bars, and for the legend and description below them
        val pad = 8f
        fun labelWidth(axis: YAxis): Float {
            if (!axis.isEnabled) return 0f
            usePaint(axis.textColor, axis.textSize, Paint.Align.LEFT)
            return labels(axis, y0, y1).maxOf { paint.measureText(text(axis, it)) } + pad
        }
        val footer = max(if (legend.isEnabled) legend.textSize + pad else 0f,
                if (description.isEnabled && description.text.isNotEmpty()) description.textSize + pad else 0f)
        val xLabels = if (xAxis.isEnabled) xAxis.yOffset + xAxis.textSize else 0f
        content.set(pad + labelWidth(axisLeft), pad, width - pad - labelWidth(axisRight), height - pad - xLabels - footer)
        if (content.width() <= 0 || content.height() <= 0) return
        fun px(x: Float) = content.left + (x - x0) / (x1 - x0) * content.width()
        fun py(y: Float) = content.bottom - (y - y0) / (y1 - y0) * content.height()

        // Bars, and their values if asked for and not too many
        val base = py(max(yMin, 0f))
        // Values show here when the set has at most maxVisibleValueCount entries, whatever the
        // zoom. The library shows them only when there are fewer entries than that count times the
        // x zoom.
        val values = set.drawValues && set.values.size <= maxVisibleValueCount
        canvas.save()
        canvas.clipRect(content)
        for (entry in set.values) {
            val top = py(entry.y)
            paint.color = set.color
            canvas.drawRect(px(entry.x - bar / 2), min(top, base), px(entry.x + bar / 2), max(top, base), paint)
            if (values) {
                usePaint(axisLeft.textColor, axisLeft.textSize, Paint.Align.CENTER)
                canvas.drawText(text(axisLeft, entry.y), px(entry.x), if (drawValueAboveBar) top - pad else top + axisLeft.textSize, paint)
            }
        }
        canvas.restore()

        if (xAxis.isEnabled) {
            usePaint(xAxis.textColor, xAxis.textSize, Paint.Align.CENTER)
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint)
            for (v in labels(xAxis, x0, x1)) canvas.drawText(text(xAxis, v), px(v), content.bottom + xLabels, paint)
        }
        for ((axis, left) in listOf(axisLeft to true, axisRight to false)) {
            if (!axis.isEnabled) continue
            usePaint(axis.textColor, axis.textSize, if (left) Paint.Align.RIGHT else Paint.Align.LEFT)
            val x = if (left) content.left else content.right
            canvas.drawLine(x, content.top, x, content.bottom, paint)
            for (v in labels(axis, y0, y1)) canvas.drawText(text(axis, v), if (left) x - pad else x + pad, py(v) + axis.yOffset, paint)
        }
        if (legend.isEnabled) {
            paint.color = set.color
            canvas.drawRect(pad, height - pad - legend.textSize, pad + legend.textSize, height - pad, paint)
            usePaint(legend.textColor, legend.textSize, Paint.Align.LEFT)
            canvas.drawText(set.label, 2 * pad + legend.textSize, height - pad, paint)
        }
        if (description.isEnabled && description.text.isNotEmpty()) {
            usePaint(description.textColor, description.textSize, Paint.Align.RIGHT)
            canvas.drawText(description.text, width - pad, height - pad, paint)
        }
    }
}
