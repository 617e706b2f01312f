/*
 * Builds and shows the V1 firmware alert through the shared V1DriverApp.alertDialogMain, embedding
 * the firmware and minimum version strings in the message.
 */
package com.brarolia.V1Driver

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.WindowManager

internal class CheckV1HardwareRunnable(
    private val firmware: String,
    private val minV1Version: String
) : Runnable {
    override fun run() {
        V1DriverApp.alertDialogMain = AlertDialog.Builder(MainNavigationActivity.instance).create()
        V1DriverApp.alertDialogMain!!.setTitle("V1 Firmware")
        val message =
            "Suggestion\r\nGet your V1 updated\r\n\nReason\r\nFirmware ${firmware} is less than $minV1Version\r\n\nSuppress or Keep Warning?"
        V1DriverApp.alertDialogMain!!.setMessage(message)
        // Suppress uses CheckV1VersionOffListener, which sets checkV1Version to false; Keep in the
        // negative slot does nothing.
        V1DriverApp.alertDialogMain!!.setButton(
            DialogInterface.BUTTON3,
            "Suppress",
            CheckV1VersionOffListener
        )
        V1DriverApp.alertDialogMain!!.setButton(
            DialogInterface.BUTTON2,
            "Keep",
            CheckV1HardwareNoOpListener
        )
        // A BadTokenException from a window that is no longer valid is logged rather than crashing
        // the app.
        try {
            V1DriverApp.alertDialogMain!!.show()
        } catch (e: WindowManager.BadTokenException) {
            Settings.vprint(e.toString())
        }
    }
}
