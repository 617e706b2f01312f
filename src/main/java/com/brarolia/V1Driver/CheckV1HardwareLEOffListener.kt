/*
 * Dialog button handler that sets checkV1VersionLE to false in the shared Settings, ignoring the
 * nullable dialog.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object CheckV1HardwareLEOffListener : DialogInterface.OnClickListener {
    /**
     * Disable checkV1VersionLE
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Settings.sharedInstance.checkV1VersionLE = false
    }
}
