/*
 * Extends a SeekBar with a triangular marker along its bottom edge, placed by percentFull and
 * stroked in stripColor. The colour and percentage setters redraw the view on change, and position
 * converts between the base progress and a fraction.
 */
package com.brarolia.V1Driver

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.media.Image
import android.util.AttributeSet
import android.widget.SeekBar

class UISpeedSlider : SeekBar
{
    constructor (context: Context) : super(context) { init () }
    constructor (context: Context, attributeSet: AttributeSet) : super(context, attributeSet) { init () }
    constructor (context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) { init () }

    val path = Path()
    val paint = Paint()
    lateinit var bottomPointer: Image

    // Treats progress as 0 to 100 whatever max is. Progress 37 reads as 0.37, and setting 0.555
    // stores 55 after truncation.
    var position: Float
        get()
        {
            return this.progress.toFloat() / 100.0f

        }
        set(value)
        {
            this.setProgress((value * 100.0f).toInt())
        }

    var stripColor: Int = 0
        set(value)
        {
            field = value
            invalidate()
        }

    var percentFull: Float = 0.50f
        set(value)
        {
            field = value
            invalidate()
        }

    var percentLabel: String = "00"
        set(value)
        {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)
        paint.reset()
        paint.strokeWidth = 4.0f

        val min = 0.0f
        val max = canvas.height.toFloat() - min
        val height = max - min

        // This is the track width left after reserving one view height plus 4px. The marker is as
        // wide as the view is tall, so at percentFull 0 its base starts at x = 0 and at 1 it ends
        // at width minus 4.
        val right = canvas.width.toFloat() - max - 4.0f;
        val bottom = canvas.height.toFloat();

        // triangular marker at the current percentage
        path.reset()
        paint.color = this.stripColor
        // For a 400x40 view, right is 356. A percentFull of 0.5 puts the apex at x 198 and y 22.5,
        // with the base from 178 to 218 at y 38.
        val start = (height/2.0f) + (percentFull * (right));

        path.moveTo(start - (height/2.0f), bottom - 2.0f);
        path.lineTo(start, bottom / 2.0f + bottom/16.0f );
        path.lineTo(start + (height/2.0f), bottom - 2.0f);
        path.lineTo(start - (height/2.0f), bottom - 2.0f);
        paint.style = Paint.Style.STROKE

        canvas.drawPath(path, paint)
    }

    private fun init()
    {
    }
}
