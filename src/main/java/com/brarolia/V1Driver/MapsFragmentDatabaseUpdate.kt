package com.brarolia.V1Driver

import android.widget.TextView

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.brarolia.V1Driver.MapsFragment.dataBaseState

/* ---------------------------- Internal Methods ------------------------------------ */

internal fun MapsFragment.databaseUpdateTask(events: List<RecorderEvent>?) {
    // Build the markers off the UI thread
        // Name the worker thread so it can be identified while debugging
        Thread.currentThread().name = "databaseUpdate"

        Settings.vprint("Start")
        // Marking Cleaning before the build starts means a change seen by the end of the build
        // (Rinse) can be told apart from none (Cleaning).
        databaseDirty = dataBaseState.Cleaning

        // Collect the start time for the timing measurements
        val startTime = V1DriverApp.timeNow()

        // Get the filtered view from the database
        val filteredRouteRecords = filteredList()
        // Each marker is kept with its record so the record can go into the marker tag on the UI
        // thread.
        val pinList: MutableList<Pair<MarkerOptions, Location>> = mutableListOf()
        // pinList keeps the marker options of each record together with the record
        for (location in filteredRouteRecords) {
            // Convert the Latitude and Longitude into a LatLng
            val latLng = LatLng(location.latitude, location.longitude)
            // Build the marker options here
            val markerOptions = MarkerOptions().apply {
                // Set the position
                position(latLng)
                // Get the text to display for the record
                val ed = displayOnMap(location)
                // Set the title
                title("${ed.first}, ${ed.second}")
                // Set the icon for the hit type
                icon(pinBitmaps(Location.HitType.values()[location.dynamicState]))
            }
            // Add it to the list
            pinList.add(Pair(markerOptions, location))
        }

        // If the fragment is detached, no pins are drawn, the state stays Cleaning and events are
        // not emitted.
        activity?.let {
            it.runOnUiThread(Runnable {
                // Ensure the fragment still exists
                activity?.let {
                    // This is the time spent off the UI thread only, before any markers are added.
                    val endTime = (V1DriverApp.timeNow() - startTime)
                    Settings.vprint("Finish Non UI in${String.format(" (%.2fs)", endTime)}")
                    // Old pins are removed first, so the map only shows the current filtered set.
                    mMap.clear()

                    // Markers can only be added on the UI thread, so this loop runs inside
                    // runOnUiThread.
                    pinList.forEach {
                        // Finally add the pin to the map.  It has to be done on the UI thread
                        val m = mMap.addMarker(it.first)
                        // Save the collected database record in the marker
                        // to simplify collection of item details when the
                        // marker is clicked
                        m.tag = it.second
                    }

                    // This includes the marker work, for example " (1.23s)".
                    val s = " (${String.format("%.2fs", V1DriverApp.timeNow() - startTime)})"
                    Settings.vprint("Finish in${s}")
                    // In debug preference mode the label shows the time measurement,
                    // otherwise it just names the records
                    val label = when (Settings.sharedInstance.debugMask and 1 != 0) {
                        // Bit 0 of debugMask picks the timing label, giving e.g. "42 (1.23s)"
                        // rather than "42 Records".
                        true -> s
                        false -> " Records"
                    }

                    // Update the record count on the view
                    val records = view?.findViewById<TextView>(R.id.records)
                    // The count is written only when the fragment still has its view and both
                    // views are found; otherwise it is just logged.
                    if (records != null && view?.findViewById<TextView>(R.id.viewCount) != null) {
                        records.text = "${filteredRouteRecords.size}${label}"
                    } else {
                        Settings.vprint("records == null")
                    }
                    // We have cleaned up everything
                    val lastDirty = databaseDirty
                    // A Rinse state ends as Dirty, so the next location update builds the pins
                    // again.
                    val nextDirty = when (lastDirty) {
                        dataBaseState.Cleaning -> dataBaseState.Clean
                        dataBaseState.Rinse -> dataBaseState.Dirty
                        dataBaseState.Dirty -> dataBaseState.Dirty
                        dataBaseState.Clean -> dataBaseState.Clean
                    }
                    databaseDirty = nextDirty
                    // The chart gets the same filtered list as the pins.
                    updateChart(filteredRouteRecords)
                }
                // We will emit the current set of records we have if not null
                events?.let {
                    // Null events skip this. Otherwise they are emitted even when the inner
                    // activity check fails.
                    routeEvents -> didUpdateRoute(routeEvents)
                }
            })
        }
}
