/*
 * Resets all settings to their factory values after the user confirms, then restarts the app. It
 * refuses while V1DriverApp reports that it is connecting, and shows an alert instead. On
 * confirmation it deletes the stored preferences XML file. It then either finishes with
 * RESULT_SETTINGS_RESET so the calling activity handles the restart, or finishes and schedules a
 * delayed restart directly.
 */
package com.brarolia.V1Driver

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.preference.Preference
import android.view.WindowManager

class ResetPreferenceClickListener(private val fragment: SettingsActivity.ResetPreferenceFragment) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference?): Boolean {
        // The reset is blocked while isConnecting is true, because the user must first turn the
        // connection off from the main screen.
        if (V1DriverApp.instance!!.isConnecting) {
            (fragment.activity as SettingsActivity).alertOK("Reset Preferences",  "Must be in User Off State before you reset (click the bluetooth button on main screen first)")
        } else {
            V1DriverApp.alertDialogSettings = android.app.AlertDialog.Builder(fragment.activity).create()!!
            V1DriverApp.alertDialogSettings!!.setTitle("Reset Preferences")
            V1DriverApp.alertDialogSettings!!.setMessage("Are you sure you wish to reset all settings back to Factory Values\r\n\r\nThis will have no affect on your lockout database\r\n\r\nV1Driver will restart after Reset !!!")
            V1DriverApp.alertDialogSettings!!.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", { _,_ -> })
            V1DriverApp.alertDialogSettings!!.setButton(AlertDialog.BUTTON_POSITIVE, "Reset", { _,_ ->
                Settings.sharedInstance.deleteFile(Settings.sharedInstance.prefPath("com.brarolia.V1Driver.prefs.xml"))
                // On API 26 (O) and later, the restart is left to the caller through the activity
                // result. Older versions restart the app from here after finishing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val intent = Intent()
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    fragment.activity.setResult(MainNavigationActivity.RESULT_SETTINGS_RESET, intent)
                    fragment.activity.finish()
                } else {
                    Settings.vprint("Shutdown due to Settings Reset - DIRECT")
                    fragment.activity.finish()
                    V1DriverApp.restartDelayed(2, true)
                }
            })
            // A window that is no longer valid makes show() throw BadTokenException, which is
            // logged instead of crashing.
            try {
                V1DriverApp.alertDialogSettings!!.show()
            } catch (e: WindowManager.BadTokenException) {
                Settings.vprint(e.toString())
            }
        }
        return true
    }
}
