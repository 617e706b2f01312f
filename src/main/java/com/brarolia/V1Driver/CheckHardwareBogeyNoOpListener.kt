/*
 * Dialog button handler that does nothing, so checkV1SettingsBogeyOn keeps its current value.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object CheckHardwareBogeyNoOpListener : DialogInterface.OnClickListener {
    /**
     * No-Op
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
