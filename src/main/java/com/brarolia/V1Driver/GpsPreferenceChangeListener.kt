/*
 * Checks and stores a new integer preference value through EditIntPreference. Only if that
 * succeeds does it recompute every record with the new number, on a background coroutine.
 */
package com.brarolia.V1Driver

import android.preference.Preference
import com.brarolia.V1Driver.PrefsPlus.EditIntPreference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

object GpsPreferenceChangeListener : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference?, newValue: Any?) : Boolean {
        var result = false
        if ((preference as EditIntPreference).onPreferenceChange(preference, newValue)) {
            GlobalScope.async {
                Thread.currentThread().name = "onCreate"
                // newValue is treated as a String here, and parseInt throws if the text is not
                // numeric.
                V1DriverApp.updateAllRecords(null, Integer.parseInt(newValue as String))
            }
            // true tells the framework to accept the new value, and false rejects it.
            result = true
        }
        return result
    }
}
