/*
 * Dialog button handler that sets checkV1SettingsLegacyOn to false in the shared Settings,
 * whatever dialog or button index it receives.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object CheckHardwareLegacyOffListener : DialogInterface.OnClickListener {
    /**
     * Disable checkV1SettingsLegacyOn
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        Settings.sharedInstance.checkV1SettingsLegacyOn = false
    }
}
