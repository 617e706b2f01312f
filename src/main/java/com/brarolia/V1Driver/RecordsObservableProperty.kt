package com.brarolia.V1Driver

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class RecordsObservableProperty(private val initialValue: Pair<List<RecorderEvent>, Boolean>, initial: Pair<List<RecorderEvent>, Boolean>, private val owner: V1DriverApp.ObservableRecords) :
        ObservableProperty<Pair<List<RecorderEvent>, Boolean>>(initial) {
    /**
     * Fires after every assignment, and observers receive the whole list and flag pair, never
     * the previous value.
     */
    override fun afterChange(property: KProperty<*>, oldValue: Pair<List<RecorderEvent>, Boolean>, newValue: Pair<List<RecorderEvent>, Boolean>) {
        owner.recordObservers.forEach { it(newValue) }
    }
}
