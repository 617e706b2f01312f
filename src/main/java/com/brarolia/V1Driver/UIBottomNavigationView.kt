/*
 * A BottomNavigationView that adds one read-only property giving its menu view. The three
 * constructors only pass through to the base class, and the property is not cached: each read
 * casts the current first child again.
 */
package com.brarolia.V1Driver

import android.content.Context
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.util.AttributeSet

class UIBottomNavigationView : BottomNavigationView
{
    constructor (context: Context) : super(context)
    constructor (context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor (context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)

    // The menu view is the first child BottomNavigationView adds; null if that ever changes.
    val bottomMenuView: BottomNavigationMenuView?
        get() = getChildAt(0) as? BottomNavigationMenuView
}
