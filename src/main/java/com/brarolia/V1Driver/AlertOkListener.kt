/*
 * Shared click listener with an empty body, so a dialog button simply dismisses the dialog.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

object AlertOkListener : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
