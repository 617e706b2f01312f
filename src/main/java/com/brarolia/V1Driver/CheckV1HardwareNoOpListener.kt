/*
 * Dialog button handler that does nothing, so the Keep choice leaves checkV1Version set.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object CheckV1HardwareNoOpListener : DialogInterface.OnClickListener {
    /**
     * No-Op
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
