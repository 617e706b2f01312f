/*
 * Dialog button handler that removes the given location through its Delete call when clicked.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

class DeletePinListener(private val location : Location) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        location.Delete(true,"delete Pin")
    }

}
