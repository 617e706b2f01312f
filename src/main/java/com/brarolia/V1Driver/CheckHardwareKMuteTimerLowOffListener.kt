/*
 * Dialog button handler that sets checkV1SettingsKMuteTimerLow to false in the shared Settings,
 * whatever dialog or button index it receives.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object CheckHardwareKMuteTimerLowOffListener : DialogInterface.OnClickListener {
    /**
     * Disable checkV1SettingsKMuteTimerLow
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        Settings.sharedInstance.checkV1SettingsKMuteTimerLow = false
    }
}
