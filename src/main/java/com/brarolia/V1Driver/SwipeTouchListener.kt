/*
 * Turns touch events on a view into tap, double-tap, long-press and four-way swipe callbacks that
 * a subclass implements. onTouch passes each event to a GestureDetector, whose inner listener
 * picks the gesture. Swipes are judged at fling time from the start and end events against fixed
 * distance and velocity limits.
 */
package com.brarolia.V1Driver

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

abstract class SwipeTouchListener(c: Context, v: View) : View.OnTouchListener {
    private val gestureDetector: GestureDetector
    private val context: Context
    private val view: View

    init {
        gestureDetector = GestureDetector(c, GestureListener())
        context = c
        view = v
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(motionEvent)
    }

    private inner class GestureListener: GestureDetector.SimpleOnGestureListener(), GestureDetector.OnDoubleTapListener {

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onClick(e)
            return super.onSingleTapConfirmed(e)
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            onDoubleClick()
            return super.onDoubleTap(e)
        }

        override fun onLongPress(e: MotionEvent) {
            onLongClick()
            super.onLongPress(e)
        }

        /**
         * Claiming the down event lets the detector see the rest of the gesture; without it no
         * tap, fling or long press would arrive.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            try {
                val distanceY = e2.y - e1!!.y
                val distanceX = e2.x - e1.x
                // The larger axis decides, so one fling fires at most one callback: dx 150 and dy
                // -40 at 300 px/s call onSwipeRight, while dx -80 fires nothing.
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    if (Math.abs(distanceX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (distanceX > 0)
                            onSwipeRight()
                        else
                            onSwipeLeft()
                    }
                } else if (Math.abs(distanceY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (distanceY > 0)
                        onSwipeDown()
                    else
                        onSwipeUp()
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return false
        }
    }

    abstract fun onClick(e: MotionEvent)
    abstract fun onDoubleClick()
    abstract fun onLongClick()
    abstract fun onSwipeRight()
    abstract fun onSwipeLeft()
    abstract fun onSwipeUp()
    abstract fun onSwipeDown()
    companion object {
        // These are pixels and pixels per second, and a swipe must exceed both on its main axis.
        private const val SWIPE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
    }
}
