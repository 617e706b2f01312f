/*
 * Runs on the UI thread, passing the nullable cursor position to the muteStatusLabel chart's
 * updateCursor.
 */
package com.brarolia.V1Driver

internal class MuteCursorRunnable(private val outer: MuteCursorCallback, private val cursor: Double?) :
    Runnable {
    override fun run() {
        val chart = outer.activity.findViewById<UIChartLabel>(R.id.muteStatusLabel)
        chart.updateCursor(cursor)
    }
}
