package com.brarolia.V1Driver

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AlertsObservableProperty(private val initialValue: Pair<Any, Any>, initial: Pair<Any, Any>, private val owner: V1DriverApp.ObservableAlerts) :
        ObservableProperty<Pair<Any, Any>>(initial) {
    /**
     * Every assignment notifies all alertObservers with the new value, even when it is unchanged.
     */
    override fun afterChange(property: KProperty<*>, oldValue: Pair<Any, Any>, newValue: Pair<Any, Any>) {
        owner.alertObservers.forEach { it(newValue) }
    }
}
