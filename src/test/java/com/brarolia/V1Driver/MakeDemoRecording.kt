/*
 * Builds the demo recording by playing a scripted drive through the app's own recorder. It starts
 * a fresh process, sets the recording and GPS thresholds, and goes online. Recording is started if
 * needed, then one GPS fix a second is sent with alerts at set steps. Record stops and Save writes
 * the file, which is copied into the assets folder. The helpers come from RecorderBench.
 */
package com.brarolia.V1Driver

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Makes src/main/assets/V1DriverDemo.recording, the drive Settings' DEMO entry plays, with the
 * app's own recorder: the app goes online with the stand-in detector (with
 * an instant replay window set it starts recording itself), a short
 * drive (GPS fixes a second apart, alerts of four bands from front, side and rear) is fed through
 * the app's entry points, then Record (stop) and Save write V1Driver.recording, ending in "Eof".
 *
 * Not a test (its name does not end in Test, so `mvn test` skips it). Regenerate it whenever
 * RecorderEvent, Alert or the recorder change shape, from the repository root once the build has
 * run (the aars module unpacked):
 *     mvn -o -B -f app/pom.xml test -Dtest=MakeDemoRecording -Dsurefire.failIfNoSpecifiedTests=false
 * It writes ../src/main/assets/V1DriverDemo.recording relative to the app module (about 20 s).
 */
@RunWith(RobolectricTestRunner::class)
class MakeDemoRecording : RecorderBench() {
    @Test
    fun make() {
        freshProcess()
        // Written before goOnline so the app reads them when it connects.
        prefs("dvrWindow" to 5.0, "kaBandGPSOn" to true, "kBandGPSOn" to true, "xBandGPSOn" to true,
            "minMetersHit" to 100.0, "minMetersGPS" to 10.0, "maxTimeGPS" to 10, "minHertzHit1" to 0.02, "metric" to "1")
        val main = goOnline()
        swipeUp(main.findViewById(R.id.muteButton))
        // with an instant replay window the app records from the moment it connects
        if (V1DriverApp.recorderOn != V1DriverApp.RecorderMode.record) click(main, "Record")

        // eastwards at about 90 km/h, 0.0003 degrees (26 m) a second
        val route = (0 until 16).map { lat to lon + 0.0003 * it }
        // Keys are route indices; steps with no entry send no alerts.
        val threats = mapOf(
            2 to listOf(alertData(24150, K or FRONT, 60, 10)),
            3 to listOf(alertData(24150, K or FRONT, 130, 20)),
            4 to listOf(alertData(24150, K or FRONT, 220, 30)),
            7 to listOf(alertData(34712, KA or REAR, 20, 160)),
            8 to listOf(alertData(34712, KA or REAR, 30, 230), alertData(10525, X or SIDE, 100, 90)),
            9 to listOf(alertData(10525, X or SIDE, 140, 120)),
            12 to listOf(alertData(0, 0x01 or FRONT, 255, 0)))
        for ((i, place) in route.withIndex()) {
            drive(place.first, place.second, 25f, 90f)
            threats[i]?.let { alerts(*it.toTypedArray()) }
            // A real one-second sleep, so the recorded events are a second apart.
            Thread.sleep(1000)
        }
        click(main, "Record")
        click(main, "Save")
        // check throws with the latest dialog's contents if the save did not succeed.
        check(latestDialog().first == "Save Succeeded!!") { latestDialog().toString() }

        // Resolved from user.dir, which is the app module when run as the KDoc shows.
        val out = File(System.getProperty("user.dir"), "../src/main/assets/V1DriverDemo.recording")
        out.parentFile.mkdirs()
        // Copies the app's saved recording byte for byte; both streams are closed by use.
        app.openFileInput(V1DriverApp.recordingFile).use { input -> out.outputStream().use { input.copyTo(it) } }
        println("wrote ${out.canonicalPath}: ${savedEvents().size} events, ${out.length()} bytes")
    }
}
