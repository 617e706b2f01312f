// Stand-in for the chart library's bar data: entries, a data set with its colour, and the bar width
package com.github.mikephil.charting.data

import android.graphics.Color

/** One bar: its centre x and its height y. */
class BarEntry(val x: Float, var y: Float)

class BarDataSet(internal val values: List<BarEntry>, internal val label: String) {
    var color = Color.rgb(0x4A, 0x90, 0xD9)
    internal var drawValues = true
        private set

    /** Whether each bar's value is written at it. */
    fun setDrawValues(enabled: Boolean) {
        drawValues = enabled
    }

    /** Entries here carry no icons, so there is nothing to switch. */
    fun setDrawIcons(enabled: Boolean) {}
}

/**
 * This holds one data set only, while the library's BarData takes any number.
 */
class BarData(internal val dataSet: BarDataSet) {
    /** In x-axis units. */
    var barWidth = 0.85f
}
