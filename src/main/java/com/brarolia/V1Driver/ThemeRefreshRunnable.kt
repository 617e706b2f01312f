/*
 * On the UI thread, calls the activity's refreshTheme with the pair's name and flag.
 */
package com.brarolia.V1Driver

internal class ThemeRefreshRunnable(
    private val outer: ThemeRefreshCallback,
    private val name: Pair<String, Boolean>
) : Runnable {
    override fun run() {
        outer.activity.refreshTheme(name.first, name.second)
    }
}
