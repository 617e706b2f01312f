package com.brarolia.V1Driver

import android.annotation.TargetApi
import android.app.Application
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import com.brarolia.V1Driver.ESPLibrary.ValentineClient
import com.brarolia.V1Driver.ESPLibrary.bluetooth.ConnectionType
import com.brarolia.V1Driver.ESPLibrary.bluetooth.VRScanCallback
import com.brarolia.V1Driver.Settings.Companion.sharedInstance
import com.brarolia.V1Driver.Settings.Companion.vprint

class V1DriverApp() : Application(), AudioManager.OnAudioFocusChangeListener {

    private var m_alertDataOn = false
    private var mValentineClient: ValentineClient? = null
    private val notSupportedRunnable = Runnable { }
    private val m_bluetoothScanTimeoutTask: Runnable


    enum class CheckStates { ResetDisplay, UserAsk, UserStart, UserDone, SerialAsk, SerialStart, SerialDone, V1VersionAsk, V1VersionStart, V1VersionDone, LEVersionAsk, LEVersionStart, LEVersionDone,AllDone }

    companion object {
        private var instance: V1DriverApp? = null
        private var lastData: String = ""
        private var previousSavvyOverride: Float = 0f

        private var savvyOverideSliderPosition: Float = 0f
        private var scanRetryCount = 0
        private var scanRetryShutdownOnLimit: Boolean = false

        /**
         * Handler() with no looper binds to the looper of the thread that first touches the
         * companion object.
         */
        private val m_handler = Handler()
        private var timerTick: Int = 0

        private var connectedStatus: ConnectedType = ConnectedType.bt_Online  //status of communication via serial-bluetooth from mobile to v1
        private var disconnectedStatus: ConnectedType = ConnectedType.bt_Online  //connect from mobile to v1

        private var audioPlayerState: PlayerStateType = PlayerStateType.brap

        private var lastDisconnectTime = 0.0

        private var serialCheckStatesDone: CheckStates = CheckStates.ResetDisplay
    }

    private var mRun: Boolean = false
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mHandler: Handler? = null
    private var mDevice: BluetoothDevice? = null

    private var mPendingIntentLE: PendingIntent? = null

    private var usingPendingIntents: Boolean = false
    private var m_active = false

    internal lateinit var vrScanCallback: VRScanCallback


