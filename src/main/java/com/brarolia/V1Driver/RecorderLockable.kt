/*
 * Thread-safe event buffer in which every method touches the list only while holding one private
 * lock. Callers read through clone-based snapshots rather than the live list. reset swaps in a
 * caller's list and add appends to it. pruneRecorder trims from the front by comparing the first
 * and last timestamps, so events must be added in time order for the pruning to work.
 */
package com.brarolia.V1Driver

import kotlin.math.min

class RecorderLockable() {
    private var _data = mutableListOf<RecorderEvent>()
    private val lock = Object()

    /**
     * Keeps the passed list itself, without copying it, so the caller must not go on changing it
     * outside the lock.
     */
    fun reset(data: MutableList<RecorderEvent>){
        synchronized(lock,{
            _data = data
        })
    }
    fun add(element: RecorderEvent) {
        synchronized(lock, {
            _data.add(element)
        })
    }
    fun safeClone(): MutableList<RecorderEvent> {
        synchronized(lock, {
            return _data.map {
                it.clone_2()
            }.toMutableList()
        })
    }
    fun count():Int {
        synchronized(lock){return _data.count()}
    }
    /**
     * first and last throw NoSuchElementException when the buffer is empty.
     */
    fun first():RecorderEvent{
        synchronized(lock) {return _data.first()}
    }
    fun last():RecorderEvent{
        synchronized(lock) {return _data.last()}
    }
    // Drops the oldest events while the recorded span exceeds the DVR window (minutes, capped at 60).
    fun pruneRecorder() {
        synchronized(lock) {
            // With dvrWindow 5 the limit is 300; events at times 0, 100 and 350 lose the one at 0,
            // leaving a span of 250. At least one event always remains.
            while (_data.count() > 1
                    &&
                    _data.last()._time - _data.first()._time > min(
                            Settings.sharedInstance.dvrWindow,
                            60.0
                    ) * 60
            ) {
                _data.removeAt(0)
            }
        }
    }
}
