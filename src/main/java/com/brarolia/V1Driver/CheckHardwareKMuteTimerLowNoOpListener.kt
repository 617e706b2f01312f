/*
 * Dialog button handler that does nothing, leaving checkV1SettingsKMuteTimerLow as it was.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object CheckHardwareKMuteTimerLowNoOpListener : DialogInterface.OnClickListener {
    /**
     * No-Op
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
