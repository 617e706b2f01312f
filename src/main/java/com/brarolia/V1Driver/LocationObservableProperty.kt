/*
 * Forwards each assigned Android Location to every callback in the owner's locationObservers after
 * it is stored; the old location is not passed along.
 */
package com.brarolia.V1Driver

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class LocationObservableProperty(private val initialValue: Any, initial: android.location.Location, private val owner: V1DriverApp.ObservableLocation) :
        ObservableProperty<android.location.Location>(initial) {
    override fun afterChange(property: KProperty<*>, oldValue: android.location.Location, newValue: android.location.Location) {
        owner.locationObservers.forEach { it(newValue) }
    }
}
