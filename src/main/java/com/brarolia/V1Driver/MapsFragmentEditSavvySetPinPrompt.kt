package com.brarolia.V1Driver

import android.content.DialogInterface
import android.widget.EditText

// Update the savvy set dialog button
internal class MapsFragmentEditSavvySetPinPrompt(
    private val txtUrl: EditText,
    private val location: Location
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Since the text has changed and we have a new savvy speed convert to a floatValue
        if (txtUrl.text.toString().toDoubleOrNull() != null) {
            // Update the database it was read from the database and we
            // assume it has changed and it is the minimum acceptable
            // change, yes it possible to write the same value but that
            // is almost a no-op unless the string was textually
            // different
            location.savvySetSpeed =
                txtUrl.text.toString().toDouble().div(Settings.sharedInstance.speedConversionToMetric)
                    .toFloat()
            // The save only happens when a new speed was set.
            location.UpdateImmediate(true, "Edit Savvy")
        }
    }
}
