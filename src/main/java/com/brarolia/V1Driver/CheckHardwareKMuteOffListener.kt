/*
 * Dialog button handler that sets checkV1SettingsKMuteOn to false in the shared Settings, whatever
 * button index it receives.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object CheckHardwareKMuteOffListener : DialogInterface.OnClickListener {
    /**
     * Disable checkV1SettingsKMuteOn
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        Settings.sharedInstance.checkV1SettingsKMuteOn = false
    }
}
