/*
 * Stateless dialog button listener that ignores every click.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object DropPOIPinPromptNoOp : DialogInterface.OnClickListener {
    /**
     * Both arguments go unused.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // do nothing
    }
}
