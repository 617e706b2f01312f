/*
 * Dialog button handler that sets checkV1SettingsKMuteOn to false on Settings.sharedInstance,
 * whichever button index was clicked.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

/**
 * Same effect as CheckHardwareKMuteOffListener: both clear checkV1SettingsKMuteOn.
 */
internal object CheckHardwareKMuteRepeatOffListener : DialogInterface.OnClickListener {
    /**
     * Disable checkV1SettingsKMuteOn
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        Settings.sharedInstance.checkV1SettingsKMuteOn = false
    }
}
