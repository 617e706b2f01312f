/*
 * Smooths batches of alerts over a time window. Each AddAlert call pushes the new batch to the
 * front of lastAlerts, drops batches older than the smoothing interval, and collapses nearby
 * frequencies within every batch. It then merges the older batches into clones of the newest one.
 * The result in lastAlert holds averaged front, rear and normal values, a rising slope, a clamped
 * front/rear ratio and plot coordinates. Every public member is synchronized on the instance, and
 * GetSmoothedAlert hands out clones, so callers never share the cached alert objects.
 */
package com.brarolia.V1Driver

import kotlin.Pair
import kotlin.math.pow

// smooths incoming alerts over a time window, collapsing nearby frequencies
class AlertCache {

    /**
     * Newest batch first. After AddAlert, every kept batch is sorted by frequency and collapsed,
     * and none is empty because empty input is rejected.
     */
    public var lastAlerts : MutableList<List<Alert>> = ArrayList<List<Alert>>()

    /**
     * Smoothed result of the last AddAlert, with one entry per distinct frequency band across the
     * window.
     */
    private var lastAlert : MutableList<Alert> = ArrayList<Alert>()

    private var lastTestAlert : Alert? = null

    @Synchronized public fun Clear()
    {
        lastAlerts = ArrayList<List<Alert>>()
        lastAlert = ArrayList<Alert>()
    }

    /**
     * Returns copies, so the merge in AddAlert cannot change lists the caller holds, nor the other
     * way round.
     */
    @Synchronized fun GetSmoothedAlert() : MutableList<Alert> { return lastAlert.map{ it.clone() }.toMutableList() }

