package com.brarolia.V1Driver

import android.content.DialogInterface
import java.util.Date

// Records when the startup notice was acknowledged, then asks for location permission
internal object StartupNoticeListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val mySettings = Settings.sharedInstance
        val now = Date()
        // Saved as Date.toString() text in the default time zone, not as milliseconds.
        mySettings.noticeDate = now.toString()
        // Throws if instance is null.
        V1DriverApp.instance!!.checkLocationPermission(true)
    }
}