    // Bluetooth connections
    private val m_pairingReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }
    private val m_aclReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    enum class PlayerStateType { brap, voice, voicePlaying, voicePlayingStarted, silence, stop, stopFull, stopFullVoice, startUpVoice, startUpVoicePlaying, startUpVoicePlayingStarted, poiVoice, poiVoicePlaying, poiVoicePlayingStarted, startUp, startUpPlaying, off }

    enum class ConnectedType { bt_Online, v1_Online, bt_Trying, bt_OffLine, userOff, userOn, notFound, powerOff, v1_Lost, excluded, v1_Trying, bt_Init, bt_Pre, bt_Found, bt_trig, bt_retry, v1_time, bt_time, v1_bad, bt_fail, v1_wait, bt_batt, userExp }

    fun errorReportingFunction(_error: String) {
        lastData = _error
        // Only the text before the first carriage return is kept, so "abc\rdef" becomes "abc".
        if (lastData.contains("\r")) {
            lastData = lastData.substringBefore("\r")
        }
        refreshStatus(false)
        vprint(_error)
    }

    private val minV1Version: String
    fun didReceiveV1Version(firmware: String) {
        vprint("V1 $firmware")

        // Parsed only when both checks are on. The first character is dropped and the rest must
        // parse as a Double, so "x4.1032" gives 4.1032; any other format throws
        // NumberFormatException.
        if (sharedInstance.checkV1SettingsOn && sharedInstance.checkV1Version && firmware.drop(1).toDouble() < minV1Version.toDouble()) {
            if  (MainNavigationActivity.instance != null) {
                MainNavigationActivity.instance!!.checkV1Hardware(firmware, minV1Version)
            }
        }
        serialCheckStatesDone = CheckStates.V1VersionDone
    }

    private fun autoConnectA2DP(whom: String, intent: Intent, states: String) {
        if (sharedInstance.backgroundBluetoothA2DPEnable) {
            // If the intent carries no EXTRA_DEVICE, assigning it to a non-null type throws.
            val device: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            val name = device.name
            val address = device.address
            val who = "$whom $name $states"

            if (sharedInstance.getBluetoothTriggerByAddress(address)) {
                autoConnectTrigger(who)
            } else {
                vprint("$who Not Enabled for Trigger")
            }
        }
    }

    private fun autoConnectTrigger(why: String) {
        // Only a status of bt_Trig starts a connection. The retry count and shutdown-on-limit flag
        // are reset before GPS and autoConnect run.
        if (connectedStatus == ConnectedType.bt_trig) {
            connectedStatus = ConnectedType.bt_Init
            scanRetryCount = 0
            scanRetryShutdownOnLimit = sharedInstance.backgroundBluetoothShutdownTriggerEnable
            GPSInitialize("autoConnectTrigger [$why]")
            autoConnect(why)
        } else {
            vprint("$why Auto Skipped")
        }
        refreshStatus(false)
    }

    var jobId = 0
    private fun scheduleJob(reason: String): Boolean {
        val tm = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Every pending job is cancelled first, even when the method then returns false because
        // the device is already charging.
        tm.cancelAll()

        val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        if (bm.isCharging) {
            return false
        }
        // jobId grows on every call, so each scheduled job gets a fresh id. mJobServiceComponent
        // must be set before this runs.
        val builder = JobInfo.Builder(jobId++, mJobServiceComponent)
        // A persisted job survives reboots, which needs the RECEIVE_BOOT_COMPLETED permission.
        builder.setPersisted(true)
        builder.setRequiresCharging(true)
        vprint("Scheduling job for $reason")
        tm.schedule(builder.build())
        return true
    }

    fun cancelAllJobs() {
        val tm = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        tm.cancelAll()
    }

    fun listAllJobs(msg: String): Int {
        val tm = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        vprint("All V1Driver Jobs $msg")
        for (task in tm.allPendingJobs) {
            vprint("$task")
        }
        return tm.allPendingJobs.size
    }

    var mJobServiceComponent: ComponentName? = null

    @TargetApi(Build.VERSION_CODES.O)
    fun cancelPendingIntentScan(action: String) {
        vprint("cancelPendingIntentScan action = $action", "usingPendingIntents = $usingPendingIntents", "mValentineClient = ${mValentineClient != null}", "mPendingIntentLE = ${mPendingIntentLE != null}")
        // Any failure while stopping scans is only logged, so shutdown goes on.
        try {
            if (mValentineClient != null) {
                mValentineClient!!.stopScanningForDevices(usingPendingIntents)
            }
            if (usingPendingIntents) {
                // FLAG_NO_CREATE only looks up a broadcast with the same request code and an equal
                // intent, action included. It returns null instead of creating one, so nothing new
                // is registered here.
                if (mPendingIntentLE == null) {
                    val intentLE = Intent(this, BluetoothOreoLEBroadcastReceiver::class.java)
                    intentLE.action = "V1 Sleep Scan"
                    mPendingIntentLE = PendingIntent.getBroadcast(
                        applicationContext,
                        BluetoothOreoLEBroadcastReceiver.BROADCAST_SCAN_CODE,
                        intentLE,
                        PendingIntent.FLAG_NO_CREATE
                    )
                }
                if (mPendingIntentLE != null) {
                    mBluetoothAdapter?.bluetoothLeScanner?.stopScan(mPendingIntentLE)
                    mPendingIntentLE?.cancel()
                }
            }
        } catch (e: Exception) {
            vprint("cancelPendingIntentScan", e.toString())
        }
    }

    fun viewModelLoad() {
        val ctx: Context = applicationContext
        reloadColors(ctx)

        if (sharedInstance.voiceOn || sharedInstance.soundOn) {
            audioPlayerState = PlayerStateType.stop
        }

        sharedInstance.renameLog()

        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            sharedInstance.version = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            vprint("No App version found")
        }
        lastDisconnectTime = timeNow() - 5
        connectedStatus = ConnectedType.bt_OffLine
        disconnectedStatus = ConnectedType.bt_OffLine
        scanRetryCount = 0
        scanRetryShutdownOnLimit = sharedInstance.backgroundBluetoothShutdownTriggerEnable
        vprint("Initialize ", "$connectedStatus $disconnectedStatus")
        autoConnect("Initialize")
        previousSavvyOverride = sharedInstance.minSpeedAlert.toFloat()
        savvyOverideSliderPosition = sharedInstance.minSpeedAlert.toFloat()

        refreshStatus(false)
        vprint(sharedInstance.version)
    }

    fun handleBluetoothCallback(scanResult: ScanResult) {
        m_handler.removeCallbacks(m_bluetoothScanTimeoutTask)
        val debug = (sharedInstance.debugMask and 0x20000) == 0
        val timeoutVal = if (debug) 5 else -5
        // Each scan result restarts the timeout, so it fires only after results stop. With bit
        // 0x20000 clear and 30 seconds configured, the delay is 35000 ms; with it set, 25000 ms.
        m_handler.postDelayed(m_bluetoothScanTimeoutTask, (sharedInstance.bluetoothScanTimeOutSeconds + timeoutVal) * 1000.toLong())
        if (mValentineClient != null) {
            mValentineClient?.mExternalPendingIntentCallback(scanResult)
        }
    }

    fun handleBluetoothCallback(
            device: BluetoothDevice,
            connectionType: ConnectionType,
            whom: String
    ) {
        GPSInitialize("handleBluetoothCallback [${whom}]")

        if (mValentineClient == null) {
            // The client is created on demand. If creation still fails, the method returns before
            // any state or timeout is touched.
            onCreateV1(false, true)
            if (mValentineClient == null) {
                return
            }
        }

        m_active = false
        m_alertDataOn = false

        // if usingPendingIntents is true then we will use the BluetoothOreoLEBroadcastReceiver to trigger our class
        // otherwise we will just call directly
        BluetoothOreoLEBroadcastReceiver.v1DriverAppInstance = this
        if (usingPendingIntents) {
            vprint("Setup LE and Oreo Second")
            val intentLE =
                Intent(this, BluetoothOreoLEBroadcastReceiver::class.java)
            intentLE.action = "V1 Second Scan"
            // FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces its extras. That
            // keeps a single broadcast per request code.
            mPendingIntentLE = PendingIntent.getBroadcast(
                applicationContext,
                BluetoothOreoLEBroadcastReceiver.BROADCAST_SCAN_CODE,
                intentLE,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            V1DForegroundService.setBluetoothConnectionState(V1DForegroundService.ConnectStates.SecondWait)
        } else {
            vprint("Setup No Pending Second")
            mPendingIntentLE = null
            V1DForegroundService.setBluetoothConnectionState(V1DForegroundService.ConnectStates.SecondNoPending)
        }

        m_handler.removeCallbacks(m_bluetoothScanTimeoutTask)
        // Here the sense is that bit 0x10000 set adds 5 seconds. With 30 configured, that gives
        // 35000 ms, or 25000 ms when the bit is clear.
        val debug = (sharedInstance.debugMask and 0x10000) != 0
        val timeoutVal = if (debug) 5 else -5
        m_handler.postDelayed(m_bluetoothScanTimeoutTask, (sharedInstance.bluetoothScanTimeOutSeconds + timeoutVal) * 1000.toLong())

        var resultVal = mValentineClient!!.startUpAsync(device, connectionType, "onConnectionAttemptCompleted", applicationContext, mPendingIntentLE, sharedInstance.bluetoothScanTimeOutSeconds * 1000)

        // Codes 0 to 6 map to a status text; any other code leaves null, and the !! then throws
        // NullPointerException.
        lastData = (when (resultVal) {
            0 -> "Not initiating a connection attempt, not connecting!"
            1 -> "A null BluetoothDevice passed into startUpAsync!"
            2 -> "Bluetooth LE is not supported, not connecting!"
            3 -> "The callback method or object was null, not connecting!"
            4 -> "The connection type passed in is unsupported, not connecting!"
            5 -> "Attempting a connection!"
            6 -> "Attempting a connection with a DELAY!."
            else -> null
        })!!

        // Status fields are set before refreshStatus so the display shows the new attempt.
        connectedStatus = ConnectedType.bt_Online
        disconnectedStatus = ConnectedType.v1_Trying
        timerTick = 0
        mDevice = device
        refreshStatus(false)
        if ((sharedInstance.debugMask and 2) != 0 && (resultVal == 5 || resultVal == 5)) return
        vprint("On Device Found", "$connectedStatus $disconnectedStatus $lastData")
    }

    fun shutdownBluetoothConnectionMonitor(who: String) {
        vprint("Run:$mRun", "Handler:" + (mHandler != null), who)

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter!!.cancelDiscovery()
        }

        cancelPendingIntentScan("shutdownBluetoothConnectionMonitor")

        // Receivers are unregistered only while mRun is set. IllegalArgumentException from an
        // unregistered receiver is ignored.
        if (mRun) {
            try {
                unregisterReceiver(m_pairingReceiver)
            } catch (e: IllegalArgumentException) {
            }

            // The ACL receiver is unregistered under the same A2DP setting that gates its use.
            if (sharedInstance.backgroundBluetoothA2DPEnable) {
                try {
                    unregisterReceiver(m_aclReceiver)
                } catch (e: IllegalArgumentException) {
                }
            }
            mRun = false
        }
        if (mHandler != null) {
            mHandler!!.removeCallbacks(notSupportedRunnable)
        }
    }

}
