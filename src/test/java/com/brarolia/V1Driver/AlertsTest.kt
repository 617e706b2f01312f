/*
 * Robolectric tests of how detector alerts reach the user. LiveAlertsBench drives the app through
 * its own callbacks. online() brings up the main screen and a connected detector. seconds() and
 * table() then feed display frames, alert tables and timer ticks, moving Robolectric's clock.
 * AlertsTest checks one alert's display, speech, sound, notification and overlay, then checks
 * AlertCache's ageing, merging and placement directly. AlertsLaserTest checks that laser lights in
 * display frames become an alert.
 */
package com.brarolia.V1Driver

import android.Manifest
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.widget.FrameLayout
import android.widget.ImageView
import com.brarolia.V1Driver.ESPLibrary.ValentineClient
import com.brarolia.V1Driver.ESPLibrary.data.InfDisplayInfoData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit

/**
 * What the alert and mute tests share: they play the detector (display frames, alert tables), the
 * user and Android for the app. Classes using it run with
 * @Config(instrumentedPackages = ["com.brarolia.V1Driver"]): the app's timeNow() then reads
 * Robolectric's clock, which only these helpers move. A class goes online once: the app's
 * companion state lives on from one test of a class to the next.
 */
abstract class LiveAlertsBench {
    /** A display frame of a working detector: band and arrow lights, soft = muted. */
    fun frame(bandArrow: Int = 0, soft: Boolean = false) =
        displayFrame(bandArrow, soft, mode = InfDisplayInfoData.Mode(false, false, false, true, false))

    /**
     * Seconds pass with what the detector sends each second (a display frame, an empty alert table)
     * and a tick of the app's one-second timer, which online() stopped.
     */
    fun seconds(n: Int, soft: Boolean = false) = repeat(n) {
        // The clock moves a whole second before the frame, so the app's time checks see each
        // second pass; the final idle runs what the tick posted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        V1DriverApp.instance!!.displayCallback(frame(soft = soft))
        // An empty table each second means the app sees no alerts during these seconds.
        table()
        V1DriverApp.instance!!.timerAction()
        ShadowLooper.idleMainLooper()
    }

    /** The app's MediaPlayer, once it makes one. */
    var player: MediaPlayer? = null

