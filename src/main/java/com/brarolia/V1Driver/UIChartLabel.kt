package com.brarolia.V1Driver

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.text.TextPaint
import android.util.AttributeSet
import android.widget.TextView

class UIChartLabel : TextView
{
    // constructors
    constructor (context: Context) : super(context) { init () }
    constructor (context: Context, attributeSet: AttributeSet) : super(context, attributeSet) { init () }
    constructor (context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) { init () }

    // Passing null hides the cursor line on the next draw.
    fun updateCursor(seconds: Double?)
    {
        cursor = seconds
        invalidate()
    }

    var cursor: Double? = null

    // The events are expected in time order. The first event's time maps to the left edge, and the
    // first plus seconds maps to the right edge.
    fun loadChart(events: List<RecorderEvent>, seconds: Double)
    {
        // replace the chart data and clear the cursor
        cursor = null
        eventData = events
        lengthTimeSec = seconds
        invalidate()
    }

    var path = Path()
    var eventData: List<RecorderEvent>? = null
    var lengthTimeSec: Double = 0.0
    var rising: Double = 0.0
    var risingColor: Int? = null
    var highAlert: Boolean = false
    var textColor: Int? = null

    val lineThickness: Float = 5.0f

    private fun init()
    {

    }

    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)
        val paint: TextPaint = getPaint()

        // Stroke style keeps the paths as lines, so the area under the chart is not filled.
        paint.style = Paint.Style.STROKE
        // draw the vertical line cursor if needed
        if (this.cursor != null)
        {
            paint.strokeWidth = lineThickness
            val innerHeight = canvas.height - lineThickness * 2.0f
            val innerWidth = canvas.width.toFloat() - lineThickness * 2.0f
            val left = 0.0f + lineThickness;
            val top = lineThickness
            val bottom = top + innerHeight;
            paint.setColor(Color.GRAY);

            // The cursor is placed by its fraction of the chart length. For example, 30 s of 120 s
            // on a 410 px view gives an inner width of 400 and pos = 0.25 * 400 + 5 = 105.
            val pos: Float =
                ((cursor!!.toFloat() / lengthTimeSec.toFloat()) * innerWidth + left);
            canvas.drawLine(pos, bottom, pos, bottom - innerHeight, paint);
        }
        // step through the items to chart from the event data
        val data = eventData
        if (data != null)
        {
            // draw the chart data
            if (data.size > 1)
            {
                paint.strokeWidth = lineThickness
                val innerHeight = canvas.height - lineThickness * 2.0f
                val innerWidth = canvas.width.toFloat() - lineThickness * 2.0f
                val left = 0.0f + lineThickness;
                val top = lineThickness
                val bottom = top + innerHeight;

                var lastClr = Color.TRANSPARENT
                var lastX = left
                var lastY = bottom

                // get our starting time
                val start = data.first()._time
                path.reset()
                // add the first line seg
                path.moveTo(left, bottom)

                for (event in data)
                {
                    if (event._eventType == RecorderEvent.EventType.strengthEvent)
                    {
                        // Strength events whose payload is not a signal level are skipped without
                        // moving the pen.
                        val strength = event._object as? RecorderEvent.SignalLevelSerializable ?: continue

                        val clr = strength.color
                        // see if the color has changed; if so draw what we have and start a new path
                        if (clr != lastClr)
                        {
                            // Draw what was built in the previous colour, then start a new path at
                            // the last point so the line stays continuous. The first time through,
                            // the path holds only a move, so nothing is drawn.
                            canvas.drawPath(path, paint)
                            paint.color = clr
                            path = Path()
                            path.moveTo(lastX, lastY)
                            lastClr = clr
                        }
                        // compute the position in time
                        val percent: Float = ((event._time - start) / lengthTimeSec).toFloat()
                        // update the x-position using the percent
                        val pos: Float = percent * innerWidth  + left
                        // position the y-position by level returned
                        val y        = bottom - (strength.level * innerHeight)
                        lastX = pos
                        lastY = y
                        path.lineTo(lastX, lastY)
                    }
                }
                // draw the last segment
                canvas.drawPath(path, paint)
            }
        }
        // The text is drawn with this paint too, so it goes back to fill for the next draw.
        paint.style = Paint.Style.FILL
    }

}
