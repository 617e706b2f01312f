/*
 * Calls refreshTheme with both values of the pair on the activity's UI thread, whichever thread
 * invokes it.
 */
package com.brarolia.V1Driver

class ThemeRefreshHandler(private val activity: SettingsActivity) : (Pair<String, Boolean>) -> Unit {
    override fun invoke(name: Pair<String, Boolean>) = activity.runOnUiThread {
        activity.refreshTheme(name.first, name.second)
    }

}
