package com.brarolia.V1Driver

import android.content.DialogInterface

/**
 * Does nothing, because an AlertDialog button click dismisses the dialog by itself.
 */
val alertOk = DialogInterface.OnClickListener { dialog, id ->

    // user clicked OK
}
