/*
 * Dialog button handler that records a declined EULA by setting V1DriverApp.eulaAok to false.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

internal object StartupEulaDeclineListener : DialogInterface.OnClickListener {
    /**
     * Mark the EULA as declined
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        V1DriverApp.eulaAok = false
    }
}
