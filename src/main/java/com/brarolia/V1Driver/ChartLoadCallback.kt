package com.brarolia.V1Driver

/**
 * Forward chart data to the chart on the UI thread
 */
internal class ChartLoadCallback(val activity: MainNavigationActivity) :
    (Pair<List<RecorderEvent>, Double>) -> Unit {
    /**
     * Called with a pair of event list and double; both go unchanged to loadChart.
     */
    override fun invoke(value: Pair<List<RecorderEvent>, Double>) {
        activity.runOnUiThread(
            ChartLoadRunnable(
                this,
                value
            )
        )
    }
}
