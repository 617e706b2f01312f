/*
 * Adapts the wheel's two-method listener to a single-method Listener that is also given this
 * ThingPicker. It also lets callers get or set the selection by item text.
 */
package com.brarolia.V1Driver.Pickers

import android.content.Context
import android.util.AttributeSet
import com.brarolia.V1Driver.Pickers.widget.WheelPicker
import com.brarolia.V1Driver.Pickers.widget.WheelThingPicker

/**
 * A wheel of text items for layouts. Its position properties come from WheelPicker:
 * selectedItemPosition (last settled or set) and currentItemPosition (at the centre line now).
 */
class ThingPicker : WheelThingPicker
{
    constructor (context: Context) : super(context)
    constructor (context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    // Called with the item and its position each time the wheel settles after a touch.
    fun interface Listener {
        fun onItemSelected(picker: ThingPicker, item: Any?, position: Int)
    }

    fun setListener(listener: Listener) {
        setOnItemSelectedListener(object : WheelPicker.OnItemSelectedListener {
            override fun onItemSelected(picker: WheelPicker, data: Any?, position: Int) {
                listener.onItemSelected(this@ThingPicker, data, position)
            }
            // Positions passed while scrolling are not forwarded.
            override fun onCurrentItemOfScroll(picker: WheelPicker, position: Int) {}
        })
    }

    fun setItemsWithColor(items: ArrayList<String>, colors: ArrayList<Int>) {
        setItems(items, colors)
    }

    // Selects by text; text that is not among the items leaves the selection as it is.
    var selectedItem: String?
        get() = items.getOrNull(selectedItemPosition)
        set(value) {
            // indexOf picks the first match, so with duplicate texts the earlier item is selected;
            // absent text or null gives -1.
            val position = items.indexOf(value)
            if (position >= 0)
                selectedItemPosition = position
        }
}
