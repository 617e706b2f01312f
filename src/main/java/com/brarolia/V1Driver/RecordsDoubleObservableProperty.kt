/*
 * Forwards each assigned pair of recorder events and a Double to every callback in the owner's
 * recordObservers once stored; callbacks see only the new pair, in collection order.
 */
package com.brarolia.V1Driver

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class RecordsDoubleObservableProperty(private val initialValue: Pair<List<RecorderEvent>, Double>, initial: Pair<List<RecorderEvent>, Double>, private val owner: V1DriverApp.ObservableRecordsDouble) :
        ObservableProperty<Pair<List<RecorderEvent>, Double>>(initial) {
    override fun afterChange(property: KProperty<*>, oldValue: Pair<List<RecorderEvent>, Double>, newValue: Pair<List<RecorderEvent>, Double>) {
        owner.recordObservers.forEach { it(newValue) }
    }
}
