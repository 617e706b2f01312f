/*
 * Dialog button handler that sets checkV1SettingsFilterOn to false in the shared Settings,
 * whatever dialog or button index it receives.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object CheckHardwareFilterOffListener : DialogInterface.OnClickListener {
    /**
     * Disable checkV1SettingsFilterOn
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        Settings.sharedInstance.checkV1SettingsFilterOn = false
    }
}
