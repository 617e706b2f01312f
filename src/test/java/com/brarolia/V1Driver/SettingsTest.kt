/*
 * Tests the settings screens as a user reaches them: the main screen's bottom navigation starts
 * SettingsActivity for a result, headers open preference fragments, and rows are tapped, typed
 * into or picked from their dialogs. After each change the test reads Settings.sharedInstance to
 * check what the rest of the app would see, and that rejected input left the stored value as it
 * was. openSettings starts the main screen once per test and reuses it, because the settings
 * result and the mail intents are checked on main. Each helper idles the main looper after a
 * click, so dialogs and preference callbacks have run before the assertions.
 */
package com.brarolia.V1Driver

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.preference.EditTextPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.view.View
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Set by the first openSettings and refreshed on every call.
     */
    private lateinit var main: MainNavigationActivity
    /**
     * The intent main started Settings with; it is needed to return the result to main and to
     * rebuild SettingsActivity in the theme test.
     */
    private lateinit var request: Intent
    /**
     * A getter, so each read sees the current instance.
     */
    private val s get() = Settings.sharedInstance

    /** Starts the app once (EULA accepted as the user would), then opens Settings from the bottom navigation. */
    private fun openSettings(): SettingsActivity {
        // The EULA dialog appears only on the first start, so later calls skip both startMain and
        // the button press.
        if (!::main.isInitialized) {
            startMain()
            pressDialogButton()
        }
        main = MainNavigationActivity.instance!!   // a theme change recreates it
        main.findViewById<View>(R.id.navigation_notifications).performClick()
        // nextStartedActivityForResult takes the intent off the shadow's queue, so each call sees
        // only the launch that its own click made.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(MainNavigationActivity.REQUEST_SETTINGS, started.requestCode)
        request = started.intent
        // Robolectric does not start the activity from the intent, so the test builds
        // SettingsActivity from it.
        return Robolectric.buildActivity(SettingsActivity::class.java, request).setup().get()
    }

    private fun headers(settings: SettingsActivity) =
        (0 until settings.listView.count).map { settings.listView.adapter.getItem(it) as PreferenceActivity.Header }

    /** Taps the header whose title starts with [title] and returns the screen it shows. */
    private fun open(settings: SettingsActivity, title: String): PreferenceFragment {
        // Matches on the start of the title, so a short name such as GPS finds its header whatever
        // follows it.
        val position = headers(settings).indexOfFirst { it.title.startsWith(title) }
        settings.listView.performItemClick(null, position, position.toLong())
        ShadowLooper.idleMainLooper()
        // The newest fragment is the screen that was just opened.
        return settings.fragmentManager.fragments.last() as PreferenceFragment
    }

    /** Taps the preference row with [key] in the screen's list. */
    private fun tap(screen: PreferenceFragment, key: String): Preference {
        val list = screen.view.findViewById<ListView>(android.R.id.list)
        // Uses list positions rather than preference indices; as? skips any row that is not a
        // Preference.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? Preference)?.key == key }
        list.performItemClick(null, position, position.toLong())
        ShadowLooper.idleMainLooper()
        return screen.findPreference(key)
    }

    /** Types [text] into the preference's dialog and presses OK. */
    private fun enter(screen: PreferenceFragment, key: String, text: String): Preference {
        val pref = tap(screen, key) as EditTextPreference
        // setText only fills the dialog's field; nothing is stored until OK is pressed.
        pref.editText.setText(text)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        return pref
    }

    /** Picks entry [index] in the list preference's dialog. */
    private fun choose(screen: PreferenceFragment, key: String, index: Int): Preference {
        tap(screen, key)
        // clickOnItem picks the entry by its index in the dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        ShadowLooper.idleMainLooper()
        return screen.findPreference(key)
    }

    /** The mail's attachment as the mail app reads it: a content URI it was granted. */
    private fun attachment(mail: Intent): String {
        val uri = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The attachment must be a content URI with a read grant, because a mail app cannot open
        // the app's private files directly.
        assertEquals(ContentResolver.SCHEME_CONTENT, uri.scheme)
        assertTrue(mail.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // left open: Robolectric's close of a ParcelFileDescriptor needs java.io opened to it on this JDK
        return app.contentResolver.openInputStream(uri)!!.reader().readText()
    }

    @Test
    fun headersOpenTheirScreensAndBackReturnsToMain() {
        val settings = openSettings()
        val titles = headers(settings).map { it.title.toString() }
        // Fourteen headers, the last showing the app version and serial number.
        assertEquals(14, titles.size)
        assertEquals("Version ${s.version} S/N ${s.serial}", titles.last())
        assertEquals("Settings", settings.supportActionBar!!.title)

        // every screen opens with each typed preference's summary bound to its stored value
        for (title in titles.subList(0, 12)) {
            val screen = open(settings, title)
            assertEquals(title, settings.supportActionBar!!.title)
            for (i in 0 until screen.preferenceScreen.preferenceCount) {
                val pref = screen.preferenceScreen.getPreference(i)
                // Only the app's PrefsPlus preferences are checked; each must show a non-empty
                // summary taken from its stored value.
                if (pref.javaClass.name.contains(".PrefsPlus.")) assertTrue(pref.key, pref.summary!!.isNotEmpty())
            }
            // Back from a screen returns to the header list without finishing, and restores the
            // Settings title.
            settings.onBackPressed()
            assertFalse(settings.isFinishing)
            assertEquals("Settings", settings.supportActionBar!!.title)
        }
        val presentation = open(settings, "Presentation")
        // Default summaries on a fresh start.
        assertEquals("Night", presentation.findPreference("themeSetting").summary)
        assertEquals("100 bins", presentation.findPreference("chartResolution").summary)
        assertEquals("1.00", presentation.findPreference("fontScale").summary)

        // The first back leaves the Presentation screen; the second finishes Settings with
        // RESULT_SETTINGS_OK.
        settings.onBackPressed()
        settings.onBackPressed()
        assertTrue(settings.isFinishing)
        assertEquals(MainNavigationActivity.RESULT_SETTINGS_OK, shadowOf(settings).resultCode)
        // The result is handed to main by hand; main stays open with no fragment active.
        shadowOf(main).receiveResult(request, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        assertFalse(main.isFinishing)
        assertNull(main.activeFragment)
    }

    @Test
    fun numberAndListPreferencesStoreWhatSettingsReadsAndRejectWhatTheirChecksReject() {
        val settings = openSettings()
        val sound = open(settings, "Sound")
        // A valid entry updates both the summary and the stored setting.
        assertEquals("9", enter(sound, "soundVolume", "9").summary)
        assertEquals(9, s.soundVolume)
        enter(sound, "soundVolume", "11")   // above its max of 10
        // Text that is not a number is rejected in the same way, so soundVolume is still 9 after
        // both entries.
        enter(sound, "soundVolume", "loud")
        assertEquals(9, s.soundVolume)
        // Entry 2 of soundMode is stored as 2 and shown by its label.
        assertEquals("Take audio focus", choose(sound, "soundMode", 2).summary)
        assertEquals(2, s.soundMode)
        // A switch row toggles on a tap; soundOn ends up on.
        tap(sound, "soundOn")
        assertTrue(s.soundOn)

        settings.onBackPressed()
        val presentation = open(settings, "Presentation")
        assertEquals("30.0 min", enter(presentation, "dvrWindow", "30").summary)
        enter(presentation, "dvrWindow", "61")   // above its max of 60
        enter(presentation, "dvrWindow", "soon")
        assertEquals(30.0, s.dvrWindow, 1e-6)

        settings.onBackPressed()
        val debug = open(settings, "Debug")
        // debugMask is entered in hexadecimal: ff is stored as 255 and shown as FF, while fg is
        // not hex and leaves 255.
        assertEquals("FF", enter(debug, "debugMask", "ff").summary)
        assertEquals(255, s.debugMask)
        enter(debug, "debugMask", "fg")
        assertEquals(255, s.debugMask)
    }

    @Test
    fun speedAndDistanceShowTheChosenUnitsAndStoreMetric() {
        val settings = openSettings()
        // Imperial by default, so speed and distance entries are read as mph and feet.
        assertFalse(s.metric)
        val savvy = open(settings, "Savvy")
        assertEquals("60.0 mph", enter(savvy, "minSpeedAlert", "60").summary)
        // Stored in km/h: 60 mph / 0.621371 ≈ 96.56 km/h.
        assertEquals(60 / 0.621371, s.minSpeedAlert, 0.01)
        enter(savvy, "minSpeedAlert", "fast")
        assertEquals(60 / 0.621371, s.minSpeedAlert, 0.01)

        settings.onBackPressed()
        val gps = open(settings, "GPS")
        assertEquals("500 ft", enter(gps, "minMetersHit", "500").summary)
        // Stored in metres: 500 ft / 3.28084 ≈ 152.4 m.
        assertEquals(500 / 3.28084, s.minMetersHit, 0.01)
        enter(gps, "minMetersHit", "far")
        assertEquals(500 / 3.28084, s.minMetersHit, 0.01)

        settings.onBackPressed()
        assertEquals("Metric (km/h, m)", choose(open(settings, "Presentation"), "metric", 1).summary)
        assertTrue(s.metric)
        settings.onBackPressed()
        // With metric chosen, the same stored values show as 96.6 km/h and 152 m.
        assertEquals("96.6 km/h", open(settings, "Savvy").findPreference("minSpeedAlert").summary)
        settings.onBackPressed()
        assertEquals("152 m", open(settings, "GPS").findPreference("minMetersHit").summary)
    }

    @Test
    fun themeChoiceAndSunsetDelayTakeEffect() {
        val settings = openSettings()
        // Entry 1 is Day: the main screen takes the day theme, and Settings finishes.
        choose(open(settings, "Presentation"), "themeSetting", 1)
        assertEquals(1, s.themeSetting)
        assertEquals("day", s.themeName)
        assertEquals(R.style.AppBaseThemeDay, MainNavigationActivity.instance!!.currentTheme)
        assertTrue(settings.isFinishing)
        // a destroyed screen no longer follows the theme
        val observers = V1DriverApp.themeObserver.themeObservers.toList()
        Robolectric.buildActivity(SettingsActivity::class.java, request).setup().destroy()
        assertEquals(observers, V1DriverApp.themeObserver.themeObservers)

        // Each change below opens Settings afresh, because a theme change finished the screen
        // before it.
        choose(open(openSettings(), "Presentation"), "themeSetting", 2)
        assertEquals(2, s.themeSetting)
        // Auto: a delay of a whole day widens the day past any hour; minus a day leaves no day at all.
        enter(open(openSettings(), "Presentation"), "sunsetDelay", "-1440")
        assertEquals(-1440, s.sunsetDelay)
        assertEquals("night", s.themeName)
        assertEquals(R.style.AppBaseTheme, MainNavigationActivity.instance!!.currentTheme)
        enter(open(openSettings(), "Presentation"), "sunsetDelay", "1440")
        assertEquals("day", s.themeName)
    }

    @Test
    fun bogeyListDisablesMapFrequencyOptions() {
        val settings = openSettings()
        val presentation = open(settings, "Presentation")
        // A precision of 3 becomes the format string %.3f.
        enter(presentation, "mapFrequencyPrecision", "3")
        assertEquals("%.3f", s.mapFrequencyPrecisionFormat)
        // Bogey entry 1 disables both map frequency options, and entry 0 enables them again.
        choose(presentation, "bogey", 1)
        assertEquals(1, s.bogey)
        assertFalse(presentation.findPreference("mapFrequencyPrecision").isEnabled)
        assertFalse(presentation.findPreference("mapShowFrequency").isEnabled)
        choose(presentation, "bogey", 0)
        assertTrue(presentation.findPreference("mapFrequencyPrecision").isEnabled)
        assertTrue(presentation.findPreference("mapShowFrequency").isEnabled)
    }

    @Test
    fun bluetoothSwitchesKeepEachOtherConsistentAndListPairedDevices() {
        // The permission is granted before the adapter is read, so the screen can list the bonded
        // devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setBondedDevices(setOf(pairedDevice("Car Audio", "00:11:22:33:44:55"), pairedDevice("V1connection-LE1234", "66:77:88:99:AA:BB"),
            ShadowBluetoothDevice.newInstance("CC:DD:EE:FF:00:11")))   // one that reports no name

        val bluetooth = open(openSettings(), "Bluetooth")
        val triggers = (0 until bluetooth.preferenceScreen.preferenceCount).map { bluetooth.preferenceScreen.getPreference(it) }
            .filter { it.key.startsWith(Settings.BLUETOOTH_TRIGGER_PREFIX) }.sortedBy { it.key }
        // Trigger rows exist for Car Audio and for the unnamed device but not for the V1connection
        // device; each is keyed by address.
        assertEquals(listOf("Bluetooth_Trigger_00:11:22:33:44:55", "Bluetooth_Trigger_CC:DD:EE:FF:00:11"), triggers.map { it.key })
        assertEquals("    Include: Car Audio", triggers[0].title)
        assertFalse(triggers[0].isEnabled)   // follows the A2DP switch, which is off

        val leScan = bluetooth.findPreference("backgroundBluetoothLEScanEnable")
        // LE scan stays disabled while legacy scan is on; turning legacy off enables it and
        // disables A2DP.
        assertFalse(leScan.isEnabled)   // legacy scan is on
        tap(bluetooth, "backgroundBluetoothLELegacyScanEnable")
        assertFalse(s.backgroundBluetoothLELegacyScanEnable)
        assertTrue(leScan.isEnabled)
        assertFalse(bluetooth.findPreference("backgroundBluetoothA2DPEnable").isEnabled)

        // With legacy back on and A2DP switched on, the shutdown trigger is disabled and the
        // per-device trigger rows follow A2DP into enabled.
        tap(bluetooth, "backgroundBluetoothLELegacyScanEnable")
        tap(bluetooth, "backgroundBluetoothA2DPEnable")
        assertTrue(s.backgroundBluetoothA2DPEnable)
        assertFalse(bluetooth.findPreference("backgroundBluetoothShutdownTriggerEnable").isEnabled)
        assertTrue(triggers[0].isEnabled)
        // Tapping a trigger row stores it under its device address.
        tap(bluetooth, triggers[0].key)
        assertTrue(s.getBluetoothTriggerByAddress("00:11:22:33:44:55"))
    }

    @Test
    fun hardwareCheckSwitchReenablesSuppressedChecks() {
        val hardware = open(openSettings(), "Hardware")
        // The switch starts on, so the first tap turns the checks off.
        tap(hardware, "checkV1SettingsOn")
        assertFalse(s.checkV1SettingsOn)
        // as the check dialogs' Suppress buttons leave them
        s.checkV1SettingsSweepsOn = false
        s.checkV1SettingsKMuteOn = false
        s.checkV1Version = false
        // Turning the switch back on resets the three suppressed checks and says so in a dialog.
        tap(hardware, "checkV1SettingsOn")
        assertTrue(s.checkV1SettingsOn)
        assertEquals("Suppression Reset", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertTrue(s.checkV1SettingsSweepsOn && s.checkV1SettingsKMuteOn && s.checkV1Version)
    }

    @Test
    fun overlaySwitchAsksForThePermissionOnlyWhenMissingAndNotifyTypeIsStored() {
        val settings = openSettings()
        val notify = open(settings, "Notify")
        // Without the overlay permission, switching on stores the setting and asks for the
        // permission with this package's URI.
        tap(notify, "notifyViaOverlayOn")
        assertTrue(s.notifyViaOverlayOn)
        val asked = shadowOf(settings).nextStartedActivityForResult
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.action)
        assertEquals(Uri.parse("package:com.brarolia.V1Driver"), asked.intent.data)
        assertEquals(SettingsActivity.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE, asked.requestCode)

        // Switched off, then on again after the permission is granted.
        tap(notify, "notifyViaOverlayOn")
        ShadowSettings.setCanDrawOverlays(true)
        tap(notify, "notifyViaOverlayOn")
        assertTrue(s.notifyViaOverlayOn)
        // Null because the read above emptied the queue and no new request was started.
        assertNull(shadowOf(settings).nextStartedActivityForResult)

        assertEquals("Title only", choose(notify, "notifyAlertType", 0).summary)
        assertEquals(0, s.notifyAlertType)
    }

    @Test
    fun debugSendsLogAndRecordingByMail() {
        val debug = open(openSettings(), "Debug")
        // Writes a log under logPath for the send button to find.
        val log = File(s.logPath("V1Driver.Log"))
        log.writeText("the log\r\n")
        tap(debug, "send_log_button_debug")
        // The mail is carried as EXTRA_INTENT of the intent that main started, not Settings.
        var mail = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("V1Driver.Log ${s.version}", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val sent = attachment(mail)
        assertTrue(sent.startsWith("the log\r\n"))
        // The attachment is the log followed by a settings dump with CRLF line ends, ending with
        // the build flavor line.
        assertTrue(sent.contains("(soundVolume, 7)\r\n") && sent.endsWith("Build Flavor = free\r\n"))
        // The log file is deleted once it has been sent.
        assertFalse(log.exists())

        tap(debug, "send_recording_button_debug")
        mail = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Without a saved recording there is no attachment, only a text asking the user to save
        // one.
        assertNull(mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("You must Save a Recording to Send it"))

        val recording = File(s.logPath("V1Driver.recording"))
        recording.writeText("drive")
        tap(debug, "send_recording_button_debug")
        mail = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("drive", attachment(mail))
        // Unlike the log, the recording is kept after sending.
        assertTrue(recording.exists())
    }
}
