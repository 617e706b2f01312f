/*
 * Builds an alert on MainNavigationActivity.instance, stores it in the shared
 * V1DriverApp.alertDialogMain, and shows the given firmware and minimum version strings. The
 * strings are only placed in the message text and are not compared here.
 */
package com.brarolia.V1Driver

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.WindowManager

/**
 * Check V1C LE Hardware Version
 */
internal class CheckV1HardwareLERunnable(
    private val firmware: String,
    private val minLEVersion: String
) : Runnable {
    override fun run() {
        V1DriverApp.alertDialogMain = AlertDialog.Builder(MainNavigationActivity.instance).create()
        V1DriverApp.alertDialogMain!!.setTitle("V1C LE Firmware")
        val message =
            "Suggestion\r\nGet your Bluetooth V1C LE updated\r\n\nReason\r\nFirmware $firmware is less than $minLEVersion\r\n\nSuppress or Keep Warning?"
        V1DriverApp.alertDialogMain!!.setMessage(message)
        // BUTTON3 is the neutral slot and BUTTON2 the negative one; Suppress clears
        // checkV1VersionLE, Keep changes nothing.
        V1DriverApp.alertDialogMain!!.setButton(
            DialogInterface.BUTTON3,
            "Suppress",
            CheckV1HardwareLEOffListener
        )
        V1DriverApp.alertDialogMain!!.setButton(
            DialogInterface.BUTTON2,
            "Keep",
            CheckV1HardwareLENoOpListener
        )

        // show throws BadTokenException when the activity window is no longer valid; it is logged
        // so the app does not crash.
        try {
            V1DriverApp.alertDialogMain!!.show()
        } catch (e: WindowManager.BadTokenException) {
            Settings.vprint(e.toString())
        }
    }
}
