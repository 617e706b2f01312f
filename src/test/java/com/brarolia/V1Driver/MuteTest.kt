/*
 * Mute-button tests for the live alert path. MuteBench adds gestures timed on the main looper,
 * location updates through the shadow LocationManager, the detector's mute commands read back from
 * the debug log, and the place records. Each test sets prefs and goes online, then feeds alert
 * tables and gestures. It checks the button's label, the shared V1DriverApp mute and lock lists,
 * and the running list of "On"/"Off" commands, which grows across a test and is compared whole
 * each time. Every class runs in its own Robolectric environment with the app's package
 * instrumented.
 */
package com.brarolia.V1Driver

import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import com.brarolia.V1Driver.ESPLibrary.ValentineClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.concurrent.TimeUnit

/** Gestures, GPS fixes and the detector's mute commands for the mute tests. */
abstract class MuteBench : LiveAlertsBench() {
    /** Touches the view along the points, spread over the duration: down at the first, up at the last. */
    fun View.touch(vararg points: Pair<Float, Float>, duration: Long = 30L * (points.size - 1)) {
        // Every event shares one down time, as a single gesture's events do.
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            touchEvent(action, x, y, down)
            // The duration is split evenly between points: three points by default give 60 ms, 30
            // ms per step.
            if (i < points.lastIndex) ShadowLooper.idleMainLooper(duration / (points.size - 1), TimeUnit.MILLISECONDS)
        }
        // A last 30 ms idle lets the handler for the release run.
        ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS)
    }

    /** Tap, double tap and swipe as GestureDetector tells them apart (a tap counts after 300 ms). */
    fun View.tap() {
        // Down and up at one spot 30 ms apart, then 400 ms passes the 300 ms wait, so a single tap
        // is confirmed.
        touch(10f to 10f, 10f to 10f)
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
    }

    fun View.doubleTap() {
        touch(10f to 10f, 10f to 10f)
        // The second tap's down comes 120 ms after the first down, inside the double-tap window.
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS)
        tap()
    }

    /**
     * Three points over 60 ms: dx 300 sweeps right from x 200 to 500, and a negative dx sweeps
     * left.
     */
    fun View.swipe(dx: Float) = touch(200f to 10f, 200f + dx / 2 to 10f, 200f + dx to 10f)

    /** Where on the slider a touch sets that speed. */
    fun UISpeedSlider.xAt(speed: Float) = paddingLeft + (width - paddingLeft - paddingRight) * speed * 100f / max

    /** The mute commands the app sent to the connected detector (its trace with debug bit 2). */
    fun muteCommands() = ShadowLog.getLogsForTag("V1DriverApp").map { it.msg }.filter { "V1 Mute O" in it }.map { it.trim().substringAfterLast("V1 Mute ") }

    /** A GPS fix here, moving at that speed (m/s). */
    fun fix(speed: Float = 0f) {
        val lm = app.getSystemService(LocationManager::class.java)
        // Every update is at 45, −75 with accuracy 5 m and the current time, so records made
        // afterwards have that place.
        shadowOf(lm).simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.0; longitude = -75.0; accuracy = 5f; this.speed = speed; time = System.currentTimeMillis() })
        // Settles in steps of the client's reply delay, so the detector's replies to the update
        // are handled.
        settle(stepMillis = ValentineClient.REPLY_DELAY_MS)
    }

    /** The records of the places database: frequency, state, place. */
    fun records() = AppDatabase.appDatabase.locationDao().getAll().map { Triple(it.frequency, Location.HitType.values()[it.state], it.latitude to it.longitude) }
}

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.brarolia.V1Driver"])
class MuteTest : MuteBench() {
    @Test
    fun muteButtonGesturesMuteSnoozeAndLockOut() {
        prefs("debugMask" to 2, "tipsOn" to false, "snoozemuteTime" to 60.0, "minMetersGPS" to 50.0, "maxTimeGPS" to 10)
        val activity = online()
        val button = activity.findViewById<UIChartButton>(R.id.muteButton)
        fix()
        seconds(2)
        val k = alert(band.k, 24150, 200.0, 40.0, direction.front)
        // Sets the place the button records from and starts the detector's K alert.
        table(k)
        button.tap()
        assertEquals("Muted User:K", button.muteActive)
        assertEquals(listOf("On"), muteCommands())
        seconds(2, soft = true) // the detector shows itself muted
        table(k, alert(band.ka, 34700, 40.0, 250.0, direction.rear))
        // After the detector reports itself muted, a table with an alert that is not muted brings
        // an "Off".
        assertEquals(listOf("On", "Off"), muteCommands()) // an alert not muted unmutes the detector
        button.tap()
        assertEquals("Muted User:K Ka", button.muteActive)
        assertEquals(listOf("On", "Off", "On"), muteCommands())

        seconds(3) // alerts gone: mutes end with them
        // With no alerts for three seconds the mute list empties and the label clears.
        assertEquals(listOf<Alert>(), V1DriverApp.muteBand)
        assertNull(button.muteActive)

        table(k)
        button.doubleTap()
        // A double tap snoozes instead of muting.
        assertEquals("Snooze K 1.0", button.muteActive)
        button.tap() // tap when snoozed cancels
        assertNull(button.muteActive)
        assertEquals(listOf<Alert>(), V1DriverApp.muteBand)

        fix()
        button.swipe(300f)
        // A right swipe stores the alert at the current place as new.
        assertEquals(listOf(Triple(24150, Location.HitType.new, 45.0 to -75.0)), records())
        table(k) // the button shows the lock from the next refresh on
        assertEquals("Locked K", button.muteActive)
        // The same record then changes to userLockPend.
        assertEquals(listOf(Triple(24150, Location.HitType.userLockPend, 45.0 to -75.0)), records())
        button.swipe(-300f)
        // A left swipe turns locking off and empties the lock list.
        assertFalse(V1DriverApp.lockEnabled)
        assertEquals(listOf<Alert>(), V1DriverApp.lockBand)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.brarolia.V1Driver"])
class MuteFrequencyWindowTest : MuteBench() {
    @Test
    fun muteCommandsAreRateLimitedAndMutesHoldWithinTheWindow() {
        prefs("debugMask" to 2, "tipsOn" to false)
        val button = online().findViewById<UIChartButton>(R.id.muteButton)
        val ka = alert(band.ka, 34700, 40.0, 250.0, direction.rear)
        fun k(mhz: Int) = alert(band.k, mhz, 200.0, 40.0, direction.front)
        seconds(2)
        table(k(24150))
        button.tap()
        table(k(24150), ka)
        // The second tap adds Ka to the mute list locally, but no second "On" goes out within two
        // seconds of the first.
        button.tap() // within two seconds of the last mute command: muted here, not on the detector
        assertEquals(listOf(24150, 34700), V1DriverApp.muteBand.map { it.frequency })
        assertEquals(listOf("On"), muteCommands())
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        button.tap()
        // Once two seconds have passed, the next tap sends a command again.
        assertEquals(listOf("On", "On"), muteCommands())

        seconds(1, soft = true) // the detector shows itself muted
        table(k(24158), ka) // minHertzAutoMute 0.02 (a Float): 9 MHz either side
        assertEquals(listOf("On", "On"), muteCommands())
        // 24165 is 15 MHz from the muted 24150, outside the window, so it counts as a new alert
        // and the detector is unmuted.
        table(k(24165), ka)
        assertEquals(listOf("On", "On", "Off"), muteCommands())
        table(k(24165), ka)
        // The K mute is dropped once its frequency is out of the window; the Ka mute stays.
        assertEquals(listOf(34700), V1DriverApp.muteBand.map { it.frequency })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.brarolia.V1Driver"])
class MuteSnoozeExpiryTest : MuteBench() {
    @Test
    fun snoozeLastsWhileTheAlertHitsThenExpires() {
        // Spoken all-clear needs both voice prefs; snoozemuteTime sets the snooze length in
        // seconds.
        prefs("debugMask" to 2, "tipsOn" to false, "snoozemuteTime" to 60.0, "voiceOn" to true, "voiceSpeakAllClear" to true)
        val activity = online()
        val button = activity.findViewById<UIChartButton>(R.id.muteButton)
        val k = alert(band.k, 24150, 200.0, 40.0, direction.front)
        seconds(2)
        table(k)
        button.doubleTap()
        assertEquals(listOf("On"), muteCommands())
        // Seventy seconds of hits, more than the 60 s snooze, leave it at full, so the snooze time
        // counts only from the last hit.
        repeat(70) { seconds(1, soft = true); table(k) }
        assertEquals("Snooze K 1.0", button.muteActive)
        seconds(30, soft = true)
        // Thirty seconds without hits halve the figure.
        assertEquals("Snooze K 0.5", button.muteActive)
        assertEquals(listOf(Location.HitType.userSnooze), V1DriverApp.muteBand.map { it.muteReason })
        seconds(33, soft = true)
        assertEquals(listOf<Alert>(), V1DriverApp.muteBand)
        // The end of the snooze is announced through text-to-speech.
        assertEquals("Snooze Cleared", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.brarolia.V1Driver"])
class MuteSavvySpeedTest : MuteBench() {
    @Test
    fun savvyMutesBelowTheSliderSpeed() {
        // roundSpeedAlert rounds the released slider to steps of 10.
        prefs("debugMask" to 2, "tipsOn" to false, "kBandSavvyOn" to true, "roundSpeedAlert" to 10.0, "minMetersGPS" to 50.0, "maxTimeGPS" to 10)
        val activity = online()
        val slider = activity.findViewById<UISpeedSlider>(R.id.savvyOverideSlider)
        val savvyButton = activity.findViewById<Button>(R.id.savvyOverrideButton)
        val k = alert(band.k, 24150, 200.0, 40.0, direction.front)
        slider.touch(slider.xAt(42f) to 5f, slider.xAt(42f) to 5f) // released, it rounds to 10 km/h steps; the button shows mph
        // The touch at 42 lands on 40 once released; 40 km/h × 0.621371 ≈ 24.9, shown as 25 mph.
        assertEquals(40f, V1DriverApp.savvyOverideSliderPosition)
        assertEquals("savvy User Set to 25", savvyButton.text)
        fix(10.9f) // 39.2 km/h
        seconds(2)
        table(k)
        // Below the slider speed, savvy mutes the K alert, and the status label keeps the normal
        // text colour.
        assertEquals(listOf("On"), muteCommands())
        assertEquals(V1DriverApp.textColor, V1DriverApp.hitStatusLabelTextColor)
        seconds(1, soft = true)
        fix(11f) // 39.6 km/h, rounded up to the slider
        table(k)
        assertEquals(listOf("On", "Off"), muteCommands())
        // At or above the slider speed the mute is lifted, and the label switches to the alert
        // colour.
        assertEquals(V1DriverApp.alertColor, V1DriverApp.hitStatusLabelTextColor)

        // The button toggles between 0 (savvy off) and the user's 40.
        savvyButton.tap() // back to the default speed (0: savvy off)
        assertEquals(0f, V1DriverApp.savvyOverideSliderPosition)
        savvyButton.tap()
        assertEquals(40f, V1DriverApp.savvyOverideSliderPosition)
        // Three points 300 ms apart hold one spot for 600 ms, a long press; the "*" prefix marks
        // GPS learning on.
        savvyButton.touch(10f to 10f, 10f to 10f, 10f to 10f, duration = 600) // long press toggles GPS learning
        assertEquals("*savvy User Set to 25", savvyButton.text)
    }
}
