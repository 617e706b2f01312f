/*
 * Dialog button handler that sets checkV1SettingsKBandOn to false in the shared Settings, whatever
 * button index it receives.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object CheckHardwareKBandOffListener : DialogInterface.OnClickListener {
    /**
     * Disable checkV1SettingsKBandOn
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        Settings.sharedInstance.checkV1SettingsKBandOn = false
    }
}
