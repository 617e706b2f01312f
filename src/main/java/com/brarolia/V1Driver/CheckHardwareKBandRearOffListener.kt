/*
 * Dialog button handler that sets checkV1SettingsKBandRearOn to false in the shared Settings,
 * whatever dialog or button index it receives.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object CheckHardwareKBandRearOffListener : DialogInterface.OnClickListener {
    /**
     * Disable checkV1SettingsKBandRearOn
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        Settings.sharedInstance.checkV1SettingsKBandRearOn = false
    }
}
