/*
 * Starts the main activity under Robolectric, lets three seconds of queued work run, prints each
 * label's text and any showing dialog, then draws the window's decor view into a bitmap and saves
 * it as a PNG. The fixed qualifiers and native graphics mode give the same screen size and real
 * pixels on every run.
 */
package com.brarolia.V1Driver

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

/**
 * The start command (README, Start): not a test, so `mvn test` skips it; run it with -Dtest=StartMain.
 * Starts the app as Android would, runs it a few seconds, prints the main screen's status labels and
 * writes the screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
class StartMain {
    @Test
    fun start() {
        val activity = startMain()
        // idleFor moves the paused main looper's clock forward, so work posted with delays of up
        // to three seconds runs before the labels are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        // linkedMapOf keeps insertion order, so lines print in this order; each id must be a
        // TextView or a subclass, or findViewById's cast fails.
        val labels = linkedMapOf("connect" to R.id.connectStatusLabel, "disconnect" to R.id.disconnectStatusLabel,
                "GPS" to R.id.gpsStatusLabel, "data" to R.id.dataStatusLabel, "speed" to R.id.speedStatusLabel,
                "hit" to R.id.hitStatusLabel, "mute status" to R.id.muteStatusLabel, "mute sub-status" to R.id.muteSubStatusLabel,
                "bluetooth button" to R.id.bluetoothButton, "savvy button" to R.id.savvyOverrideButton)
        println("V1Driver main screen")
        // %-18s pads name and colon to 18 columns, so "GPS:" gets 14 spaces and the values line
        // up.
        for ((name, id) in labels) println("  %-18s %s".format(name + ":", activity.findViewById<TextView>(id).text))
        // getLatestAlertDialog gives null when no dialog was ever made; a dismissed one is skipped
        // by isShowing.
        ShadowAlertDialog.getLatestAlertDialog()?.let { if (it.isShowing) println("  dialog:            " + shadowOf(it).title) }

        val root = activity.window.decorView
        // At 360x640 dp and xhdpi (2x) this is 720x1280 px; createBitmap throws if the view has
        // not been laid out and its size is 0.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // basedir is set by Maven to the project folder; without it the file goes under the
        // working directory.
        val file = File(System.getProperty("basedir", "."), "target/main-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screen (${root.width}x${root.height}) written to ${file.canonicalPath}")
    }
}
