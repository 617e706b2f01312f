/*
 * Passes each records update, the event list and its flag as one pair, to
 * fragment.updateObserverImmediate on the UI thread of the fragment's activity.
 */
package com.brarolia.V1Driver

// Called when the records are updated
internal class MapsFragmentRecordsObserver(private val fragment: MapsFragment) : (Pair<List<RecorderEvent>, Boolean>) -> Unit {

    /**
     * This rebuild passes false, unlike the location path, and is dropped when detached.
     */
    override fun invoke(it: Pair<List<RecorderEvent>, Boolean>) {
        fragment.activity?.let { activity ->
            activity.runOnUiThread(Runnable {
                fragment.updateObserverImmediate(it, false)
            })
        }
    }
}
