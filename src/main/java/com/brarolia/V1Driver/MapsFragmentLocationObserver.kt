/*
 * Runs on every location fix. If the fragment has an activity, it posts to that activity's UI
 * thread and passes the fix to fragment.locationUpdate. Then, only when databaseDirty is Dirty, it
 * calls updateObserverImmediate with V1DriverApp.recordsObserver.recorder and true. The Dirty
 * check is made after the update, on the UI thread.
 */
package com.brarolia.V1Driver

import com.brarolia.V1Driver.MapsFragment.dataBaseState

// This is called when a new Location update has been received.
internal class MapsFragmentLocationObserver(private val fragment: MapsFragment) : (android.location.Location) -> Unit {

    /**
     * Updates are dropped while detached. A rebuild starts only when Dirty, not while one is
     * already running (Cleaning or Rinse).
     */
    override fun invoke(it: android.location.Location) {
        fragment.activity?.let { activity ->
            activity.runOnUiThread(Runnable {
                // Hand the location update over on the main thread
                fragment.locationUpdate(it)
                // If the database is dirty rebuild it
                if (fragment.databaseDirty == dataBaseState.Dirty) {
                    // Rebuild the database
                    fragment.updateObserverImmediate(V1DriverApp.recordsObserver.recorder, true)
                }
            })
        }
    }
}
