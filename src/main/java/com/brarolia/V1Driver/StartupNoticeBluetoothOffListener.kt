/*
 * Stamps the notice acknowledgement time in shared settings, switches Bluetooth LE use off and
 * raises the dongle prompt flag, then asks for location permission.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface
import java.util.Date

// Acknowledges the startup notice with Bluetooth LE turned off
internal object StartupNoticeBluetoothOffListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val mySettings = Settings.sharedInstance
        val now = Date()
        mySettings.noticeDate = now.toString()
        Settings.sharedInstance.useBluetoothLEEnable = false
        Settings.sharedInstance.donglePrompt = true
        // Runs after the settings writes; throws if the app instance is null.
        V1DriverApp.instance!!.checkLocationPermission(true)
    }
}
