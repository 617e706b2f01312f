/*
 * Runs on the UI thread, finds the muteStatusLabel chart and loads it with the pair's event list
 * and Double.
 */
package com.brarolia.V1Driver

internal class ChartLoadRunnable(
    private val outer: ChartLoadCallback,
    private val value: Pair<List<RecorderEvent>, Double>
) : Runnable {
    override fun run() {
        val muteStatusLabel = outer.activity.findViewById<UIChartLabel>(R.id.muteStatusLabel)
        muteStatusLabel.loadChart(value.first, value.second)
    }
}
