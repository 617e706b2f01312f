/*
 * Shared, stateless dialog click handler whose onClick body is empty.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
