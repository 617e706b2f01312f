/*
 * Renders radar alert state inside a Button: the mute or mode text, an optional coverage bar along
 * the bottom, and one label view per alert, laid out as a list when bogey is 1 or placed on a map
 * when bogey is 0 or 2. Update copies the alerts and calls drawBogies with no canvas; that layout
 * pass creates, reuses, moves and removes label views in the parent ConstraintLayout. onDraw then
 * recomputes the geometry fields from the canvas size and calls drawBogies again with the canvas,
 * and only that pass paints direction arrows in list mode. labelDictionary and the alerts' flag
 * fields carry label ownership from one pass to the next. The layout pass reads geometry that the
 * previous onDraw stored, so every size is 0 until a frame has been drawn with alerts present.
 */
package com.brarolia.V1Driver

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.support.annotation.UiThread
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.TextView

class UIChartButton: Button {
    /**
     * Maps each alert frequency to the label view showing it and the alert last assigned to it;
     * key and alert frequency match because entries are only written as map[alert.frequency]. A
     * layout pass clears each stored alert's flag, sets it again when the label is matched, and
     * removes the unflagged entries at the end.
     */
    var labelDictionary = mutableMapOf<Int, Pair<UIBandFrequencyLabel, Alert>>()
    /**
     * Coverage bar geometry, reset in every onDraw from the canvas size and convertToPixel.
     */
    var hCoverBar = 0f
    var wCoverBar = 0f
    var xCoverMargin = 0f
    var yCoverMargin = 0f
    /**
     * Text size applied to this button in onDraw and to every alert label and its secondary label.
     */
    var fontSize = 22f
    var muteFontSize = 30f
    /**
     * The label, arrow and plot fields below are written in onDraw (some only while smoothedAlert
     * is non-null) and read by drawBogies, drawArrow and drawBogiesMap.
     */
    var labelHeight = 0f
    var labelWidth = 0f
    var signalStrengthHeight =0f
    var signalStrengthWidth =0f
    var signalStrengthPosY  =0f
    var signalStrengthPosX  =0f
    var arrowWidth          =0f
    var arrowHeight         =0f
    var arrowPosYTop        =0f
    var arrowPosXLeft       =0f
    var arrowFrameRight     =0f
    var mWidth              =0f
    var mHeight             =0f
    var heightHalf          =0f
    var lineThickness       =0f
    var frequencyPosX       =0f
    var frequencyPosY       =0f
    var textHeight       =0f
    var marginLeft       =0f
    var marginTop        =0f
    var marginRight      =0f
    var marginBottom     =0f
    /**
     * Plot origin; map positions are offset from it and the map ovals are centred on its x.
     */
    var dx               =0f
    var dy               =0f
    /**
     * Shown as the trailing letter of the idle "Mute ?" text.
     */
    var modeState       = V1DriverApp.ModeType.ModeN

    /**
     * Case matters: ModeC and Modec give "C" and "c", and ModeN, the default, gives "?".
     */
    fun modeCharacter(): String {
        return when(modeState) {
            V1DriverApp.ModeType.ModeN -> "?"
            V1DriverApp.ModeType.ModeU -> "U"
            V1DriverApp.ModeType.ModeC -> "C"
            V1DriverApp.ModeType.Modec -> "c"
            V1DriverApp.ModeType.ModeL -> "L"
            V1DriverApp.ModeType.Model -> "l"
            V1DriverApp.ModeType.ModeA -> "A"
            V1DriverApp.ModeType.Modeu -> "u"
        }
    }

    /**
     * Null means no alert state, which makes onDraw show the mute or mode text and skip all alert
     * geometry and drawing.
     */
    var smoothedAlert: List<Alert>? = null

    @UiThread
    fun ClearAlert() {
        smoothedAlert = null
        Clear()
    }

    /**
     * Each label owns three sibling views in the parent: the label, its secondary label and its
     * progress bar. If the parent is gone the loop stops, but the map is still reset.
     */
    fun Clear() {
        for (e in labelDictionary.entries) {
            if (parent == null) {
                Settings.vprint("Clear() parent is null")
                break
            }
            (parent as ConstraintLayout).removeView(e.value.first.signalStrengthProgress)
            (parent as ConstraintLayout).removeView(e.value.first.secondaryLabel)
            (parent as ConstraintLayout).removeView(e.value.first)
        }
        labelDictionary = mutableMapOf()
    }

