/*
 * Stamps the notice acknowledgement time in shared settings, switches Bluetooth LE use on and
 * raises the dongle prompt flag, then asks for location permission.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface
import java.util.Date

// Acknowledges the startup notice with Bluetooth LE turned on
internal object StartupNoticeBluetoothOnListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val mySettings = Settings.sharedInstance
        val now = Date()
        // Stored as Date.toString() text, formatted in the default time zone.
        mySettings.noticeDate = now.toString()
        Settings.sharedInstance.useBluetoothLEEnable = true
        Settings.sharedInstance.donglePrompt = true
        V1DriverApp.instance!!.checkLocationPermission(true)
    }
}
