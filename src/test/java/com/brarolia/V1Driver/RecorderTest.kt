/*
 * Recorder tests driven through the main screen. RecorderBench supplies taps and flings, clicks on
 * the recorder grid, and reads of the latest dialog and of a saved recording. savedEvents reads
 * the Java-serialized RecorderEvent stream up to an event whose time is 0.0, the "Eof" marker. The
 * tests record a drive and save, load and replay it; launch the bundled demo from Settings; and
 * load missing or cut-off files. Several steps must go offline first with bluetoothOff, since
 * loading, playing and the demo are checked with Bluetooth off.
 */
package com.brarolia.V1Driver

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** The recorder tests (and MakeDemoRecording): a user's fingers on the main screen. */
abstract class RecorderBench : RecordsBench() {
    /** A quick tap; the app's gesture listener confirms it once the double-tap time has passed. */
    fun tap(view: View, x: Float = view.width / 2f) {
        val t = SystemClock.uptimeMillis()
        view.touchEvent(MotionEvent.ACTION_DOWN, x, 10f, t, t)
        // Down and up 50 ms apart at y 10; settle(400) runs past the double-tap wait so the tap is
        // confirmed.
        view.touchEvent(MotionEvent.ACTION_UP, x, 10f, t, t + 50)
        settle(400)
    }

    /** A fling upwards, which shows the recorder controls when made on the mute button. */
    fun swipeUp(view: View) {
        val t = SystemClock.uptimeMillis()
        val x = view.width / 2f
        view.touchEvent(MotionEvent.ACTION_DOWN, x, 400f, t, t)
        view.touchEvent(MotionEvent.ACTION_MOVE, x, 250f, t, t + 20)
        // 300 px upward in 40 ms is fast enough to count as a fling.
        view.touchEvent(MotionEvent.ACTION_UP, x, 100f, t, t + 40)
        settle()
    }

    /** Taps the Bluetooth button while online and waits until the app has shut the link and the GPS down. */
    fun bluetoothOff(main: MainNavigationActivity) {
        tap(main.findViewById(R.id.bluetoothButton))
        // Polls in 250 ms settles until the user is off and high-accuracy location is stopped.
        waitFor("Bluetooth off") { settle(250); app.isUserOff && !V1DriverApp.locationManagerHighAccuracy }
    }

    /** Clicks one of the recorder buttons (Play, Record, Save, Load) by its place in the grid. */
    fun click(activity: MainNavigationActivity, name: String): Button {
        val grid = activity.findViewById<GridLayout>(R.id.recorderGrid)
        // The grid's children are taken as Play, Record, Save, Load in that order. Any other name
        // gives index −1 and no child, so the cast throws.
        val button = grid.getChildAt(listOf("Play", "Record", "Save", "Load").indexOf(name)) as Button
        button.performClick()
        settle()
        return button
    }

    fun latestDialog(): Pair<String, String> {
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        return dialog.title.toString() to dialog.message.toString()
    }

    /** The saved recording, event by event, as RecorderEvents. */
    fun savedEvents(name: String = V1DriverApp.recordingFile): List<RecorderEvent> {
        val events = mutableListOf<RecorderEvent>()
        ObjectInputStream(app.openFileInput(name)).use { input ->
            do { events.add(input.readObject() as RecorderEvent) } while (events.last()._time != 0.0)
        }
        return events
    }
}

@RunWith(RobolectricTestRunner::class)
class RecorderTest : RecorderBench() {
    @Before
    fun setUp() {
        freshProcess()
        // A five-second replay window makes the app record from the moment it connects.
        prefs("dvrWindow" to 5.0, "kaBandGPSOn" to true, "kBandGPSOn" to true, "minMetersHit" to 100.0,
            "minMetersGPS" to 10.0, "maxTimeGPS" to 10, "minHertzHit1" to 0.02, "metric" to "1")
    }

