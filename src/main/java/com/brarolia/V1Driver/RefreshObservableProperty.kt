/*
 * Forwards each assigned Boolean to every callback in the owner's refreshObservers after it is
 * stored, even when it equals the old value.
 */
package com.brarolia.V1Driver

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class RefreshObservableProperty(private val initialValue: Any, initial: Boolean, private val owner: V1DriverApp.ObservableRefresh) :
        ObservableProperty<Boolean>(initial) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        owner.refreshObservers.forEach { it(newValue) }
    }
}
