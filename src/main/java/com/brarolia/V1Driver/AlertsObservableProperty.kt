/*
 * Forwards every assignment of an alert list and count pair to each callback in the owner's
 * alertObservers, passing only the new value.
 */
package com.brarolia.V1Driver

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AlertsObservableProperty(private val initialValue: Pair<List<Alert>, Int>, initial: Pair<List<Alert>, Int>, private val owner: V1DriverApp.ObservableAlerts) :
        ObservableProperty<Pair<List<Alert>, Int>>(initial) {
    override fun afterChange(property: KProperty<*>, oldValue: Pair<List<Alert>, Int>, newValue: Pair<List<Alert>, Int>) {
        owner.alertObservers.forEach { it(newValue) }
    }
}