    /**
     * Muted alerts, drawn as shaded segments on the coverage bar; onDraw resets this to null once
     * no alerts and no mute remain.
     */
    var muteBand: List<Alert>?  = null
    /**
     * The setter invalidates so the next onDraw swaps between the mute text and the idle text.
     */
    var muteActive: String?     = null
        set(valueNew) {
            field = valueNew
            invalidate()
        }
    /**
     * Also publishes the same string through V1DriverApp.muteButtonMuteActive.
     */
    fun UpdateMute (mute: List<Alert>) {
        muteBand = mute
        muteActive = "Muted ${V1DriverApp.muteBandsToString(mute)}"
        V1DriverApp.muteButtonMuteActive = muteActive
        invalidate()
    }

    /**
     * Each pair holds a frequency that drawCoverageMap divides by 1000, and a width in the same
     * units as kBandMin.
     */
    var coverageList : List<Pair<Int, Double>>? = null
    fun UpdateCoverage(coverage: List<Pair<Int, Double>>) {
        this.coverageList = coverage
        invalidate()
    }

    /**
     * Read once per instance, so later settings changes do not move this button's coverage bar
     * range.
     */
    val kBandMin = Settings.sharedInstance.coverageStatusLow
    val kBandMax = Settings.sharedInstance.coverageStatusHigh
    /**
     * Half of each tolerance: the auto-mute half width shades mute segments, and toleranceHalf is
     * also the spacing of the coverage bar ticks.
     */
    val toleranceAutoMuteHalf = Settings.sharedInstance.minHertzAutoMute / 2.0
    val toleranceHalf = Settings.sharedInstance.minHertzHit / 2.0

    @UiThread
    fun Update(smoothAlert: List<Alert>) {
        // Each alert is cloned and the clones are kept; drawBogies then sets flags on these stored
        // elements and files them in labelDictionary.
        smoothedAlert = smoothAlert.map { it.clone() }.toMutableList()
        // The layout pass runs now, with the sizes left by the last onDraw; invalidate then
        // triggers the draw pass.
        drawBogies(Settings.sharedInstance.bogey, null)
        invalidate()
    }

