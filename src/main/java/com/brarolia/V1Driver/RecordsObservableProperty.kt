package com.brarolia.V1Driver

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class RecordsObservableProperty(private val initialValue: Pair<List<Location>, String>, initial: Pair<List<Location>, String>, private val owner: V1DriverApp.ObservableRecords) :
        ObservableProperty<Pair<List<Location>, String>>(initial) {
    /**
     * Fires after every assignment, and observers receive the whole list and string pair, never
     * the previous value.
     */
    override fun afterChange(property: KProperty<*>, oldValue: Pair<List<Location>, String>, newValue: Pair<List<Location>, String>) {
        owner.recordObservers.forEach { it(newValue) }
    }
}
