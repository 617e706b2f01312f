/*
 * Dialog button handler that marks the given location as a white area and pushes that change
 * through UpdateImmediate.
 */
package com.brarolia.V1Driver

import android.content.DialogInterface

class ChangeWhiteListener(private val location : Location) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        location.state = Location.HitType.whiteArea.ordinal
        location.UpdateImmediate(true,"Change White")
    }
}