    /**
     * With a null canvas this is the layout pass: match each alert to a label, update or create
     * its views, then remove unmatched labels. With a canvas it is the draw pass from onDraw,
     * which in list mode draws arrows at each label's current y.
     */
    fun drawBogies(bogey: Int, canvas: Canvas?) {
        if (parent == null) {
            Settings.vprint("drawBogies Parent is null")
            return
        }
        // Flags are only cleared in the layout pass. In the draw pass every alert was already
        // stored under its own frequency, so the exact lookup below normally finds it.
        if(canvas == null) {
            for ((_, label) in labelDictionary) {
                label.second.flag = false
            }
        }
        // Rows start one labelHeight down, so with labelHeight 40 the list rows are at y 40, 80,
        // 120 and so on.
        var currentLabelHeight: Float = labelHeight
        smoothedAlert?.let { safeArray ->

            for (alert in safeArray) {
                var label: UIBandFrequencyLabel? = null

                // An exact frequency match is reused even if already flagged, so two alerts with
                // the same frequency share one label.
                var tempLabel = labelDictionary[alert.frequency]
                if (tempLabel == null) {
                    // Reuse a free label of a nearby frequency
                    for ((frequency, value) in labelDictionary) {
                        if (!Location.NearBand(alert.frequency, frequency, Settings.sharedInstance.minHertzHit)) {
                            continue
                        }
                        tempLabel = value
                        if (value.second.flag) {
                            continue
                        }
                        label = value.first
                        break
                    }
                } else {
                    label = tempLabel.first
                }

                // High alerts get alertColor text; others keep the background colour for text,
                // rising marker and secondary text.
                val highAlert = Location.isHighAlert(alert.hit)
                var textColor = if (!highAlert) V1DriverApp.textBackgroundColor else V1DriverApp.alertColor
                var risingColor = V1DriverApp.textBackgroundColor
                var secondaryTextColor = V1DriverApp.textBackgroundColor
                if (highAlert) {
                    risingColor = V1DriverApp.fallingColor
                    secondaryTextColor = V1DriverApp.textColor
                }
                val result: UIBandFrequencyLabel =
                    if (label == null) {
                        // New views are only expected in the layout pass, since the draw pass
                        // finds every alert already stored.
                        assert(canvas == null)

                        UIBandFrequencyLabel(context).apply {
                            this.gravity = Gravity.START
                            drawDot = true
                            secondaryLabel = TextView(context)
                            secondaryLabel.gravity = Gravity.START
                            signalStrengthProgress = UISegmentedProgressView(context)
                            // High-alert views are appended on top of the parent's children; the
                            // others are inserted at index 0, beneath existing ones.
                            if (highAlert) {
                                (this@UIChartButton.parent as ConstraintLayout).addView(this)
                                (this@UIChartButton.parent as ConstraintLayout).addView(secondaryLabel)
                                (this@UIChartButton.parent as ConstraintLayout).addView(signalStrengthProgress)
                            } else {
                                (this@UIChartButton.parent as ConstraintLayout).addView(this, 0)
                                (this@UIChartButton.parent as ConstraintLayout).addView(secondaryLabel, 0)
                                (this@UIChartButton.parent as ConstraintLayout).addView(signalStrengthProgress, 0)
                            }
                        }
                    } else {
                        tempLabel?.let {
                            // The reused entry is dropped under its old frequency and stored again
                            // below under the new one, so a drifting alert keeps its view.
                            labelDictionary.remove(it.second.frequency)
                        }
                        label
                    }

                // Marks this alert, and so this dictionary entry, as used in this pass.
                alert.flag = true
                labelDictionary[alert.frequency] = Pair(result, alert)
                result.highAlert = highAlert

                val textStr: String
                when (bogey) {
                    // List mode: band name in the label, frequency in the secondary label,
                    // strength bar, and an arrow drawn in the draw pass.
                    1 -> {
                        if (canvas == null) {
                            textStr = "     " + Location.BandPubShort(alert.band.ordinal)

                            result.rising = alert.rising

                            result.ratio = Double.NaN
                            result.text = textStr
                            result.textSize = fontSize
                            result.textColor = textColor
                            result.risingColor = risingColor

                            result.layoutParams.height = labelHeight.toInt()

                            val str = Location.FrequencyStr(alert.frequency)

                            result.secondaryLabel.text = str
                            result.secondaryLabel.setTextColor(secondaryTextColor)
                            result.secondaryLabel.textSize = fontSize

                            result.secondaryLabel.visibility = VISIBLE
                            result.secondaryLabel.layoutParams.height = labelHeight.toInt()


                            result.signalStrengthProgress.apply {
                                layoutParams.height = signalStrengthHeight.toInt()
                                layoutParams.width = signalStrengthWidth.toInt()
                                visibility = VISIBLE
                                // Strength maps alert.normal over 8 steps, e.g. normal 6 gives
                                // 0.75.
                                segmentProgress = alert.normal.toFloat() / 8.0f
                            }

                            // A secondary label not yet at frequencyPosX is placed directly; once
                            // there, moves are animated over 300 ms. frequencyPosY is 0, so both
                            // paths use the same y.
                            if (result.secondaryLabel.x != frequencyPosX) {
                                result.x = 0f
                                result.y = currentLabelHeight
                                result.secondaryLabel.x = frequencyPosX + 0f
                                result.secondaryLabel.y = frequencyPosY + currentLabelHeight
                                result.signalStrengthProgress.x = signalStrengthPosX + 0f
                                result.signalStrengthProgress.y = signalStrengthPosY + currentLabelHeight
                            } else {
                                result.animate().setDuration(300).y(currentLabelHeight).start()
                                result.secondaryLabel.animate().setDuration(300).y(currentLabelHeight).start()
                                result.signalStrengthProgress.animate().setDuration(300).y(signalStrengthPosY + currentLabelHeight).start()
                            }
                            result.invalidate()
                            result.secondaryLabel.invalidate()
                            result.signalStrengthProgress.invalidate()
                        }

                        if (canvas != null) {
                            // The arrow follows the label's current y, including mid-animation
                            // positions.
                            drawArrow(arrowPosXLeft,
                                    result.y + arrowPosYTop,
                                    arrowWidth,
                                    arrowHeight,
                                    arrowFrameRight,
                                    canvas,
                                    paint,
                                    alert)
                        }
                        // Both passes advance the row, so the draw pass sees the same row order.
                        currentLabelHeight += labelHeight
                    }
                    // Map modes: each label is animated to the alert's coordinates and its
                    // secondary label and strength bar are hidden.
                    0,2 -> {
                        if (canvas == null) {
                            var posX = alert.coordinate_x
                            var posY = alert.coordinate_y
                            var paddingStr = "    "

                            // For bogey 0, coordinate_y is an angle in quarter turns (1 gives
                            // PI/2, straight up) and coordinate_x is a radius squeezed into
                            // 0.125..1. With coordinate_x 0 the label sits on the innermost ring,
                            // which drawBogiesMap draws at mWidth/8.
                            if (bogey == 0) {
                                val angle = (alert.coordinate_y / 2.0) * Math.PI
                                val length = alert.coordinate_x * 0.875 + 0.125
                                posX = Math.cos(angle) * length
                                posY = Math.sin(angle) * length

                                // When this bit is set in debugMask, the label gets wider padding
                                // and shows the alert's ratio.
                                if (Settings.sharedInstance.debugMask and 0x400 != 0) {
                                    paddingStr = "      "
                                    result.ratio = alert.ratio
                                }
                            }
                            result.rising = alert.rising

                            val px = dx + posX * mWidth
                            // Uses the measured height once the view has been laid out, otherwise
                            // half a row as an estimate.
                            val halfLabelHeight = if (result.height > 0) result.height / 2.0f else labelHeight / 2f
                            // posY 0 centres the label on the axis line at half the plot height,
                            // posY 1 on the top edge: with mHeight 200 and half height 10, py is
                            // dy+90 or dy-10.
                            val py = dy + (mHeight - halfLabelHeight - posY * heightHalf - heightHalf)
                            result.animate().setDuration(300).x(px.toFloat()).y(py.toFloat()).start()

                            textStr = paddingStr + Location.BandPubShort(alert.band.ordinal)

                            // The frequency is appended for every band except laser when
                            // mapShowFrequency is on.
                            if ((Settings.sharedInstance.mapShowFrequency) && (alert.band != band.laser))
                                result.text = textStr + " " + alert.FrequencyText(Settings.sharedInstance.mapFrequencyPrecisionFormat)
                            else
                                result.text = textStr

                            result.textColor = textColor
                            result.textSize = fontSize
                            result.risingColor = risingColor
                            result.secondaryLabel.visibility = GONE
                            result.signalStrengthProgress.visibility = GONE
                        }
                    }
                }
            }
        }
        ?: Settings.vprint("drawBogies smoothedAlert is null or empty")

        // Only the layout pass prunes. Keys are collected first because removing from the map
        // while iterating over it would throw.
        if (canvas == null) {
            val keyRemoveList = mutableListOf<Int>()
            for ((frequency, value) in labelDictionary) {
                if (!value.second.flag) {
                    (parent as ConstraintLayout).removeView(value.first.signalStrengthProgress)
                    (parent as ConstraintLayout).removeView(value.first.secondaryLabel)
                    (parent as ConstraintLayout).removeView(value.first)
                    keyRemoveList.add(frequency)
                }
            }
            for (frequency in keyRemoveList) {
                labelDictionary.remove(frequency)
            }
        }
    }

