/*
 * Runs the app's Bluetooth connect flow end to end under Robolectric. Each test sets settings and
 * preferences, launches the main activity with the foreground service bound, then works the
 * Bluetooth button. It feeds display frames, broadcasts or job starts and reads the two status
 * labels and the service's connect state. Time moves only through pass(), which advances the main
 * looper in steps and lets the other live loopers run in between. launch() must come before any
 * tap or label read, because main, the button and the labels all hang off its activity. Tests that
 * unbond the V1 or turn Bluetooth off do it before launch().
 */
package com.brarolia.V1Driver

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.os.Process
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.util.Date
import java.util.concurrent.TimeUnit

/** Job 2: connecting to the V1 through the ESPLibrary stand-in and Robolectric's Bluetooth adapter. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * Assigned only in launch(); reading activity, button or a label before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: ActivityController<MainNavigationActivity>
    /**
     * A getter, not a stored value, so it is only evaluated after launch() has assigned main.
     */
    private val activity get() = main.get()
    /**
     * Re-reads the default adapter's shadow on each use; setBondedDevices and setEnabled on it
     * change what the app sees on its next scan or check.
     */
    private val adapter get() = shadowOf(BluetoothAdapter.getDefaultAdapter())

    /**
     * The bonded device the connect tests expect the app to reach; the LE scan test checks that
     * its address ends up stored in Settings.
     */
    private val v1 = pairedDevice("V1connection-LE1234", "00:18:91:00:00:01")
    /**
     * A bonded device that is not the V1; the trigger test makes it the trigger device by keying a
     * preference with its address.
     */
    private val car = pairedDevice("Car Audio", "00:21:3C:00:00:02")

    /** Bluetooth on, the V1's dongle and a car radio bonded, location and Bluetooth admin granted. */
    @Before
    fun bluetoothWithDetector() =
        bluetoothOnAndPaired(setOf(v1, car), Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN)

    /** EULA and notice were accepted on an earlier run. */
    private fun returningUser() {
        // Setting both acceptance dates and donglePrompt skips the EULA, notice and dongle
        // dialogs, which the permission test, not calling this, walks through instead.
        Settings.sharedInstance.acceptanceDate = Date().toString()
        Settings.sharedInstance.noticeDate = Date().toString()
        Settings.sharedInstance.donglePrompt = true
    }

    /** Settings the app reads only at its start: Robolectric made the app before the test, so it starts again. */
    private fun restartWith(vararg values: Pair<String, Boolean>) {
        // Writes the values first, so that the second onCreate reads them.
        prefs(*values)
        // Without this call the app keeps the settings it read when Robolectric created it before
        // the test body ran.
        app.onCreate()
    }

    /** startMain(), keeping the activity's controller for its later lifecycle steps. */
    private fun launch() {
        // The service is built and created by hand, and its binder is registered for its
        // component, so the activity's bindService connects to this instance.
        val service = Robolectric.buildService(V1DForegroundService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, V1DForegroundService::class.java),
            service.onBind(Intent(app, V1DForegroundService::class.java)))
        // setup() takes the activity through create, start, postCreate, resume and visible.
        main = Robolectric.buildActivity(MainNavigationActivity::class.java).setup()
        // One round with no clock advance runs whatever the activity posted while starting.
        pass(0)
    }

    /** Lets time pass on the main looper in steps, letting the client's link thread answer in between; main idles again after each step, which the timeouts need (so not settle()). */
    private fun pass(ms: Long) {
        // Starting from ms, each round removes a full 100 even when its step was shorter;
        // pass(250) advances 100, 100, then 50 ms and stops at -50.
        var left = ms
        // A do-while always runs at least one round, so pass(0) still idles every looper once
        // without moving the clock.
        do {
            // Advances the main clock by up to 100 ms and runs the tasks that fall due within that
            // span.
            ShadowLooper.idleMainLooper(minOf(left, 100L), TimeUnit.MILLISECONDS)
            for (looper in ShadowLooper.getAllLoopers()) {
                // Runs queued work on each live background looper so replies sent over the link
                // are handled; loopers of finished threads are skipped.
                if (looper != Looper.getMainLooper() && looper.thread.isAlive) shadowOf(looper).idle()
            }
            // Runs, without moving time, what the background loopers posted back to the main
            // thread.
            ShadowLooper.idleMainLooper()
            left -= 100
        } while (left > 0)
    }

    /**
     * Looked up on every use, through the current activity.
     */
    private val button get() = activity.findViewById<Button>(R.id.bluetoothButton)

    /**
     * The down time is shared by the down and up events so the view treats them as one gesture at
     * point (5, 5).
     */
    private fun touch(action: Int, down: Long) = button.touchEvent(action, 5f, 5f, down)

    private fun tap() {
        // Down and up carry the same down time, so the gesture is a click rather than a long
        // press.
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, down)
        touch(MotionEvent.ACTION_UP, down)
        // Lets the click handler and the connect steps it starts run for 400 ms.
        pass(400)
    }

    /**
     * Holding 700 ms between down and up is past Android's default 500 ms long-press timeout, so
     * the long-click handler fires; no time passes after the up.
     */
    private fun longPress() {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, down)
        pass(700)
        touch(MotionEvent.ACTION_UP, down)
    }

    /**
     * Trimmed so padding spaces around a label's text do not break the string comparisons.
     */
    private fun label(id: Int) = activity.findViewById<TextView>(id).text.toString().trim()
    private val data get() = label(R.id.dataStatusLabel)
    private val connect get() = label(R.id.connectStatusLabel)

    /**
     * The detector's first display frames, as the client hands them to the callback the app registered.
     * The app's one-second wall-clock timer then starts; it is stopped so that only looper time passes.
     */
    private fun frames(sysStatus: Boolean = true) {
        // Both frames are built with the same sysStatus and are handed straight to the callback on
        // the test thread.
        repeat(2) { app.displayCallback(displayFrame(sysStatus = sysStatus)) }
        V1DriverApp.timer?.cancel()
        // Runs whatever the frames posted to the main looper.
        pass(0)
    }

    private fun tapToConnect() {
        // After the tap and 500 ms more, the link is up but no display frame has arrived yet,
        // which the two asserts pin down.
        tap()
        pass(500)
        assertEquals("Wait Data Connected", data)
        assertEquals("bt-Online", connect)
    }

    @Test
    fun tapConnectsToV1OnlineAndServiceNotifies() {
        returningUser()
        launch()
        tapToConnect()
        frames()
        assertEquals("V1 online", data)
        assertEquals("v1-Online", connect)
        assertEquals(V1DForegroundService.ConnectStates.Connected, V1DForegroundService.bluetoothConnectionState)

        // the user leaves the app: Android unbinds the service, which asks to be started in the foreground
        main.pause().stop()
        // The service stores its own instance when created; the !! fails the test if none exists.
        val service = V1DForegroundService.instance!!
        // Returning true from onUnbind makes Android call onRebind when a client binds again.
        assertTrue(service.onUnbind(Intent(app, V1DForegroundService::class.java)))
        // Robolectric records the start request without running it, so the test passes the same
        // intent to onStartCommand itself; the intent's action carries the notification title.
        val start = shadowOf(app).allStartedServices.last()
        assertEquals("GPS & V1 Online...", start.action)
        service.onStartCommand(start, 0, 1)
        // 100 is the notification id the service passes to startForeground.
        assertEquals(100, shadowOf(service).lastForegroundNotificationId)
        assertEquals("GPS & V1 Online...", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun bluetoothButtonCancelsStopsAndShutsDown() {
        returningUser()
        // The V1 is absent from the bonded set, so no device is found and the scan keeps running.
        adapter.setBondedDevices(setOf(car))        // the V1 is not around: the scan goes on
        launch()
        tap()
        assertEquals("bt-Trying", connect)
        // A second tap while scanning cancels the scan.
        tap()
        assertEquals("Canceling Scan...", data)
        // 31 s is past the scan's timeout; the app reports offline and counts no retry.
        pass(31_000)                                // the scan times out: offline, no retry counted
        assertEquals("bt-OffLine", connect)
        assertEquals("GPS Off no trig", data)

        // Bonding the V1 again lets the same button connect on the next tap.
        adapter.setBondedDevices(setOf(v1, car))
        tapToConnect()
        frames()
        // Once online, a tap disconnects and leaves the service in the Shutdown state.
        tap()                                       // online: the tap stops the connection
        pass(300)
        assertEquals("userOff", connect)
        assertEquals("GPS Off user", data)
        assertFalse(app.isConnected)
        assertEquals(V1DForegroundService.ConnectStates.Shutdown, V1DForegroundService.bluetoothConnectionState)

        // A long press shuts the app down, which the toast, the finishing activity and
        // Settings.running show.
        longPress()
        assertEquals("V1Driver Shutdown", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertFalse(Settings.sharedInstance.running)
        // Two seconds lets the app's delayed process kill run; ShadowProcess records it, so the
        // test process survives.
        pass(2000)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun bluetoothOffIsReported() {
        returningUser()
        // Bluetooth is off before launch, so the tap finds the adapter disabled.
        adapter.setEnabled(false)
        launch()
        tap()
        pass(2000)
        assertEquals("userOff", connect)
        assertEquals("Bluetooth Off", data)
    }

    @Test
    fun locationPermissionIsAskedAndConnectsOnceGranted() {
        // No returningUser() here, so the EULA and notice dialogs appear first and fine location
        // is denied.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch()
        for (dialog in listOf("EULA", "Notice")) {                    // Accept, then the dongle type LE
            assertEquals(dialog, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
            // Default button of each dialog; what is pressed appears in the loop's line comment.
            pressDialogButton()
            pass(0)
        }
        // After the dialogs the activity asks for fine location with request code 99.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(99, request.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())

        tap()
        assertEquals("Permission Wait", data)
        // A denied result leaves the connect waiting on the permission.
        activity.onRequestPermissionsResult(99, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        pass(500)
        assertEquals("Permission Wait", data)

        // The grant goes into the app's permission state before the result arrives, so a check
        // made while handling the result sees it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(99, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        pass(500)
        assertEquals("Wait Data Connected", data)
    }

    @Test
    fun displayTimeoutRetriesThenChargingJobReconnects() {
        returningUser()
        // These switches are written without restartWith, so this test depends on the app reading
        // them after it has started.
        prefs("backgroundBluetoothRetryEnable" to true, "backgroundBluetoothPowerEnable" to true)
        launch()
        tapToConnect()
        frames(sysStatus = false)                   // a detector reporting trouble is not online
        assertEquals("bt-Online", connect)
        assertEquals("v1-bad", label(R.id.disconnectStatusLabel))
        // Ten seconds without good display frames drops the link and starts one retry scan.
        pass(10_000)                                // no good display frames: lost, and scanned for again
        assertEquals(1, V1DriverApp.scanRetryCount)
        assertEquals("Wait Data Connected", data)
        // Losing the link again goes past the retries, and the app schedules a job and waits.
        pass(11_000)                                // lost again: past the retries, wait for charging
        assertEquals("bt-trig", connect)
        assertEquals("GPS Off trig", data)
        // single() fails the test unless exactly one job is pending.
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertTrue(job.isRequireCharging)
        assertEquals(V1DJobService::class.java.name, job.service.className)

        // The battery must report charging before the job starts.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(true)
        // The job parameters carry only the pending job's id; the other arguments are left empty
        // or null.
        assertFalse("the job is done when onStartJob returns", Robolectric.buildService(V1DJobService::class.java).create().get()
            .onStartJob(JobParameters(null, null, job.id, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)))
        pass(500)
        assertEquals("Wait Data Connected", data)
        // The retry count is back to 0 after the job's reconnect.
        assertEquals(0, V1DriverApp.scanRetryCount)
    }

    @Test
    fun triggerServiceReconnectsOnAclConnectOfTriggerDevice() {
        // The trigger switches are read when the app starts, hence the restart; the trigger key is
        // built from the car's address.
        restartWith("backgroundBluetoothRetryEnable" to true, "backgroundBluetoothA2DPEnable" to true,
            "backgroundBluetoothA2DPServiceEnable" to true, "Bluetooth_Trigger_" + car.address to true)
        // Called after the restart so the re-created settings also skip the dialogs.
        returningUser()
        launch()
        tapToConnect()
        // Cancelling here makes the next link loss hand over to the trigger service instead of
        // retrying.
        tap()                                       // cancel: the next loss waits for a trigger
        pass(10_000)
        assertEquals("bt-trig", connect)
        val start = shadowOf(app).allStartedServices.last()
        assertEquals(V1DTriggerService::class.java.name, start.component!!.className)
        // Built with the recorded start intent, so onStartCommand sees the same component and
        // extras the app sent.
        val service = Robolectric.buildService(V1DTriggerService::class.java, start).create().startCommand(0, 1).get()
        assertEquals("A2DP Trigger Service Active", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        // An ACL connect from the V1 itself is ignored because only the car is keyed as a trigger.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, v1))
        pass(500)
        assertEquals("bt-trig", connect)            // not a trigger device
        // The car's ACL connect starts a reconnect.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car))
        pass(500)
        assertEquals("Wait Data Connected", data)
    }

    @Test
    fun leScanResultsComeThroughTheBroadcastReceiverAndSleepScanReconnects() {
        // The LE scan switches are read at start, so they need the restart.
        restartWith("backgroundBluetoothLELegacyScanEnable" to false, "backgroundBluetoothRetryEnable" to true,
            "backgroundBluetoothLEScanEnable" to true)
        returningUser()
        launch()
        tapToConnect()
        val receiver = BluetoothOreoLEBroadcastReceiver::class.java.name
        // Only intents addressed to the LE receiver by component are kept; the app sent a loop
        // scan and then a second scan while connecting.
        assertEquals(listOf("V1 Loop Scan", "V1 Second Scan"),
            shadowOf(app).broadcastIntents.filter { it.component?.className == receiver }.map { it.action })
        assertEquals(V1DForegroundService.ConnectStates.SecondDone, V1DForegroundService.bluetoothConnectionState)
        assertEquals(v1.address, Settings.sharedInstance.bluetoothMACAddress)

        // Cancelling makes the next loss leave a low-power scan registered.
        tap()                                       // cancel: the next loss leaves a low-power scan behind
        pass(10_000)
        assertEquals("bt-trig", connect)
        assertEquals("GPS Off trig", data)
        // later the system's LE scanner sees the V1 and sends the scan's PendingIntent
        val sleepScan = PendingIntent.getBroadcast(app, BluetoothOreoLEBroadcastReceiver.BROADCAST_SCAN_CODE,
            Intent(app, BluetoothOreoLEBroadcastReceiver::class.java).setAction("V1 Sleep Scan"), PendingIntent.FLAG_NO_CREATE)
        // The fill-in intent adds the extras the system scanner would add: a callback type and one
        // ScanResult for the V1 at -60 dBm.
        sleepScan.send(app, 0, Intent().putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(ScanResult(v1, null, -60, 0))))
        pass(500)
        assertEquals("Wait Data Connected", data)
        // Reconnecting from the sleep scan ends in the same state as the first connect.
        assertEquals(V1DForegroundService.ConnectStates.SecondDone, V1DForegroundService.bluetoothConnectionState)
    }

    @Test
    fun lowBatteryBroadcastReachesTheAppOnlyWithItsSwitchOn() {
        returningUser()
        launch()
        tapToConnect()
        frames()
        // Baseline before any low-battery broadcast.
        val before = V1DriverApp.disconnectedStatus
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_LOW))
        pass(0)
        // With the low-battery switch off, the broadcast changes nothing.
        assertEquals(before, V1DriverApp.disconnectedStatus)
        prefs("backgroundBluetoothLowBatteryEnable" to true)
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_LOW))
        pass(0)
        // Once the switch is on, the same broadcast sets the battery disconnect reason.
        assertEquals(V1DriverApp.ConnectedType.bt_batt, V1DriverApp.disconnectedStatus)
    }

    @Test
    fun quickConnectGoesToTheStoredAddressWithoutScan() {
        returningUser()
        prefs("quickConnectBluetoothEnable" to true)
        // The V1's address is stored before launch, so quick connect dials it directly.
        Settings.sharedInstance.bluetoothMACAddress = v1.address
        launch()
        tapToConnect()
        // After the quick connect the stored address is found cleared.
        assertEquals("", Settings.sharedInstance.bluetoothMACAddress)
    }
}
