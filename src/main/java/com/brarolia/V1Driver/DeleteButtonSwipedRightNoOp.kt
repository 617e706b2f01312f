/*
 * Singleton dialog button listener whose clicks have no effect.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

// Noop button
internal object DeleteButtonSwipedRightNoOp : DialogInterface.OnClickListener {
    /**
     * Accepts a null dialog.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // no-op
    }
}