    /**
     * Standard View constructors for code and layout inflation; each calls init.
     */
    constructor(context: Context) : super(context) {
        init();
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init();
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        init();
    }

    private fun init() {

    }

    /**
     * Replaces the colour's alpha byte with level×255, e.g. level 0.5 gives alpha 127. Level must
     * stay within 0..1, or higher bits are shifted out of the int.
     */
    private fun toARGBColor(lastcolor: Int, level: Float): Int {
        return (lastcolor and 0xffffff) or ((255.0 * level).toInt() shl 24)
    }


    /**
     * Draws in a box aWidth by aHeight at (px, py): three guide lines from just right of the box
     * to frameRight, an arrow shape chosen by alert.direction, then a line at the alert's ratio.
     * It also rewrites lineThickness and leaves the shared paint in FILL style with textColor.
     */
    fun drawArrow(px: Float, py: Float, aWidth: Float, aHeight: Float, frameRight: Float, canvas: Canvas, paint: Paint, alert: Alert) {

        lineThickness = 1f *  MainNavigationActivity.convertToPixel
        paint.setStrokeWidth(2 * lineThickness)

        // Insets are 20% of the box: for a 50×40 box, anchorX is 10 and anchorY 8.
        val anchorX = aWidth * 0.2f
        val anchorY = 0.2f * aHeight
        val arrowRight = px + aWidth
        val halfHeight = aHeight / 2f
        val middle = py + halfHeight

        paint.setColor(V1DriverApp.textBackgroundColor)

        // Guide lines start one inset right of the box, so they do not touch the arrow.
        val lineStart = arrowRight + anchorX
        val center = px + aWidth / 2f
        val bottom = middle + halfHeight
        val top = middle - halfHeight

        //Top line
        canvas.drawLine(lineStart, py, frameRight, py, paint)

        //Middle line
        canvas.drawLine(lineStart, middle, frameRight, middle, paint)

        //Bottom line
        canvas.drawLine(lineStart, py + aHeight, frameRight, py + aHeight, paint)

        val tempPath = Path()

        // alert.direction is used as an enum index; a value outside the enum's range throws.
        when (direction.values()[alert.direction]) {
            // Front: a stem from the bottom to the shoulder and a head rising to the top centre,
            // filled red.
            direction.front -> {
                val shoulder = bottom - anchorY
                tempPath.moveTo(px, shoulder)
                tempPath.lineTo(px + anchorX, shoulder)
                tempPath.lineTo(px + anchorX, bottom)
                tempPath.lineTo(arrowRight - anchorX, bottom)
                tempPath.lineTo(arrowRight - anchorX, shoulder)
                tempPath.lineTo(arrowRight, shoulder)
                tempPath.lineTo(center, top)
                tempPath.lineTo(px, shoulder)

                paint.setColor(Color.rgb(204, 0, 0))
            }
            // Side: a double-headed horizontal arrow with a shaft inset by anchorY top and bottom,
            // filled green.
            direction.side -> {
                val shaftTop = top + anchorY
                val shaftBottom = bottom - anchorY
                tempPath.moveTo(px + anchorX, bottom)
                tempPath.lineTo(px, middle)
                tempPath.lineTo(px + anchorX, top)
                tempPath.lineTo(px + anchorX, shaftTop)
                tempPath.lineTo(arrowRight - anchorX, shaftTop)
                tempPath.lineTo(arrowRight - anchorX, top)
                tempPath.lineTo(arrowRight, middle)
                tempPath.lineTo(arrowRight - anchorX, bottom)
                tempPath.lineTo(arrowRight - anchorX, shaftBottom)
                tempPath.lineTo(px + anchorX, shaftBottom)
                tempPath.lineTo(px + anchorX, bottom)

                paint.setColor(Color.rgb(0, 204, 0))
            }
            // Rear: the front shape mirrored, with the head pointing to the bottom centre, filled
            // yellow.
            direction.rear -> {
                val shoulder = top + anchorY
                tempPath.moveTo(px, shoulder)
                tempPath.lineTo(px + anchorX, shoulder)
                tempPath.lineTo(px + anchorX, top)
                tempPath.lineTo(arrowRight - anchorX, top)
                tempPath.lineTo(arrowRight - anchorX, shoulder)
                tempPath.lineTo(arrowRight, shoulder)
                tempPath.lineTo(center, bottom)
                tempPath.lineTo(px, shoulder)

                paint.setColor(Color.rgb(255, 255, 0))
            }
            else -> {

            }
        }

        // Fill first, then stroke the same path in textColor so the arrow gets an outline.
        paint.setStyle(Paint.Style.FILL)
        canvas.drawPath(tempPath, paint)
        paint.setColor(V1DriverApp.textColor)
        paint.setStyle(Paint.Style.STROKE)

        canvas.drawPath(tempPath, paint)

        paint.setStyle(Paint.Style.FILL)

        // Signal ratio line
        canvas.drawLine(lineStart, middle - alert.ratio.toFloat() * halfHeight, frameRight, middle - halfHeight * alert.ratio.toFloat(), paint)
    }
    /**
     * Draws the map grid behind the labels: a horizontal axis at half height, then three rings
     * (bogey 0) or three boxes (other values) centred on the left end of that axis. Their x radii
     * are 1, 1/2 and 1/8 of mWidth and their y radii half those fractions of mHeight.
     */
    fun drawBogiesMap(bogey: Int, canvas: Canvas) {
        paint.setStrokeWidth(lineThickness)

        paint.setColor(V1DriverApp.textBackgroundColor)
        paint.setStyle(Paint.Style.STROKE)

        val bottom = (mHeight) / 2.0f
        canvas.drawLine(dx, dy + bottom, dx + mWidth, dy + bottom, paint)

        when(bogey) {
            0 -> {
                // With mWidth 300 and mHeight 200 the outer oval spans x from dx-300 to dx+300 and
                // y from dy to dy+200, so only its right half lies in the plot.
                canvas.drawOval(dx - mWidth / 1.0f,
                        dy + bottom - mHeight / 1.0f / 2.0f,
                        dx + mWidth / 1.0f,
                        dy + bottom + mHeight / 1.0f / 2.0f,
                        paint)


                canvas.drawOval(dx - mWidth / 2.0f,
                        dy + bottom - mHeight / 2.0f / 2.0f,
                        dx + mWidth / 2.0f,
                        dy + bottom + mHeight / 2.0f / 2.0f,
                        paint)

                // The innermost ring, which zero-range alerts sit on, is drawn thicker in
                // alertColor.
                paint.setStrokeWidth(2 * lineThickness)
                paint.setColor(V1DriverApp.alertColor)
                canvas.drawOval(dx - mWidth / 8.0f,
                        dy + bottom - mHeight / 8.0f / 2.0f,
                        dx + mWidth / 8.0f,
                        dy + bottom + mHeight / 8.0f / 2.0f,
                        paint)
                paint.setStrokeWidth(lineThickness)
                paint.setStyle(Paint.Style.FILL)
            }
            else -> {
                canvas.drawRect(dx - mWidth / 1.0f,
                        dy + bottom - mHeight / 1.0f / 2.0f,
                        dx + mWidth / 1.0f,
                        dy + bottom + mHeight / 1.0f / 2.0f,
                        paint)


                canvas.drawRect(dx - mWidth / 2.0f,
                        dy + bottom - mHeight / 2.0f / 2.0f,
                        dx + mWidth / 2.0f,
                        dy + bottom + mHeight / 2.0f / 2.0f,
                        paint)

                canvas.drawRect(dx - mWidth / 8.0f,
                        dy + bottom - mHeight / 8.0f / 2.0f,
                        dx + mWidth / 8.0f,
                        dy + bottom + mHeight / 8.0f / 2.0f,
                        paint)

                paint.setColor(V1DriverApp.alertColor)

                paint.setStyle(Paint.Style.FILL)
                // A solid strip three line thicknesses wide, at x 0 and spanning the plot height.
                canvas.drawRect(0f, dy, lineThickness * 3 + 0f, dy + mHeight, paint)
            }
        }
    }

