package com.brarolia.V1Driver

/**
 * Forward a mute cursor position to the chart on the UI thread
 */
internal class MuteCursorCallback(val activity: MainNavigationActivity) :
    (Double?) -> Unit {
    /**
     * A null cursor is forwarded unchanged to updateCursor on the UI thread.
     */
    override fun invoke(cursor: Double?) {
        activity.runOnUiThread(
            MuteCursorRunnable(
                this,
                cursor
            )
        )
    }
}
