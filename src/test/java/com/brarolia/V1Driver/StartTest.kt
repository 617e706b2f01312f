/*
 * Robolectric tests of start-up and the main screen: each starts the main activity with startMain,
 * acts on it with dialog presses, taps, swipes or activity results, and checks the views, settings
 * and dialogs that follow. The main looper is paused, so after each action a test runs idle or
 * idleFor to let the posted work run before it asserts. Settings.sharedInstance and V1DriverApp
 * hold the shared state checked across the steps.
 */
package com.brarolia.V1Driver

import android.app.AlertDialog
import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Runs only the work already due on the paused main looper; delayed posts stay queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The non-null return type makes this throw if no dialog has been created yet.
     */
    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun titleOf(d: AlertDialog) = shadowOf(d).title.toString()

    /** A tap as the finger gives it: down, up, then the double-tap timeout passes. */
    private fun tap(v: View) {
        val t = SystemClock.uptimeMillis()
        v.touchEvent(MotionEvent.ACTION_DOWN, 5f, 5f, t, t)
        // Up comes 50 ms after down at the same point, far inside the long-press timeout, so it
        // counts as a tap.
        v.touchEvent(MotionEvent.ACTION_UP, 5f, 5f, t, t + 50)
        // 400 ms is past Android's default 300 ms double-tap timeout, so a pending single-tap
        // confirmation fires before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    @Test
    fun startShowsMainScreenAndEulaOnce() {
        assertSame(app, V1DriverApp.instance)
        val prefs = app.getSharedPreferences("com.brarolia.V1Driver.prefs", Context.MODE_PRIVATE)
        // These keys exist before any activity starts, so the defaults are written when the
        // application is created.
        assertTrue(prefs.contains("themeSetting") && prefs.contains("minSpeedAlert") && prefs.contains("checkV1SettingsOn"))

        val activity = startMain()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        for (id in intArrayOf(R.id.muteButton, R.id.speedStatusLabel, R.id.connectStatusLabel, R.id.disconnectStatusLabel,
                R.id.gpsStatusLabel, R.id.dataStatusLabel, R.id.hitStatusLabel, R.id.savvyOverideSlider,
                R.id.savvyOverrideButton, R.id.signalStrengthProgress, R.id.bluetoothButton, R.id.gpsLeftButton, R.id.navigation)) {
            assertTrue(activity.findViewById<View>(id).isShown)
        }
        assertEquals(LinearLayout.VERTICAL, activity.findViewById<LinearLayout>(R.id.main_layout).orientation)
        // night theme: black window, white text
        assertEquals(0xFF000000.toInt(), (activity.window.decorView.background as ColorDrawable).color)
        assertEquals(0xFFFFFFFF.toInt(), activity.findViewById<TextView>(R.id.disconnectStatusLabel).currentTextColor)
        // no accuracy known yet
        assertTrue(activity.findViewById<TextView>(R.id.gpsStatusLabel).text.startsWith("GPS Accuracy \u221e "))

        val eula = latestDialog()
        assertTrue(eula.isShowing)
        assertEquals("EULA", titleOf(eula))
        val before = System.currentTimeMillis()
        pressDialogButton()
        // This pattern is the layout of Date.toString(); Locale.US keeps day and month names in
        // English.
        val accepted = SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(Settings.sharedInstance.acceptanceDate)
        // The format drops milliseconds, so an acceptance at 12.900 s parses as 12.000 s, up to a
        // second before "before"; hence the 1000 ms slack.
        assertTrue(accepted.time in before - 1000..System.currentTimeMillis())
        // the chain goes on to the notice
        assertEquals("Notice", titleOf(latestDialog()))

        // A second start leaves the Notice as the latest dialog, so the accepted EULA is not
        // offered again.
        startMain()
        assertEquals("Notice", titleOf(latestDialog()))
    }

    /** Deny only leaves the EULA unaccepted: the app stays, and connecting waits for acceptance. */
    @Test
    fun declineKeepsConnectingWaiting() {
        val activity = startMain()
        // Presses the EULA's negative button, the deny choice.
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(V1DriverApp.eulaAok)
        assertFalse(activity.isFinishing)
        tap(activity.findViewById(R.id.bluetoothButton))
        assertEquals("", Settings.sharedInstance.acceptanceDate)
        assertTrue(activity.findViewById<TextView>(R.id.dataStatusLabel).text.contains("Eula wait"))
        assertEquals("v1-wait", activity.findViewById<TextView>(R.id.disconnectStatusLabel).text.toString())
    }

    @Test
    fun settingsResultCodes() {
        val activity = startMain()
        val nav = activity.findViewById<UIBottomNavigationView>(R.id.navigation)
        // Setting selectedItemId runs the item listener as a tap would; idle lets the fragment
        // transaction commit.
        nav.selectedItemId = R.id.navigation_dashboard
        idle()
        assertSame(activity.mapFragement, activity.activeFragment)
        nav.selectedItemId = R.id.navigation_notifications
        // Robolectric records the started activity instead of launching it, so its intent and
        // request code can be checked.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, started.intent.component!!.className)
        assertEquals(MainNavigationActivity.REQUEST_SETTINGS, started.requestCode)

        // a plain return goes home, removing the map
        shadowOf(activity).receiveResult(started.intent, MainNavigationActivity.RESULT_SETTINGS_OK, null)
        idle()
        assertNull(activity.activeFragment)
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.container))

        // other codes leave the app running
        for (code in intArrayOf(MainNavigationActivity.RESULT_SETTINGS_ERROR, MainNavigationActivity.RESULT_SETTINGS_CLOUD_BACKUP_OK, 0)) {
            shadowOf(activity).receiveResult(started.intent, code, null)
        }
        assertFalse(activity.isFinishing)

        // a reset restarts the app
        shadowOf(activity).receiveResult(started.intent, MainNavigationActivity.RESULT_SETTINGS_RESET, null)
        assertTrue(activity.isFinishing)
        assertEquals("V1Driver Restarting", ShadowToast.getTextOfLatestToast())
        assertFalse(Settings.sharedInstance.running)
    }

    @Test
    fun landscapeLaysOutSideBySide() {
        // The qualifier must be set before startMain so the activity inflates its landscape
        // resources.
        RuntimeEnvironment.setQualifiers("+land")
        val activity = startMain()
        assertEquals(LinearLayout.HORIZONTAL, activity.findViewById<LinearLayout>(R.id.main_layout).orientation)
        assertEquals(0, activity.findViewById<View>(R.id.main_grid).layoutParams.width)
    }

    /** A label's tip shows on its first tap only; swiping the mute button up and down shows and hides the recorder. */
    @Test
    fun tipsShowOnceAndSwipesMoveRecorder() {
        prefs("tipsOn" to true)
        val activity = startMain()
        // Each shown popup or dialog adds a root view, so a tip raises this count by one.
        fun windows() = WindowManagerGlobal.getInstance().viewRootNames.size
        val shown = windows()
        val label = activity.findViewById<View>(R.id.speedStatusLabel)
        label.performClick()
        idle()
        assertEquals(shown + 1, windows())
        label.performClick()
        idle()
        // Still one above the start: the second click adds no window.
        assertEquals(shown + 1, windows())

        val recorder = activity.findViewById<View>(R.id.recorderGrid)
        assertEquals(View.GONE, recorder.visibility)
        swipe(activity.findViewById(R.id.muteButton), -300f)
        assertEquals(View.VISIBLE, recorder.visibility)
        swipe(activity.findViewById(R.id.muteButton), 300f)
        assertEquals(View.GONE, recorder.visibility)
    }

    private fun swipe(v: View, dy: Float) {
        val t = SystemClock.uptimeMillis()
        for ((i, action) in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            // Points step by a third of dy, 30 ms apart; for dy = -300, y goes 400, 300, 200, 100
            // at t, t+30, t+60, t+90, an upward swipe.
            v.touchEvent(action, 50f, 400f + dy * i / 3, t, t + 30L * i)
        }
        idle()
    }
}