    /**
     * Starts the app as a user with a paired detector does: permissions granted, EULA accepted, LE dongle
     * chosen; the detector then sends its first frames. The speech engine and the kband clip are
     * made available, and Android reports the foreground service as running.
     */
    fun online(): MainNavigationActivity {
        // Fine location and the three Bluetooth permissions are granted before the activity
        // exists, so the app has them from its first start.
        bluetoothOnAndPaired(setOf(pairedDevice("V1connection-LE1", "00:11:22:33:44:55")), Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADMIN)
        // The app is told its foreground service is running; without this, ActivityManager would
        // list no services.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, V1DForegroundService::class.java); foreground = true }))
        // A 140 s clip, so the 4 s slot positions checked later (24–28 s) fall inside it.
        alertClipLasts(140000)
        // Every MediaPlayer the app creates is kept in player, so it holds the latest one.
        ShadowMediaPlayer.setCreateListener { mp, _ -> player = mp }
        val activity = startMain()
        // Each pass checks the latest dialog's positive button text before pressing it, so the
        // dialogs must come in this order.
        for (button in listOf("Accept", "LE")) { // the EULA, then the dongle type
            assertEquals(button, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).text)
            pressDialogButton()
        }
        // Steps of REPLY_DELAY_MS give each delayed client reply its time before the other loopers
        // run.
        settle(stepMillis = ValentineClient.REPLY_DELAY_MS)
        V1DriverApp.instance!!.displayCallback(frame())
        V1DriverApp.instance!!.displayCallback(frame())
        // With the app's timer cancelled, seconds() is the only source of ticks, so tests decide
        // when timerAction runs.
        V1DriverApp.timer?.cancel()
        settle(stepMillis = ValentineClient.REPLY_DELAY_MS)
        assertTrue(V1DriverApp.instance!!.isConnected)
        // The speech engine's init callback is fired by hand with SUCCESS, so the app treats it as
        // ready; if no TextToSpeech was made yet, nothing happens.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        return activity
    }

    /**
     * Keep the argument order: Alert receives rear before front. The other fields are neutral: age
     * 0 and unknown hit types.
     */
    fun alert(b: band, mhz: Int, front: Double, rear: Double, dir: direction) =
        Alert(b, mhz, 0.0, rear, front, Location.HitType.unknown, dir.ordinal, 0.0, 0.0, 0.0, 0.0, 0.0, false, 1, Location.HitType.unknown, false, null)

    /** Delivers an alert table as the detector does (decoded from its bytes), then lets the UI handler run. */
    fun table(vararg alerts: Alert) {
        V1DriverApp.instance!!.didReceiveAlertTable(ArrayList(alerts.map { it.alertData() }))
        ShadowLooper.idleMainLooper()
    }

    /** (band, frequency text, signal bar, arrow direction) of each label the mute button shows. */
    fun MainNavigationActivity.muteButtonLabels() = findViewById<UIChartButton>(R.id.muteButton).labelDictionary.values
        .map { (label, a) -> listOf(label.text.trim(), label.secondaryLabel.text, label.signalStrengthProgress.segmentProgress, direction.values()[a.direction]) }
}

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.brarolia.V1Driver"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlertsTest : LiveAlertsBench() {
    /**
     * Alert notifications are told apart from others, such as the service's, by having a big
     * content view; null means no alert notification is showing.
     */
    private fun alertNotification(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .firstOrNull { it.bigContentView != null }

    @Test
    fun alertTablesShowSoundSpeakAndNotify() {
        // Sound, Ka voice with frequency and direction, K and Ka notifications and the overlay are
        // all on; tips are off so no tip bubble covers the screen.
        prefs("soundOn" to true, "voiceOn" to true, "voiceSpeakKaBand" to true, "voiceSpeakFrequency" to true,
            "voiceSpeakDirection" to true, "voiceFrequencyPrecision" to 1, "notifyOnAlertKOn" to true, "notifyOnAlertKaOn" to true, "bogey" to "1", "tipsOn" to false,
            "notifyViaOverlayOn" to true)
        // Overlay permission is granted, so notifyViaOverlayOn can open the overlay window checked
        // below.
        ShadowSettings.setCanDrawOverlays(true)
        // Day theme, which the notification layout follows (notification_day below).
        Settings.sharedInstance.themeSetting = 1 // day
        val activity = online()
        seconds(5) // alert notifications wait five seconds after start

        table(alert(band.ka, 34700, 40.0, 250.0, direction.rear))
        // Front 40 and rear 250: the rear reading wins, giving a full bar of 1.0 and the rear
        // arrow.
        assertEquals(listOf(listOf("Ka", "34.700", 1.0f, direction.rear)), activity.muteButtonLabels())
        assertEquals("   Ka 34.700", V1DriverApp.hitStatusLabelText)
        assertEquals(1.0f, V1DriverApp.signalStrengthProgressSegmentProgress)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The spoken text follows the voice prefs: band spelled out, then frequency at one decimal
        // (34700 MHz becomes "34.7" with precision 1), then direction.
        assertEquals("K A Band 34.7 Behind ", tts.lastSpokenText)
        val note = alertNotification()!!
        assertEquals("Ka 34.700   Behind (poorGPS)", note.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(R.layout.notification_day, note.bigContentView.layoutId)
        // Inflating the RemoteViews and checking each image's bitmap shows the pictures were
        // really drawn; the class runs in NATIVE graphics mode for that.
        val views = note.bigContentView.apply(app, FrameLayout(app))
        for (id in listOf(R.id.rampImage, R.id.textImage, R.id.signalStrengthImage, R.id.directionImage))
            assertNotNull((views.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap)

        // the overlay window goes with its service (as when the task is removed); a new service starts without it
        val windows = shadowOf(V1DForegroundService.mWindowManager!!) as ShadowWindowManagerImpl
        val overlay = V1DForegroundService.instance!!.mOverlayView!!
        assertTrue(overlay in windows.views)
        V1DForegroundService.instance!!.onDestroy()
        Robolectric.buildService(V1DForegroundService::class.java).create()
        // The overlay is checked by identity, so an overlay the new service made would not count
        // as the old one.
        assertTrue(overlay !in windows.views)
        assertEquals(V1DForegroundService.OverlayState.off, V1DForegroundService.mOverlayState)

        // no new alerts: the display clears once resetDisplay's two seconds have passed
        table()
        seconds(3)
        assertEquals(listOf<Any>(), activity.muteButtonLabels())
        assertEquals("Quiet", V1DriverApp.hitStatusLabelText)
        assertEquals(0f, V1DriverApp.signalStrengthProgressSegmentProgress)
        assertNull(alertNotification())

        // K is not a voice band: the kband clip plays from K's slot for strength 7 (4 s slots)
        tts.clearLastSpokenText()
        // Front 200 against rear 40: front wins, and strength 7 of 8 segments shows as 0.875.
        table(alert(band.k, 24150, 200.0, 40.0, direction.front))
        assertEquals(listOf(listOf("K", "24.150", 0.875f, direction.front)), activity.muteButtonLabels())
        assertTrue(player!!.isPlaying)
        // The window from 24000 to 28000 ms is the 4 s slot starting at 6 × 4000; the position may
        // have moved a little past the slot's start.
        assertTrue(player!!.currentPosition in 24000 until 28000)
        assertNull(tts.lastSpokenText)
    }

    /**
     * A K-band alert with the given normal strength and age; front and rear default to 0 and, as
     * in alert(), rear goes first.
     */
    private fun cached(mhz: Int, normal: Double, age: Double, front: Double = 0.0, rear: Double = 0.0) =
        Alert(band.k, mhz, normal, rear, front, Location.HitType.unknown, 0, age, 0.0, 0.0, 0.0, 0.0, false, 1, Location.HitType.unknown, false, null)

    @Test
    fun cacheAgesOutTablesOlderThanTheSmoothingWindow() {
        // A smoothing window of 2, against which the ages below are measured.
        prefs("smoothSignal" to 2)
        val now = V1DriverApp.timeNow()
        val cache = AlertCache()
        // Age now - 100 is far outside the window, yet it is the only table, so it is kept.
        cache.AddAlert(listOf(cached(24150, 8.0, now - 100)))
        assertEquals(1, cache.countSmoothAlert) // the newest table stays however old
        // A current table pushes out the stale one: one table is left and its 2.0 is reported
        // unchanged.
        cache.AddAlert(listOf(cached(24150, 2.0, now)))
        assertEquals(1, cache.countAlert)
        assertEquals(2.0, cache.GetSmoothedAlert()[0].normal, 1e-9)
        cache.AddAlert(listOf(cached(24150, 4.0, now - 1)))
        cache.AddAlert(listOf())
        assertEquals(2, cache.countAlert)
        val smoothed = cache.GetSmoothedAlert().single()
        // 3.0 is the mean of 4.0 and 2.0, the two tables inside the window.
        assertEquals(3.0, smoothed.normal, 1e-9)
        assertEquals(-2.0, smoothed.rising, 1e-9) // slope over (1, 4.0) newest, (2, 2.0) older
        // The sign is flipped for display: a slope of -2.0 shows as "+".
        assertEquals("+", smoothed.getRisingText())
    }

    @Test
    fun cacheMergesNearFrequenciesWithinAndAcrossTables() {
        // A window of 10, wide enough that every table here stays in it.
        prefs("smoothSignal" to 10)
        val now = V1DriverApp.timeNow()
        val cache = AlertCache()
        // minHertzHit 0.02 is stored as a Float: NearBand's half window comes to 9 MHz
        cache.AddAlert(listOf(cached(24108, 4.0, now - 1), cached(34700, 6.0, now - 1), cached(24100, 2.0, now - 1)))
        // 24108 and 24100 are 8 MHz apart, inside the 9 MHz half window, so they merge into 24104
        // with mean strength 3.0; 34700 stays alone.
        assertEquals(listOf(24104 to 3.0, 34700 to 6.0), cache.GetSmoothedAlert().map { it.frequency to it.normal })
        cache.AddAlert(listOf(cached(24112, 6.0, now)))
        // 24112 is 8 MHz from 24104, so the merge works across tables: strength (3.0 + 6.0) / 2 =
        // 4.5, with the newer alert's frequency.
        assertEquals(listOf(24112 to 4.5, 34700 to 6.0), cache.GetSmoothedAlert().map { it.frequency to it.normal })
        cache.AddAlert(listOf(cached(24130, 6.0, now)))
        // 24130 is 18 MHz from 24112, outside the window, so it stays separate and is listed
        // first.
        assertEquals(listOf(24130, 24112, 34700), cache.GetSmoothedAlert().map { it.frequency })
        // three alerts, all within the window of each other, collapse into one
        val run = AlertCache()
        run.AddAlert(listOf(cached(24100, 2.0, now), cached(24104, 4.0, now), cached(24108, 6.0, now)))
        // 24100 and 24108 are each 4 MHz from 24104, so all three become one alert at 24104 with
        // mean strength 4.0.
        assertEquals(listOf(24104 to 4.0), run.GetSmoothedAlert().map { it.frequency to it.normal })
    }

    @Test
    fun cacheRatioAndPlacementFollowFrontRearAndStrength() {
        val now = V1DriverApp.timeNow()
        val cache = AlertCache()
        // Front/rear pairs 200/72, 40/250 and 150/100, at strengths 8.0, 1.0 and 4.5.
        cache.AddAlert(listOf(cached(24150, 8.0, now, 200.0, 72.0), cached(24300, 1.0, now, 40.0, 250.0), cached(24450, 4.5, now, 150.0, 100.0)))
        val placed = cache.GetSmoothedAlert().map { listOf(it.ratio, it.coordinate_x, it.coordinate_y) }
        // The first two are the extremes: front much stronger gives ratio 1.0 at (0, 1), and rear
        // much stronger gives -1.0 at (1, -1). The mixed third lands between them, at x 0.5.
        val expected = listOf(listOf(1.0, 0.0, 1.0), listOf(-1.0, 1.0, -1.0), listOf(100.0 / 255.0, 0.5, 100.0 / 255.0))
        // The values are Doubles from divisions, so each is compared with a tolerance, element by
        // element.
        for (i in expected.indices) for (j in 0..2) assertEquals(expected[i][j], placed[i][j], 1e-9)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.brarolia.V1Driver"])
class AlertsLaserTest : LiveAlertsBench() {
    @Test
    fun laserOnTheDisplayBecomesALaserAlert() {
        prefs("bogey" to "1", "tipsOn" to false)
        val activity = online()
        V1DriverApp.instance!!.displayCallback(frame(0x08 or 0x20)) // X ahead: alert tables bring radar, not frames
        V1DriverApp.instance!!.displayCallback(frame(0x01)) // laser without an arrow
        ShadowLooper.idleMainLooper()
        // With no arrow lit, no laser alert appears and the mute button stays empty.
        assertEquals(listOf<Any>(), activity.muteButtonLabels())
        V1DriverApp.instance!!.displayCallback(frame(0x01 or 0x80)) // laser behind
        ShadowLooper.idleMainLooper()
        // The laser alert shows as band "La" with frequency text 0.001, a half bar and the rear
        // arrow.
        assertEquals(listOf(listOf("La", "0.001", 0.5f, direction.rear)), activity.muteButtonLabels())
        assertEquals("   Laser 0.001", V1DriverApp.hitStatusLabelText)
    }
}
