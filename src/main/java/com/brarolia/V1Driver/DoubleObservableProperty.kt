/*
 * Forwards each assigned Double to every callback in the owner's doubleObservers after it is
 * stored, passing the new value only.
 */
package com.brarolia.V1Driver

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class DoubleObservableProperty(private val initialValue: Double, initial: Double, private val owner: V1DriverApp.ObservableDouble) :
        ObservableProperty<Double>(initial) {
    override fun afterChange(property: KProperty<*>, oldValue: Double, newValue: Double) {
        owner.doubleObservers.forEach { it(newValue) }
    }
}
