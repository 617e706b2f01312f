/*
 * Asks the user to confirm a restore from the cloud, then launches RestoreFolderActivity with the
 * result routed to the fragment under REQUEST_CLOUD. The dialog lives in the shared
 * alertDialogSettings slot. Its message is set last because the time check can replace it. Once
 * the build is older than the cutoff, the Restore button is rebound to an empty action, and the
 * message explains that the restore is blocked.
 */
package com.brarolia.V1Driver

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.preference.Preference
import android.view.WindowManager
import com.brarolia.V1Driver.GoogleDrive.RestoreFolderActivity
import java.util.Date

class RestorePreferenceClickListener(private val fragment: SettingsActivity.ResetPreferenceFragment) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference?): Boolean {
        V1DriverApp.alertDialogSettings = android.app.AlertDialog.Builder(fragment.activity).create()!!
        V1DriverApp.alertDialogSettings!!.setTitle("Restore from Cloud")
        var msg = "Are you sure?\r\n\nV1Driver will restart after Restore !!!"
        V1DriverApp.alertDialogSettings!!.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", { _,_ -> })
        V1DriverApp.alertDialogSettings!!.setButton(AlertDialog.BUTTON_POSITIVE, "Restore", { _,_ ->
            val intent = Intent(fragment.activity, RestoreFolderActivity::class.java);
            intent.data = Uri.parse("V1DriverFolder")
            fragment.startActivityForResult(intent, MainNavigationActivity.REQUEST_CLOUD)
        })
        // The free build disables Restore once 14 days have passed since the build time
        if ("free" == "free") {
            // 1209600000 ms is 14 days (14 × 24 × 3600 × 1000), and adding it to the build
            // timestamp gives the cutoff time.
            val bt = BuildConfig.buildTime + 1209600000L
            if (Date().time > bt) {
                msg = "Beta version does not allow Restore !!!"
                // Registering BUTTON_POSITIVE again replaces the earlier listener, so pressing
                // Restore only dismisses the dialog.
                V1DriverApp.alertDialogSettings!!.setButton(AlertDialog.BUTTON_POSITIVE, "Restore", { _,_ -> })
            }
        }
        // The message is set after the check so that it shows either the confirmation text or the
        // blocked text.
        V1DriverApp.alertDialogSettings!!.setMessage(msg)
        try {
            V1DriverApp.alertDialogSettings!!.show()
        } catch (e: WindowManager.BadTokenException) {
            Settings.vprint(e.toString())
        }
        return true
    }
}
