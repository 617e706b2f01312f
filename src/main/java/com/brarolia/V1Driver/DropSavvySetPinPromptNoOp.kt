/*
 * Shared dialog button listener that leaves all state untouched when clicked.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

// Noop button
internal object DropSavvySetPinPromptNoOp : DialogInterface.OnClickListener {
    /**
     * Any button index is ignored.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // do nothing
    }
}
