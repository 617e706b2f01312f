package com.brarolia.V1Driver

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class RecordsDoubleObservableProperty(private val initialValue: Pair<List<Pair<Double, V1DriverApp.Datas>>, String>, initial: Pair<List<Pair<Double, V1DriverApp.Datas>>, String>, private val owner: V1DriverApp.ObservableRecordsDouble) :
        ObservableProperty<Pair<List<Pair<Double, V1DriverApp.Datas>>, String>>(initial) {
    /**
     * Every set notifies each recordObserver in turn on the assigning thread, even when the pair
     * is unchanged.
     */
    override fun afterChange(property: KProperty<*>, oldValue: Pair<List<Pair<Double, V1DriverApp.Datas>>, String>, newValue: Pair<List<Pair<Double, V1DriverApp.Datas>>, String>) {
        owner.recordObservers.forEach { it(newValue) }
    }
}
