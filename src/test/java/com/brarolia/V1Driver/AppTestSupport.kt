/*
 * Helpers shared by the app's Robolectric tests. They start the main activity with its foreground
 * service bound, store preferences as the settings screens do, and run the main and other loopers
 * with the clock under test control. They also press dialog buttons, send touches, and set up
 * Bluetooth, detector display frames and the alert sound clip. Setup helpers such as
 * bluetoothOnAndPaired, prefs and alertClipLasts are called before startMain, as online() does.
 * settle and pressDialogButton come after.
 */
package com.brarolia.V1Driver

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.brarolia.V1Driver.ESPLibrary.data.InfDisplayInfoData
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

/** The app, as Robolectric made it for the test. */
val app: V1DriverApp get() = RuntimeEnvironment.getApplication() as V1DriverApp

/** Starts MainNavigationActivity as Android would, with V1DForegroundService answering its bind. */
fun startMain(): MainNavigationActivity {
    // Opened here: Room 1.1 deadlocks if a worker opens the database while teardown's onTerminate closes it.
    AppDatabase.appDatabase.openHelper.writableDatabase
    // The service is created first, then given to the app as the answer to any bind of that
    // component, so the activity's bind connects to this instance.
    val service = Robolectric.buildService(V1DForegroundService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, V1DForegroundService::class.java), service.onBind(Intent(app, V1DForegroundService::class.java)))
    // setup takes the activity through create, start, post-create, resume and visible; the idle
    // then runs what those steps posted.
    val activity = Robolectric.buildActivity(MainNavigationActivity::class.java).setup().get()
    ShadowLooper.idleMainLooper()
    return activity
}

/** Stores preferences as the settings screens do (Doubles as Floats, anything else but Booleans and Ints as text). */
fun prefs(vararg values: Pair<String, Any>) {
    val edit = app.getSharedPreferences(V1DriverApp.preferenceFileName, Context.MODE_PRIVATE).edit()
    for ((key, value) in values) when (value) {
        is Boolean -> edit.putBoolean(key, value)
        is Int -> edit.putInt(key, value)
        is Double -> edit.putFloat(key, value.toFloat())
        else -> edit.putString(key, value.toString())
    }
    // commit rather than apply, so the values are written before the test goes on.
    edit.commit()
}

/**
 * Runs the main looper and the app's other live loopers (the detector link, the location thread) until idle:
 * the clock moves [advanceMillis] first, then [rounds] times [stepMillis], the other loopers running after each step.
 */
fun settle(advanceMillis: Long = 0, rounds: Int = 3, stepMillis: Long = 0) {
    // The extra advance happens on the main looper alone, before the rounds begin.
    if (advanceMillis > 0) ShadowLooper.idleMainLooper(advanceMillis, TimeUnit.MILLISECONDS)
    repeat(rounds) {
        ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS)
        // Loopers of threads that have ended are skipped; the main looper was already idled with
        // the step above.
        for (looper in ShadowLooper.getAllLoopers()) if (looper != Looper.getMainLooper() && looper.thread.isAlive) shadowOf(looper).idle()
    }
    // A last main idle runs whatever the other loopers posted back to the main thread in the final
    // round.
    ShadowLooper.idleMainLooper()
}

/** Waits (bounded) for the app's own worker threads, running [settleStep] between looks. */
fun waitFor(what: String, seconds: Int = 20, settleStep: () -> Unit = { settle() }, condition: () -> Boolean) {
    // A wall-clock deadline, since the awaited threads run in real time; the 20 ms sleeps give
    // them time between settles.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        // The condition is tested before the deadline, so one that is already true never times
        // out, even with seconds 0.
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        settleStep()
        Thread.sleep(20)
    }
}

/** Presses a button of the latest dialog as the user does and runs what that posts on the main looper. */
fun pressDialogButton(button: Int = AlertDialog.BUTTON_POSITIVE) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
    ShadowLooper.idleMainLooper()
}

/** Hands the view one touch event of a gesture that went down at [downTime]. */
fun View.touchEvent(action: Int, x: Float, y: Float, downTime: Long, eventTime: Long = SystemClock.uptimeMillis()) =
    dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, x, y, 0))

/** A bonded Bluetooth device of that name. */
fun pairedDevice(name: String, address: String): BluetoothDevice =
    ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

/** A phone with Bluetooth LE on, these devices paired and these permissions granted. */
fun bluetoothOnAndPaired(devices: Set<BluetoothDevice>, vararg permissions: String) {
    shadowOf(app).grantPermissions(*permissions)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    // The default adapter is turned on and given the bonded set, which its bonded-device query
    // then returns.
    val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
    adapter.setEnabled(true)
    adapter.setBondedDevices(devices)
}

/** A display frame of the detector: band and arrow lights, soft = muted, sysStatus = working, all bogeys mode unless given. */
fun displayFrame(bandArrow: Int = 0, soft: Boolean = false, sysStatus: Boolean = true,
                 mode: InfDisplayInfoData.Mode = InfDisplayInfoData.Mode(false, false, true, false, false)) =
    InfDisplayInfoData(0, 0, bandArrow, 0, sysStatus, soft, bandArrow != 0, mode)

/** Robolectric plays only media it is told about: the alert sound clip, this long. */
fun alertClipLasts(millis: Int) =
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, app.resourceToUri(app, R.raw.kband)), ShadowMediaPlayer.MediaInfo(millis, 0))
