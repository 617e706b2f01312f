/*
 * Takes a theme name and flag pair, possibly off the UI thread, and posts a ThemeRefreshRunnable
 * via runOnUiThread.
 */
package com.brarolia.V1Driver

internal class ThemeRefreshCallback(val activity: MainNavigationActivity) :
    (Pair<String, Boolean>) -> Unit {
    override fun invoke(name: Pair<String, Boolean>) {
        activity.runOnUiThread(
            ThemeRefreshRunnable(
                this,
                name
            )
        )
    }
}
