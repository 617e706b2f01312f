/*
 * Dialog OK handler that writes a log-mark line through Settings.vprint, taking the message from
 * the given EditText.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface
import android.widget.EditText

internal class PromptLogMarkerOkListener(private val txtUrl: EditText) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // When nothing was typed, the field's hint text is logged as the default mark instead.
        if (txtUrl.text.isEmpty()) {
            // Use default
            val msg: String = txtUrl.hint.toString()
            Settings.vprint("Log Mark:", msg)
        } else {
            val msg = txtUrl.text.toString()
            Settings.vprint("Log Mark:", msg)
        }
    }

}