    /** Job 6: record a short drive, save it, load it back and play it through the live alert path. */
    @Test
    fun recordSaveLoadAndPlayADrive() {
        prefs("soundOn" to true)
        // Robolectric plays only media it is told about: the alert sound clip, 3 minutes long
        alertClipLasts(180_000)
        val main = goOnline()
        swipeUp(main.findViewById(R.id.muteButton))
        assertEquals(View.VISIBLE, main.findViewById<GridLayout>(R.id.recorderGrid).visibility)

        // with an instant replay window the app starts recording as it connects
        assertEquals("Stop", main.findViewById<Button>(R.id.recordButton).text.toString())
        // Recording is already on, so the first click stops it and the second starts a fresh one.
        assertEquals("Record", click(main, "Record").text.toString())
        assertEquals("Stop", click(main, "Record").text.toString())
        drive(lat, lon)
        passTime(); drive(lat + 0.0003, lon)
        alerts(alertData(24150, K or FRONT))
        passTime(2.0); drive(lat + 0.0006, lon)
        alerts(alertData(34700, KA or REAR), alertData(10525, X or SIDE, 120, 0))
        assertEquals("Record", click(main, "Record").text.toString())

        click(main, "Save")
        assertEquals("Save Succeeded!!", latestDialog().first)
        val saved = savedEvents()
        assertEquals("Eof", (saved.last()._object as RecorderEvent.StringSerialiable)._string)
        val types = saved.dropLast(1).map { it._eventType }.toSet()
        // Every event type except stringEvent appears in the drive, and the only string event is
        // the closing "Eof".
        assertEquals(RecorderEvent.EventType.values().toSet() - RecorderEvent.EventType.stringEvent, types)
        val recorded = saved.filter { it._eventType == RecorderEvent.EventType.alertEvent }.map { (it._object as Alert).frequency }
        // Alerts are stored in the order they came, each as its own event.
        assertEquals(listOf(24150, 34700, 10525), recorded)

        // driving on after saving, then Bluetooth off: the saved drive comes back from the file and plays
        click(main, "Record")
        drive(lat + 0.001, lon); alerts(alertData(34790, KA or FRONT))
        // The in-memory recording grows past the saved one, so a later load must replace it from
        // the file.
        assertTrue(V1DriverApp.recorder.count() > saved.size)
        bluetoothOff(main)
        click(main, "Load")
        // The count leaves out the "Eof" marker.
        assertEquals("Load Success" to "${saved.size - 1} Events Loaded", latestDialog())
        val chart = main.findViewById<UIChartLabel>(R.id.muteStatusLabel)
        assertEquals(saved.size - 1, chart.eventData!!.size)
        // the chart is stroked with the label's text paint, which is left filled for the text's next draw
        chart.draw(Canvas(Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888)))
        assertEquals(Paint.Style.FILL, chart.paint.style)

