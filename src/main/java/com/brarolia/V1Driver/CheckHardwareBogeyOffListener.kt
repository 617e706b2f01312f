/*
 * Dialog button handler that sets checkV1SettingsBogeyOn to false in the shared Settings, whatever
 * button index it receives.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object CheckHardwareBogeyOffListener : DialogInterface.OnClickListener {
    /**
     * Disable checkV1SettingsBogeyOn
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        Settings.sharedInstance.checkV1SettingsBogeyOn = false
    }
}
