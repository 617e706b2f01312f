/*
 * Singleton listener for a dialog button; clicking it changes nothing.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

// Noop button
internal object EditPOIPinPromptNoOp : DialogInterface.OnClickListener {
    /**
     * Ignores both arguments.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // no-op
    }
}
