/*
 * Dialog button handler that does nothing, leaving every Settings value as it was.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object CheckHardwareKMuteRepeatNoOpListener : DialogInterface.OnClickListener {
    /**
     * No-Op
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