    /**
     * Maps an interval to x as px + w×(f − kBandMin)/freqRange: with kBandMin 10, freqRange 2, px
     * 6 and w 200, f 11 gives 106. The last edge runs along the top back to px, so the filled area
     * is still just the start-to-end rectangle. Intervals are not clamped and can extend past the
     * bar.
     */
    private fun drawSegmentPath(freqStart: Double, freqEnd: Double, freqRange: Double, px: Float, w: Float, py: Float, h: Float): Path {
        val startValue = freqStart - kBandMin
        val endValue = freqEnd - kBandMin

        return Path().apply {
            moveTo(px + w * (startValue / freqRange).toFloat(), py)
            lineTo(px + w * (startValue / freqRange).toFloat(), py + h)
            lineTo(px + w * (endValue / freqRange).toFloat(), py + h)
            lineTo(px + w * (endValue / freqRange).toFloat(), py)
            lineTo(px, py)
            close()
        }
    }

    /**
     * Paints, in order: a background bar, coverage, out-of-band and mute segments in tintColor,
     * tick lines in backgroundColor, then K-band alerts in alertColor, so later layers cover
     * earlier ones.
     */
    fun drawCoverageMap(canvas: Canvas) {

        // Uses its own Paint, so nothing here changes the text paint that drawArrow and
        // drawBogiesMap share.
        val paint = Paint()

        val freqRange = kBandMax - kBandMin

        val bandActivityH = 5.0f
        val bandActivityOffSet = hCoverBar

        val px = xCoverMargin
        // The bar sits yCoverMargin above the canvas bottom; onDraw shrinks marginBottom by the
        // same amount to keep it clear.
        val py = canvas.height - hCoverBar - yCoverMargin
        paint.apply {
            setStrokeWidth(bandActivityH)
        }

        var path = Path()

        paint.setColor(V1DriverApp.textBackgroundColor)
        paint.setStyle(Paint.Style.FILL)

        path.moveTo(px, py) // used for first point
        path.lineTo(px, py + bandActivityOffSet)
        path.lineTo(px + wCoverBar, py + bandActivityOffSet)
        path.lineTo(px + wCoverBar, py)
        path.lineTo(px, py)

        path.close();
        canvas.drawPath(path, paint)


        paint.setStyle(Paint.Style.FILL)
        paint.setColor(V1DriverApp.tintColor)

        coverageList?.let {
            for ((frequency, bandWidth) in it) {
                // E.g. 24150 becomes 24.15. Entries are filtered by centre only, so a wide segment
                // near an edge can run past the bar.
                val frequencyFloat = frequency.toFloat() / 1000.0

                if (((frequencyFloat < kBandMin) || (frequencyFloat > kBandMax)))
                    continue
                canvas.drawPath(drawSegmentPath(frequencyFloat - bandWidth / 2.0, frequencyFloat + bandWidth / 2.0, freqRange, px, wCoverBar, py, hCoverBar), paint)
            }
        }

        // Shades any part of the range below kOutOfBoxLow or above kOutOfBoxHigh.
        if (Settings.sharedInstance.kOutOfBandOn) {
            if (kBandMin < Settings.sharedInstance.kOutOfBoxLow) {
                canvas.drawPath(drawSegmentPath(kBandMin, Settings.sharedInstance.kOutOfBoxLow, freqRange, px, wCoverBar, py, hCoverBar), paint)
            }
            if (kBandMax > Settings.sharedInstance.kOutOfBoxHigh) {
                canvas.drawPath(drawSegmentPath(Settings.sharedInstance.kOutOfBoxHigh, kBandMax, freqRange, px, wCoverBar, py, hCoverBar), paint)
            }
        }

        muteBand?.let {
            for (alert in it) {
                val frequencyFloat = alert.frequency / 1000.0

                if (((frequencyFloat < kBandMin) || (frequencyFloat > kBandMax)))
                    continue

                canvas.drawPath(drawSegmentPath(frequencyFloat - toleranceAutoMuteHalf, frequencyFloat + toleranceAutoMuteHalf, freqRange, px, wCoverBar, py, hCoverBar), paint)

            }
        }

        // Ticks fall at kBandMin + n×toleranceHalf below kBandMax: with kBandMin 10, kBandMax 12
        // and step 0.5 they are at 10.5, 11 and 11.5. The step must be positive, or this loop
        // never ends.
        var d = kBandMin + toleranceHalf

        path = Path()

        paint.setColor(V1DriverApp.backgroundColor)
        paint.setStyle(Paint.Style.STROKE)

        while (d < kBandMax) {
            val dx = (d - kBandMin) / freqRange

            // Each tick goes down and back up at one x, so its stroke is a vertical line the bar's
            // height.
            path.moveTo(px + wCoverBar * dx.toFloat(), py) // used for first point
            path.lineTo(px + wCoverBar * dx.toFloat(), py + bandActivityOffSet)
            path.lineTo(px + wCoverBar * dx.toFloat(), py)
            d += toleranceHalf
        }

        path.close();
        canvas.drawPath(path, paint)

        smoothedAlert?.let {
            paint.setStyle(Paint.Style.FILL)
            paint.setColor(V1DriverApp.alertColor)
            for (alert in it) {
                if (alert.band != band.k) continue

                // Alerts outside the range are clamped so they still show at the nearest end,
                // 0.002 wide each side.
                var frequencyFloat = alert.frequency / 1000.0

                if (frequencyFloat < kBandMin) {
                    frequencyFloat = kBandMin;
                }
                if (frequencyFloat > kBandMax) {
                    frequencyFloat = kBandMax;
                }
                canvas.drawPath(drawSegmentPath(frequencyFloat - 0.002, frequencyFloat + 0.002, freqRange, px, wCoverBar, py, hCoverBar), paint)
            }
        }

        paint.setStyle(Paint.Style.FILL)

    }
    /**
     * Reused on every frame to hold the measured text bounds.
     */
    val bounds = Rect()
    /**
     * Sets the text and text size for the four mute and alert cases, computes the no-alert
     * geometry, draws the coverage bar, then recomputes the geometry for alerts and runs the map
     * grid and the draw pass of drawBogies.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        setTextSize(fontSize)

        // The height of a sample string at fontSize sets the half-text margins used in map modes.
        getPaint().getTextBounds("Hello", 0, "Hello".length, bounds)

        textHeight = bounds.height().toFloat()

        xCoverMargin = 3f *  MainNavigationActivity.convertToPixel
        yCoverMargin = 3f *  MainNavigationActivity.convertToPixel
        wCoverBar    = canvas.width - xCoverMargin * 2f
        hCoverBar    = 10f *  MainNavigationActivity.convertToPixel

        lineThickness = 1f *  MainNavigationActivity.convertToPixel
        marginLeft    = lineThickness
        marginBottom  = canvas.height.toFloat() - lineThickness
        marginTop     = lineThickness
        marginRight   = canvas.width.toFloat() - lineThickness

        // Reserve the coverage bar and its margin below the plot.
        if (Settings.sharedInstance.coverageStatusOn) {
            marginBottom -= hCoverBar + yCoverMargin
        }

        mWidth        = marginRight-marginLeft
        mHeight       = marginBottom-marginTop
        heightHalf    = mHeight / 2.0f
        dx            = marginLeft
        dy            = marginTop

        // Muted with alerts: the mute text goes to muteSubStatusLabel, right-aligned for bogey 0,
        // and the button text is cleared. Muted without alerts: the button itself shows it large
        // in alertColor.
        if (muteActive != null) {
            smoothedAlert?.let {
                MainNavigationActivity.instance!!.findViewById<TextView>(R.id.muteSubStatusLabel).apply {
                    gravity = when (Settings.sharedInstance.bogey) {
                        0 -> Gravity.END
                        else -> Gravity.START
                    }
                }
                MainNavigationActivity.instance!!.findViewById<TextView>(R.id.muteSubStatusLabel).text = muteActive

                text = ""
            }
            ?:
            run {
                MainNavigationActivity.instance!!.findViewById<TextView>(R.id.muteSubStatusLabel).text = ""
                text = muteActive
                setTextColor(V1DriverApp.alertColor)
                // The size is set to 40, then set again to scaleFonts applied to the resulting
                // getTextSize.
                setTextSize(40f);
                setTextSize(MainNavigationActivity.scaleFonts(getTextSize()));
            }
        }
        else {
            smoothedAlert?.let {
                MainNavigationActivity.instance!!.findViewById<TextView>(R.id.muteSubStatusLabel).text = ""
                text = ""
            }
            ?:
            run {
                MainNavigationActivity.instance!!.findViewById<TextView>(R.id.muteSubStatusLabel).text = ""
                text = "Mute ${modeCharacter()}"
                setTextColor(V1DriverApp.tintColor)
                setTextSize(40f);
                setTextSize(MainNavigationActivity.scaleFonts(getTextSize()));
                // Cleared so the coverage bar no longer shades old mute segments.
                muteBand = null
            }
        }

        if (Settings.sharedInstance.coverageStatusOn) {
            drawCoverageMap(canvas)
        }

        smoothedAlert?.let {
            // Map modes inset top and bottom by half a text height so labels at the edges fit, and
            // reserve two label heights on the right. Here labelHeight is still the previous
            // frame's value, since it is recomputed below.
            marginTop = when (Settings.sharedInstance.bogey) {
                0 -> lineThickness + (textHeight / 2.0f)
                2 -> lineThickness + (textHeight / 2.0f)
                else -> lineThickness
            }

            marginRight = when (Settings.sharedInstance.bogey) {
                0 -> canvas.width.toFloat() - lineThickness - labelHeight * 2.0f
                2 -> canvas.width.toFloat() - lineThickness - labelHeight * 2.0f
                else -> canvas.width.toFloat() - lineThickness
            }

            marginBottom = when (Settings.sharedInstance.bogey) {
                0 -> canvas.height.toFloat() - lineThickness - (textHeight / 2.0f)
                2 -> canvas.height.toFloat() - lineThickness - (textHeight / 2.0f)
                else -> canvas.height.toFloat() - lineThickness
            }

            if (Settings.sharedInstance.coverageStatusOn) {
                marginBottom -= hCoverBar + yCoverMargin
            }

            mWidth          = marginRight-marginLeft
            mHeight         = marginBottom-marginTop
            heightHalf      = mHeight / 2.0f
            dx              = marginLeft
            dy              = marginTop

            // Rows are one eighth of the plot height: with mHeight 320, labelHeight is 40, the
            // strength bar 16 tall at y 12, and the arrow 32 tall with its top at 4.
            labelHeight     = (mHeight / 8.0f)
            labelWidth      = (marginRight - marginLeft)
            signalStrengthWidth = labelWidth * 0.3f
            signalStrengthHeight = labelHeight * 0.4f
            signalStrengthPosY = labelHeight / 2f - signalStrengthHeight / 2f
            signalStrengthPosX = labelWidth * 0.53f
            arrowWidth      = labelWidth * 0.1f
            arrowHeight     = labelHeight * 0.8f
            arrowPosYTop    = (labelHeight - arrowHeight)/2.0f
            // With labelWidth 400 the arrow box spans x 340 to 380 and the guide lines end one
            // line thickness short of 400.
            arrowPosXLeft   = (labelWidth * 0.85f)
            arrowFrameRight = labelWidth - lineThickness

            frequencyPosX   = (labelWidth * 0.25f)
            frequencyPosY   = 0f

            when (Settings.sharedInstance.bogey) {
                0 -> drawBogiesMap(Settings.sharedInstance.bogey, canvas)
                1 -> {}
                2 -> drawBogiesMap(Settings.sharedInstance.bogey, canvas)
                else -> return@onDraw
            }


            // Draw pass: draws arrows in list mode and only refreshes flags and map entries in the
            // map modes.
            drawBogies(Settings.sharedInstance.bogey, canvas)
        }
        ?: run {
            alpha = 1f
        }

    }

}
