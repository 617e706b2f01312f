/*
 * Runs the given block each time the view tree reports a global layout.
 */
package com.brarolia.V1Driver

import android.view.ViewTreeObserver

class WaitForLayoutListener (private val block: () -> Unit) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        block ()
    }
}
