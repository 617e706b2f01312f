/*
 * Forwards each assigned String and Boolean pair to every callback in the owner's themeObservers
 * after storing it, passing only the new pair.
 */
package com.brarolia.V1Driver

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ThemeObservableProperty(private val initialValue: Pair<String, Boolean>, initial: Pair<String, Boolean>, private val owner: V1DriverApp.ObservableTheme) :
        ObservableProperty<Pair<String, Boolean>>(initial) {
    override fun afterChange(property: KProperty<*>, oldValue: Pair<String, Boolean>, newValue: Pair<String, Boolean>) {
        owner.themeObservers.forEach { it(newValue) }
    }
}
