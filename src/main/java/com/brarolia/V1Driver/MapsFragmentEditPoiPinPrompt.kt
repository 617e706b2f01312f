package com.brarolia.V1Driver

import android.content.DialogInterface
import android.widget.EditText

internal class MapsFragmentEditPoiPinPrompt(
    private val location: Location,
    private val txtUrl: EditText
) : DialogInterface.OnClickListener {

    /**
     * The text is stored as typed, so an empty field clears the message.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Update the message for the link
        location.message = txtUrl.text.toString()
        // Publish the update to the database and update the maps if needed
        location.UpdateImmediate(true, "Edit POI")
    }
}
