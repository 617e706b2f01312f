/*
 * Dialog button handler that does nothing, so checkV1VersionLE keeps its current value.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object CheckV1HardwareLENoOpListener : DialogInterface.OnClickListener {
    /**
     * No-Op
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
