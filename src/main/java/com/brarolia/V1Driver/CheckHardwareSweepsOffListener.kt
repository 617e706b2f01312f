/*
 * Dialog button handler that sets checkV1SettingsSweepsOn to false in the shared Settings,
 * whatever dialog or button index it receives.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object CheckHardwareSweepsOffListener : DialogInterface.OnClickListener {
    /**
     * Disable checkV1SettingsSweepsOn
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        Settings.sharedInstance.checkV1SettingsSweepsOn = false
    }
}
