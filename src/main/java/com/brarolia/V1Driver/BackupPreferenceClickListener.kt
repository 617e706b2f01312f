/*
 * Asks the user to confirm a cloud backup before starting one. A click builds a two-button dialog,
 * stores it in the shared V1DriverApp.alertDialogSettings slot and shows it. Cancel does nothing.
 * Backup opens BackupFolderActivity, and its result comes back under REQUEST_CLOUD.
 */
package com.brarolia.V1Driver

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.preference.Preference
import android.view.WindowManager
import com.brarolia.V1Driver.GoogleDrive.BackupFolderActivity

class BackupPreferenceClickListener(private val fragment: SettingsActivity.ResetPreferenceFragment) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference?): Boolean {
        V1DriverApp.alertDialogSettings = android.app.AlertDialog.Builder(fragment.activity).create()!!
        V1DriverApp.alertDialogSettings!!.setTitle("Backup to Cloud")
        V1DriverApp.alertDialogSettings!!.setMessage("Are you sure")
        V1DriverApp.alertDialogSettings!!.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", { _,_ -> })
        V1DriverApp.alertDialogSettings!!.setButton(AlertDialog.BUTTON_POSITIVE, "Backup", { _,_ ->
            val intent = Intent(fragment.activity, BackupFolderActivity::class.java);
            intent.data = Uri.parse("V1DriverFolder")
            // The activity is started from the fragment rather than from its activity, so the
            // result is delivered to the fragment's onActivityResult.
            fragment.startActivityForResult(intent, MainNavigationActivity.REQUEST_CLOUD)
        })
        // show() throws BadTokenException if the activity's window is no longer valid, and that
        // error is only logged here.
        try {
            V1DriverApp.alertDialogSettings!!.show()
        } catch (e: WindowManager.BadTokenException) {
            Settings.vprint(e.toString())
        }
        // Returning true marks the click as handled.
        return true
    }
}
