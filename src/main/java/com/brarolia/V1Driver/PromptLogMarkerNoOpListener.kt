/*
 * Dialog button handler that does nothing, so no log mark is written.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object PromptLogMarkerNoOpListener : DialogInterface.OnClickListener {
    /**
     * No-Op
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
    }

}
