/*
 * Stateless singleton dialog button listener; a click does nothing.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

// Noop button
internal object EditSavvySetPinPromptNoOp : DialogInterface.OnClickListener {
    /**
     * Null dialog accepted.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // no-op
    }
}
