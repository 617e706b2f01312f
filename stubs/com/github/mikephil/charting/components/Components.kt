// Stand-in for the chart library's parts: axes, legend and description, holding the settings BarChart draws with
package com.github.mikephil.charting.components

import android.graphics.Color

/** Settings shared by every part; sizes and offsets are in pixels, and yOffset moves the part's text down. */
open class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
    /**
     * The size is used as pixels, exactly as set. The library's setTextSize takes dp and clamps it
     * to 6..24.
     */
    var textSize = 24f
    var yOffset = 5f
}

/** An axis: labels show mDecimals decimals, and a NaN axisMinimum/axisMaximum leaves that end to the data. */
open class AxisBase : ComponentBase() {
    @JvmField var mDecimals = 0
    var axisMinimum = Float.NaN
    var axisMaximum = Float.NaN
    /** The smallest step between labels when their count is not forced. */
    var granularity = 0f
    internal var labels = 6
        private set
    internal var forceLabels = false
        private set

    /** With force, exactly count labels spread evenly from one end of the shown range to the other. */
    fun setLabelCount(count: Int, force: Boolean) {
        labels = count
        forceLabels = force
    }
}

class XAxis : AxisBase() {
    /** BarChart draws x labels below the bars. */
    enum class XAxisPosition { BOTTOM }

    var position = XAxisPosition.BOTTOM
}

class YAxis : AxisBase() {
    /** BarChart draws y labels beside the bars, outside them. */
    enum class YAxisLabelPosition { OUTSIDE_CHART }

    var position = YAxisLabelPosition.OUTSIDE_CHART
    /** Room left above the highest bar, in percent of the range, when axisMaximum is not set. */
    var spaceTop = 10f
}

/** Shows the data set's label and colour below the chart. */
class Legend : ComponentBase()

/** Text shown at the bottom right of the chart, if not empty. */
class Description : ComponentBase() {
    /**
     * This is empty by default, while the library's default text is "Description Label".
     */
    var text = ""
}