    @Synchronized public fun AddAlert(alert : List<Alert>)
    {
        if (alert.size == 0)
            return

        // Inserting at index 0 keeps the oldest batch at the end, where the trimming loop removes
        // it.
        lastAlerts.add(0, alert)

        if (lastAlerts == null)
            return

        val timeNow = V1DriverApp.timeNow()

        // A batch expires once now passes its first alert's age plus smoothSignal. The size check
        // keeps at least one batch, the new one.
        while (lastAlerts.size > 1 && (timeNow > lastAlerts[lastAlerts.lastIndex][0].age + (Settings.sharedInstance.smoothSignal)))
            lastAlerts.removeAt(lastAlerts.lastIndex)

        // collapsing nearby alerts
        for (alertNo in 0..(lastAlerts.size - 1)) {
            // sorting by frequency
            lastAlerts[alertNo] = lastAlerts[alertNo] .sortedBy { it.frequency } .toMutableList()
            // lastHit marks the start of the current run; merged alerts add into it and get count
            // 0. Example: sorted frequencies 10500, 10502 and 10600, where only the first two are
            // near, give a sum of 21002 with count 2 at index 0, count 0 at index 1, and a new run
            // at index 2.
            var lastHit = 0
            for (i in 1..(lastAlerts[alertNo].size - 1)) {
                // The run's start holds a sum, so it is compared by its average frequency.
                if (Location.NearBand(lastAlerts[alertNo][lastHit].frequency / lastAlerts[alertNo][lastHit].count, lastAlerts[alertNo][i].frequency, Settings.sharedInstance.minHertzHit)) {
                    lastAlerts[alertNo][lastHit].frequency += lastAlerts[alertNo][i].frequency
                    lastAlerts[alertNo][lastHit].normal += lastAlerts[alertNo][i].normal
                    lastAlerts[alertNo][lastHit].front += lastAlerts[alertNo][i].front
                    lastAlerts[alertNo][lastHit].rear += lastAlerts[alertNo][i].rear
                    lastAlerts[alertNo][lastHit].direction += lastAlerts[alertNo][i].direction
                    lastAlerts[alertNo][lastHit].count ++
                    lastAlerts[alertNo][i].count = 0
                }
                else lastHit = i
            }
            // averaging the collapsed values
            for (i in 0..(lastAlerts[alertNo].size - 1)) {
                if (lastAlerts[alertNo][i].count != 0) {
                    // Turns sums into means and resets count to 1, so 21002 / 2 gives 10501.
                    lastAlerts[alertNo][i].frequency = (lastAlerts[alertNo][i].frequency.toDouble() / lastAlerts[alertNo][i].count.toDouble()).toInt()
                    lastAlerts[alertNo][i].front =  lastAlerts[alertNo][i].front / lastAlerts[alertNo][i].count
                    lastAlerts[alertNo][i].rear = lastAlerts[alertNo][i].rear / lastAlerts[alertNo][i].count
                    lastAlerts[alertNo][i].normal = lastAlerts[alertNo][i].normal / lastAlerts[alertNo][i].count
                    lastAlerts[alertNo][i].direction = (lastAlerts[alertNo][i].direction.toDouble() / lastAlerts[alertNo][i].count.toDouble()).toInt()
                    lastAlerts[alertNo][i].count = 1
                }
            }
            // Index 0 always starts a run, so it is kept unconditionally, and only later entries
            // with a nonzero count are copied.
            var tempList = kotlin.collections.MutableList<Alert>(1) { lastAlerts[alertNo][0] } // setting first element
            for (i in 1..(lastAlerts[alertNo].size - 1))
                if (lastAlerts[alertNo][i].count != 0)
                    tempList.add(lastAlerts[alertNo][i])
            lastAlerts[alertNo] = tempList
        }

        // The newest batch seeds the result. Each entry's countersKeeper list collects (count,
        // normal) samples for the slope fit.
        lastAlert = lastAlerts[0].map { it.clone() }.toMutableList()
        var countersKeeper = MutableList<MutableList<Pair<Double, Double>>>(lastAlert.size) { mutableListOf(Pair<Double, Double>(lastAlert[it].count.toDouble(), lastAlert[it].normal)) }

        for (alertBlock in 1..(lastAlerts.size - 1))
            for (newAlert in lastAlerts[alertBlock])
            {
                var notFound = true
                for (j in 0..(lastAlert.size - 1))
                    // An older alert is added to every nearby entry, not just the first. Each
                    // match appends a sample whose x is the entry's count after the merge, which
                    // grows as older batches are merged.
                    if (Location.NearBand(lastAlert[j].frequency, newAlert.frequency, Settings.sharedInstance.minHertzHit)){
                        lastAlert[j].front += newAlert.front
                        lastAlert[j].rear += newAlert.rear
                        lastAlert[j].normal += newAlert.normal
                        lastAlert[j].count ++
                        countersKeeper[j].add(Pair<Double, Double>(lastAlert[j].count.toDouble(), newAlert.normal))
                        notFound = false
                    }
                    else
                        lastTestAlert = lastAlert[j]


                // Frequencies with no match become new entries, and alerts from later in the loop
                // can merge into them too.
                if (notFound)
                {
                    lastAlert.add(newAlert.clone())
                    countersKeeper.add(mutableListOf(Pair<Double, Double>(newAlert.count.toDouble(), newAlert.normal)))
                }
            }

        // calculating rising as the regression slope of normal over count
        for (j in 0..(lastAlert.size - 1))
        {
            // rising is the least-squares slope of normal over those counts. With one sample, or
            // all x values equal, it is 0.
            if (countersKeeper[j].size > 1) {
                val x_mean = countersKeeper[j].map { it.first }.sum() / countersKeeper[j].size
                val y_mean = countersKeeper[j].map { it.second }.sum() / countersKeeper[j].size
                val prod_lists = countersKeeper[j].map { (it.first - x_mean) * (it.second - y_mean) }.sum()
                val sqrd_list = countersKeeper[j].map { (it.first - x_mean).pow(2.0) }.sum()

                lastAlert[j].rising = if (sqrd_list != 0.0) prod_lists / sqrd_list else 0.0 // 0 if there is no spread
            }
            else
                lastAlert[j].rising = 0.0

            // averaging accumulated values
            lastAlert[j].front /= lastAlert[j].count
            // frequency is not summed in this merge, so it keeps the value of the entry's first
            // alert.
            lastAlert[j].rear /= lastAlert[j].count
            lastAlert[j].normal /= lastAlert[j].count
            lastAlert[j].count = 1
        }


        for(i in 0..(lastAlert.size - 1)) {
            // Front minus rear is scaled so a gap of half of 255 reaches the limit. Front 200 and
            // rear 72 give about 1.004, which is clamped to 1.0, and equal values give 0.
            val ratio = (lastAlert[i].front - lastAlert[i].rear) / 255.0 * 2.0
            lastAlert[i].ratio = if (ratio > 1.0) 1.0 else if (ratio < -1.0) -1.0 else ratio

            // Maps normal 1..8 onto 0..1, so normal 8 gives coordinate_x 0, and normal 1 or lower
            // gives 1.
            var calc_normal = (lastAlert[i].normal - 1.0) / 7.0
            calc_normal = if (calc_normal > 1.0) 1.0 else if (calc_normal < 0.0) 0.0 else calc_normal

            lastAlert[i].coordinate_x = 1.0 - calc_normal
            lastAlert[i].coordinate_y = lastAlert[i].ratio
        }

    }

    /**
     * Number of batches still inside the window.
     */
    val countAlert : Int @Synchronized get() = lastAlerts.size

    /**
     * Number of smoothed entries from the last AddAlert.
     */
    val countSmoothAlert : Int @Synchronized get() = lastAlert.size

}
