/*
 * A TextView that, after its text, paints a dot at the left edge and a trend mark driven by rising
 * and ratio. onDraw adds nothing until risingColor is set. drawRamp then picks a colour from the
 * sign of rising and draws a slope line when ratio is NaN, otherwise a small triangle turned by
 * ratio.
 */
package com.brarolia.V1Driver

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.TextView
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class UIBandFrequencyLabel : TextView {
    var highAlert = false

    var rising: Double = 0.0

    var risingColor: Int? = null

    var drawDot = true

    var ratio = Double.NaN

    lateinit var secondaryLabel :TextView

    lateinit var signalStrengthProgress:UISegmentedProgressView

    constructor(context: Context) : super(context) {
        secondaryLabel = TextView(context)
        signalStrengthProgress = UISegmentedProgressView(context)
        init()
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        secondaryLabel = TextView(context)
        signalStrengthProgress = UISegmentedProgressView(context)
        init()
    }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        secondaryLabel = TextView(context)
        signalStrengthProgress = UISegmentedProgressView(context)
        init()
    }

    private fun init() {

    }

    var textColor: Int?
        get() = currentTextColor
        set(newValue) {
            if (newValue == null) return
            setTextColor(newValue)
        }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (paint == null) return
        if (risingColor == null) return
        if (textColor == null) return
        setTextColor(textColor!!)
        if (drawDot)
            drawRamp(canvas, rising.toFloat(), risingColor!!, textColor!!)
    }

    fun drawRamp(canvas: Canvas, rising:Float, risingColor:Int, textColor:Int) {
        val halfDotSize = dotDiameter / 2
        val halfwidth = canvas.height / 2.0f
        val verticalOffset = canvas.height / 2.0f

        // A positive rising takes fallingColor unless risingColor equals the text background
        // colour, in which case it takes risingColor; zero or below uses the text colour.
        if (rising > 0.0)
            if (risingColor != V1DriverApp.textBackgroundColor) {
                paint.color = V1DriverApp.fallingColor
            } else {
                paint.color = risingColor
            }
        else
            paint.color = textColor

        paint.strokeWidth = lineThickness
        paint.style = Paint.Style.FILL

        val ellipse = RectF(0 - halfDotSize, 0.0f - halfDotSize, halfDotSize, halfDotSize)

        canvas.save()
        // On a 60 px tall canvas, halfDotSize is 10 and both halves are 30, putting the origin at
        // the dot centre (10, 30).
        canvas.translate(halfDotSize, verticalOffset)

        if (!ratio.isNaN()) {


            val ht = halfwidth / 2
            // ph clamps |rising| to 0.1..1 of ht, so the triangle never flattens: rising 0.05 with
            // ht 15 gives ph 1.5.
            val ph = ht * (max(min(abs(rising), 1.0f), 0.1f))

            // ratio 0.5 gives PI/4; a positive rising adds PI/2, so theta is 135 degrees.
            val deltaAngle = ratio / 2 * PI
            val angle = deltaAngle + if (rising > 0.0) PI/2 else -PI / 2

            val theta: Float = (angle * (180.0 / PI)).toFloat()


            canvas.translate(halfwidth - halfDotSize, 0.0f)
            canvas.rotate(-theta)
            // The apex at +ph points down before rotation, and the triangle centres at x =
            // halfwidth; the steps below return the origin to the dot centre for drawOval.
            canvas.drawLine(-ht, -ph, ht, -ph, paint)
            canvas.drawLine(ht, -ph, 0.0f, ph, paint)
            canvas.drawLine(0.0f, ph, -ht, -ph, paint)
            canvas.rotate(theta)
            canvas.translate(-(halfwidth - halfDotSize), 0.0f)
        } else {
            canvas.drawLine(0.0f, 0.0f, halfwidth, (rising * verticalOffset), paint)
        }

        canvas.drawOval(ellipse, paint)
        canvas.restore()

    }

    companion object {
        const val lineThickness = 5.0f
        const val dotDiameter = 20.0f
    }

}
