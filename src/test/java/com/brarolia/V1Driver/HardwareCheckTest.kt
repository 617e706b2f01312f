/*
 * Checks the warning dialogs the app raises when the detector reports its settings and firmware.
 * reply runs each callback on its own thread, waits for it, idles the main looper so the posted
 * dialog appears, and returns only a new dialog that is showing. In these tests Neutral turns that
 * warning's switch off, so the same reply is silent next time, while Negative keeps it on and the
 * warning repeats. startMain() must run first.
 */
package com.brarolia.V1Driver

import android.app.AlertDialog
import android.os.Looper
import com.brarolia.V1Driver.ESPLibrary.ValentineClient
import com.brarolia.V1Driver.ESPLibrary.data.UserSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class HardwareCheckTest {
    /** Delivers a reply on a worker thread, as the client does, and returns the dialog it brought up (or null). */
    private fun reply(call: () -> Unit): AlertDialog? {
        // Remembered so a dialog left from an earlier reply is not taken for a new one.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        // join() ensures the callback has finished posting before the main looper is idled.
        thread { call() }.join()
        shadowOf(Looper.getMainLooper()).idle()
        // Compared by identity, so a new dialog with the same title still counts as new.
        return ShadowAlertDialog.getLatestAlertDialog().takeIf { it !== before && it.isShowing }
    }

    private fun title(d: AlertDialog?) = d?.let { shadowOf(it).title.toString() }

    @Test
    fun detectorRepliesShowWarningsThatSuppressOrKeep() {
        startMain()
        val s = Settings.sharedInstance
        // the detector's defaults: K muting off
        val kMute = reply { app.didReceiveUserBytes(ValentineClient.userSettings) }!!
        assertEquals("K-Muting in V1 is Off", title(kMute))
        // The warning is stored on the app as its main dialog.
        assertSame(kMute, V1DriverApp.alertDialogMain)
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL)
        assertFalse(s.checkV1SettingsKMuteOn)

        val v1 = reply { app.didReceiveV1Version("V3.8939") }!!
        assertEquals("V1 Firmware", title(v1))
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(s.checkV1Version)
        // Negative left the switch on, so the same version warns again.
        assertEquals("V1 Firmware", title(reply { app.didReceiveV1Version("V3.8939") }))

        val le = reply { app.didReceiveFirmwareVersion("L1.0009") }!!
        assertEquals("V1C LE Firmware", title(le))
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL)
        assertFalse(s.checkV1VersionLE)
        // Neutral turned the LE firmware check off, so the same version brings no dialog.
        assertNull(reply { app.didReceiveFirmwareVersion("L1.0009") })
    }

    /** One warning a reply, in the code's order; each Suppress turns off its own switch only. */
    @Test
    fun userSettingsWarningsInOrder() {
        startMain()
        val s = Settings.sharedInstance
        // Values that trip several checks at once, so each reply shows the next warning still
        // switched on.
        val bad = UserSettings().apply {
            featureBGKMuting = 1; kMuteTimer = 11; forceLegacy = 1; postmuteBogeyLockVolume = 1; kRearMute = 1
        }
        val expected = listOf(
                "K-Muting timer in V1 is High" to { s.checkV1SettingsKMuteTimerLow },
                "Legacy Mode is On" to { s.checkV1SettingsLegacyOn },
                "Bogey-lock Volume on Knob" to { s.checkV1SettingsBogeyOn },
                "Custom Sweeps is Off" to { s.checkV1SettingsSweepsOn },
                "TMF Junk-K is Off" to { s.checkV1SettingsFilterOn },
                "K Band is Off" to { s.checkV1SettingsKBandOn },
                "K-Band Rear mute is On" to { s.checkV1SettingsKBandRearOn })
        // Each round checks that suppressing warning i turns off only its own switch and leaves
        // every later one on.
        for ((i, pair) in expected.withIndex()) {
            val d = reply { app.didReceiveUserBytes(bad) }
            assertEquals(pair.first, title(d))
            pressDialogButton(AlertDialog.BUTTON_NEUTRAL)
            assertFalse(pair.second())
            assertTrue(expected.drop(i + 1).all { it.second() })
        }
        // With all seven switches off, the reply brings no dialog.
        assertNull(reply { app.didReceiveUserBytes(bad) })
        assertTrue(s.checkV1SettingsKMuteOn)
        assertTrue(s.userV1SettingsKMuteOn)
        // The timer the detector reported in the last reply is stored.
        assertEquals(11, s.userV1SettingsKMuteTimer)
    }
}