        val play = click(main, "Play")
        assertEquals("Stop", play.text.toString())
        val muteButton = main.findViewById<UIChartButton>(R.id.muteButton)
        var cursor: Double? = null
        var sounded = false
        val shown = mutableListOf<Set<Pair<band, Int>>>()
        waitFor("the end of the recording") {
            // Keeps the last non-null cursor, since the cursor clears when playback ends.
            cursor = chart.cursor ?: cursor
            sounded = sounded || V1DriverApp.audioPlayer?.isPlaying == true
            // A set is added only when it differs from the last one, giving the sequence of alert
            // tables shown.
            muteButton.smoothedAlert?.map { it.band to it.frequency }?.toSet()?.let { if (it != shown.lastOrNull()) shown.add(it) }
            play.text.toString() == "Play"
        }
        assertNotNull("the progress cursor moved", cursor)
        assertTrue("the alert sound played", sounded)
        assertEquals(null, chart.cursor)
        assertEquals(V1DriverApp.RecorderMode.stop, V1DriverApp.recorderOn)
        // each recorded alert replays as a table of its own, and the newest table shows (no smoothing);
        // the alert recorded after saving is not in the file
        assertEquals(setOf(band.k to 24150), shown.first())
        assertEquals(setOf(band.x to 10525), shown.last())
        assertTrue(shown.toString(), shown.flatten().all { it.second in setOf(24150, 34700, 10525) })
    }

    /** Settings' DEMO entry, refused while connected, plays the bundled drive once Bluetooth is off. */
    @Test
    fun demoPlaysTheBundledDriveOnlyWhenBluetoothIsOff() {
        val main = goOnline()
        var request: android.content.Intent? = null
        fun openDemo(): SettingsActivity {
            main.findViewById<UIBottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_notifications
            // The notifications item starts Settings for a result; the intent is kept so the
            // result can be handed back to main.
            request = shadowOf(main).nextStartedActivityForResult.intent
            val settings = org.robolectric.Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get()
            val headers = settings.listView
            // The DEMO header is found by its title, not its position.
            val demo = (0 until headers.adapter.count).first {
                (headers.adapter.getItem(it) as android.preference.PreferenceActivity.Header).title.startsWith("DEMO")
            }
            headers.performItemClick(null, demo, 0)
            settle()
            return settings
        }

        var settings = openDemo()
        assertEquals("Launch Demo", latestDialog().first)
        // While connected, the demo is refused with a dialog and Settings stays open.
        assertTrue(!settings.isFinishing)

        bluetoothOff(main)
        settings = openDemo()
        assertTrue(settings.isFinishing)
        val result = shadowOf(settings)
        // Settings finishes with a result, and main receives it by hand to start playback.
        shadowOf(main).receiveResult(request, result.resultCode, result.resultIntent)
        settle()
        assertEquals(V1DriverApp.RecorderMode.play, V1DriverApp.recorderOn)
        val muteButton = main.findViewById<UIChartButton>(R.id.muteButton)
        waitFor("the demo's first alert on the mute button") { muteButton.smoothedAlert?.isNotEmpty() == true }
        // The demo file is loaded whole, minus its "Eof" marker.
        assertEquals(savedEvents(V1DriverApp.recordingDemoFile).size - 1, V1DriverApp.recorder.count())

        // a tap near the end of the progress chart skips there, and the demo stops by itself
        val chart = main.findViewById<UIChartLabel>(R.id.muteStatusLabel)
        assertTrue(chart.width > 0)
        // A tap at 97% of the chart's width skips playback near the end.
        tap(chart, chart.width * 0.97f)
        val start = V1DriverApp.timeNow()
        waitFor("the end of the demo", 20) { main.findViewById<Button>(R.id.playButton).text.toString() == "Play" }
        // Skipping ends the demo in under 7 seconds of app time.
        assertTrue("skipped to the end", V1DriverApp.timeNow() - start < 7)
        assertEquals(V1DriverApp.RecorderMode.stop, V1DriverApp.recorderOn)
    }

    /** A missing or cut-off recording fails to load with a message; nothing to record or save is refused. */
    @Test
    fun missingOrTruncatedRecordingFailsToLoad() {
        val main = startMain()
        pressDialogButton(); settle()   // EULA: Accept
        // Without location permission the app stays offline, so there is nothing to record or
        // save.
        pressDialogButton(); settle()   // notice: LE dongle (no location permission: stays off)
        swipeUp(main.findViewById(R.id.muteButton))

        click(main, "Record")
        assertEquals("Nothing to record", latestDialog().first)
        click(main, "Save")
        assertEquals("Nothing to save", latestDialog().first)

        click(main, "Load")
        // With no file yet, loading fails with nothing loaded.
        assertEquals("Load Failed" to "0 Events Loaded", latestDialog())

        // a recording cut off before its "Eof" marker
        app.openFileOutput(V1DriverApp.recordingFile, 0).use { file ->
            val out = ObjectOutputStream(file)
            val fix = android.location.Location("gps").apply { latitude = lat; longitude = lon }
            // Each event's time is non-zero, so none can act as the end marker that savedEvents
            // stops on.
            repeat(3) { out.writeObject(RecorderEvent(V1DriverApp.timeNow() + it, RecorderEvent.EventType.locationEvent, RecorderEvent.LocationSerializable(fix))) }
            out.flush()
        }
        click(main, "Load")
        assertEquals("Load Failed" to "0 Events Loaded", latestDialog())
        // A failed load leaves the recording empty, and Play does not start.
        assertEquals(0, V1DriverApp.recorder.count())
        assertEquals("Play", click(main, "Play").text.toString())
        assertEquals(V1DriverApp.RecorderMode.stop, V1DriverApp.recorderOn)
    }
}
