/*
 * Dialog button handler that sets checkV1Version to false in the shared Settings, ignoring the
 * nullable dialog and the button index.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object CheckV1VersionOffListener : DialogInterface.OnClickListener {
    /**
     * Disable checkV1Version
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Settings.sharedInstance.checkV1Version = false
    }
}
