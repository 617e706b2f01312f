package com.brarolia.V1Driver

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.preference.PreferenceManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import android.widget.Toast

import com.google.android.gms.maps.model.LatLng
import com.brarolia.V1Driver.ESPLibrary.ValentineClient
import com.brarolia.V1Driver.ESPLibrary.ValentineClient.BluetoothScanConnectStatus
import com.brarolia.V1Driver.ESPLibrary.data.InfDisplayInfoData

class V1DriverApp : Application(), AudioManager.OnAudioFocusChangeListener {
    enum class ConnectedType {
        bt_Online,          // Connected to Bluetooth, no Data yet
        v1_Online,
        bt_Trying,
        bt_OffLine,
        userOff,            // Disconnected by user Action
        userOn,
        notFound,
        powerOff,
        v1_Lost,            // Was active until power off
        excluded,
        v1_Trying,          // Trying to connect
        bt_Init,            // Initializing Bluetooth Subsystem
        bt_Pre,
        bt_Found,
        bt_trig,
        bt_retry,
        v1_time,
        bt_time,
        v1_bad,
        bt_fail,
        v1_wait,
        bt_batt,
        userExp
    }

    fun resetTrialTimeout() {
        m_handler.removeCallbacks(m_trialTimeoutTask)
        // 1000 * 5 * 60 = 300000 ms, which is 5 minutes. Removing first keeps only one pending
        // run.
        m_handler.postDelayed(m_trialTimeoutTask, 1000 * 5 * 60)
    }

    fun externalTriggerEvent(msg: String) {
        // State is cleared before handleV1Lost, so the lost handling sees an inactive link with
        // status v1_time.
        m_active = false
        m_alertDataOn = false
        disconnectedStatus = ConnectedType.v1_time
        // implicit start notification
        GPSInitialize("externalTriggerEvent")
        handleV1Lost(msg)
    }

    fun onConnectionAttemptCompleted(connected: Int?) {
        // connected is used as an ordinal into BluetoothScanConnectStatus. A null value throws
        // here, and an index outside the enum's range throws ArrayIndexOutOfBoundsException.
        val status = BluetoothScanConnectStatus.values()[connected!!]
        // Results are handled only in the SecondNoPending or SecondDone states. In any other state
        // they are logged and dropped, with no change to status.
        when (V1DForegroundService.bluetoothConnectionState) {
            V1DForegroundService.ConnectStates.SecondNoPending,
            V1DForegroundService.ConnectStates.SecondDone -> {
                when (status) {
                    BluetoothScanConnectStatus.CHECK_CONNECTION_STATE_CONNECTED,
                    BluetoothScanConnectStatus.CONNECTION_STATE_CONNECTED -> {
                        m_handler.removeCallbacks(m_bluetoothScanTimeoutTask)

                        // Connected
                        Settings.vprint("onDeviceFound Executed on State ", V1DForegroundService.bluetoothConnectionState.toString())
                        mValentineClient!!.setErrorHandler(this, "errorReportingFunction")
                        // Wait for display data from the unit

                        shutdownBluetoothConnectionMonitor("Wait Data Connected")
                        lastData = "Wait Data Connected"
                        disconnectedStatus = ConnectedType.v1_wait
                        m_handler.removeCallbacks(m_dataDisplayTimeoutTask)
                        // Seconds are multiplied by a Long so the result cannot overflow Int. For
                        // example, 10 s gives 10000 ms.
                        m_handler.postDelayed(m_dataDisplayTimeoutTask, Settings.sharedInstance.timeoutDisplayDataSecs * 1000L)
                        // This is set before registering, because displayCallback drops every
                        // frame while displayDataActive is false.
                        displayDataActive = true
                        mValentineClient!!.registerForDisplayData(instance, "displayCallback")
                    }
                    (BluetoothScanConnectStatus.CHECK_CONNECTION_STATE_FAILURE) -> {
                        // A single failure is only acted on when the debug mask enables it
                        lastData = "ESP Scan Timeout, Retrying"
                        // When this bit is clear, only lastData changes. The scan timeout stays
                        // armed, so handleV1Lost still runs later from m_bluetoothScanTimeoutTask.
                        if (Settings.sharedInstance.debugMask and 0x1000000 != 0) {
                            V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.Startup
                            m_handler.removeCallbacks(m_bluetoothScanTimeoutTask)
                            m_active = false
                            m_alertDataOn = false
                            disconnectedStatus = ConnectedType.v1_time
                            handleV1Lost(lastData)
                        }
                    }
                    (BluetoothScanConnectStatus.CONNECTION_STATE_FAILURE) -> {
                        // A single failure is only acted on when the debug mask enables it
                        lastData = "ESP Scan Failure, Retrying"
                        // As above: with this bit clear, the pending scan timeout decides when the
                        // unit is treated as lost.
                        if (Settings.sharedInstance.debugMask and 0x2000000 != 0) {
                            V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.Startup
                            m_handler.removeCallbacks(m_bluetoothScanTimeoutTask)
                            m_active = false
                            m_alertDataOn = false
                            disconnectedStatus = ConnectedType.v1_time
                            handleV1Lost(lastData)
                        }
                    }
                    else -> {
                    }
                }
                Settings.vprint(lastData, connectedStatus.toString(), disconnectedStatus.toString(), "connected = $status " + V1DForegroundService.bluetoothConnectionState)
                refreshStatus(false)
            }
            else ->
                Settings.vprint("Ignored wrong state", connectedStatus.toString(), disconnectedStatus.toString(), "connected = $status " + V1DForegroundService.bluetoothConnectionState)
        }
    }

    fun displayCallback(_dispData: InfDisplayInfoData) {
        if (!displayDataActive) {
            Settings.vprint("Received DisplayData While it Should not", "$connectedStatus $disconnectedStatus")
            return
        }
        // The thread is renamed only if its name differs, so repeated callbacks do not rename it
        // each time.
        if (Thread.currentThread().name != "displayCallback") Thread.currentThread().name = "displayCallback"
        // Frames move through stages. The first frame with sysStatus set only marks m_active. The
        // next one starts alert data and, from then on, every frame is passed to
        // didReceiveDisplayData.
        if (!m_active) {
            // We only care if this display data indicates no trouble
            if (!_dispData.auxData.sysStatus) {
                // ignored until system_ok
                disconnectedStatus = ConnectedType.v1_bad
                refreshStatus(false)
                if (Settings.sharedInstance.debugMask and 0x2 != 0) Settings.vprint("Bad Display Status, Skipped")
                // This return skips re-arming the display timeout. A unit that keeps reporting bad
                // status is therefore still declared lost when the timeout expires.
                return
            }
            disconnectedStatus = ConnectedType.v1_wait
            m_active = true
        } else if (!m_alertDataOn) {
            // Data is flowing, so scan retries start over from zero.
            scanRetryCount = 0  // Reset on active transfer
            scanRetryShutdownOnLimit = Settings.sharedInstance.backgroundBluetoothShutdownTriggerEnable
            destination = null
            // Fetch the new alert table
            m_handler.removeCallbacks(m_dataAlertTimeoutTask)
            m_handler.postDelayed(m_dataAlertTimeoutTask, Settings.sharedInstance.timeoutAlertDataSecs * 1000L)
            mValentineClient!!.registerForAlertData(this, "didReceiveAlertTable")
            mValentineClient!!.sendAlertData(true)
            m_alertDataOn = true
        }
        if (m_active && m_alertDataOn) didReceiveDisplayData(_dispData)
        // Each accepted frame pushes the display-data timeout back by the full interval.
        m_handler.removeCallbacks(m_dataDisplayTimeoutTask)
        m_handler.postDelayed(m_dataDisplayTimeoutTask, Settings.sharedInstance.timeoutDisplayDataSecs * 1000L)
    }

    /**
     * The current process is found by matching its pid. A process whose name contains "Trigger"
     * counts as the trigger process.
     */
    private fun isTriggerProcess(): Boolean {
        val pid = Process.myPid()
        val manager = applicationContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        var process: RunningAppProcessInfo
        for (processInfo in manager.runningAppProcesses) {
            if (processInfo.pid == pid) {
                process = processInfo
                return process.processName.contains("Trigger")
            }
        }
        return false
    }

    override fun onCreate() {
        super.onCreate()

        mUiHandler = Handler(applicationContext.mainLooper)

        val savedAppPrefsName = "com.brarolia.V1Driver.prefs"
        Settings.sharedInstance.initContext(applicationContext, savedAppPrefsName)
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            Settings.vprint("Unexpected Error in " + Log.getStackTraceString(e))
            oldHandler.uncaughtException(thread, e)
        }
        PreferenceManager.setDefaultValues(applicationContext, savedAppPrefsName, Context.MODE_PRIVATE, R.xml.pref_presentation, true)
        applyPreferenceDefaults()
        instance = this
        Thread.currentThread().name = "Application"

        // The trigger process stops here, after preferences and instance are set. It gets no
        // location thread, job, audio manager or view model.
        if (isTriggerProcess()) {
            Toast.makeText(this, "V1Driver Service Active", Toast.LENGTH_LONG).show()
            return
        }

        mLocationThread = HandlerThread("Location")
        mLocationThread?.run { start() }


        // running is still true at startup only if the last run never reset it.
        if (Settings.sharedInstance.running) {
            Settings.vprint("Unexpected Shutdown")
            Toast.makeText(this, "Unexpected Shutdown", Toast.LENGTH_LONG).show()
        }
        Settings.sharedInstance.running = true
        Settings.vprint("OnCreate()")

        // The observer is seeded from the last saved coordinates until a fresh fix arrives.
        val l = Location("Init From Settings.lastLocation")
        l.latitude = Settings.sharedInstance.lastLocation.latitude
        l.longitude = Settings.sharedInstance.lastLocation.longitude
        locationObserver.location = l
        // set up the JobService
        mJobServiceComponent = ComponentName(this, V1DJobService::class.java)

        // Pending intents are used when LE is enabled, legacy scan is off, and the API level is O
        // (26) or higher. Otherwise the trigger service needs both A2DP flags.
        if (!Settings.sharedInstance.backgroundBluetoothLELegacyScanEnable && Settings.sharedInstance.useBluetoothLEEnable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            usingPendingIntents = true
        else
            usingTriggerService = Settings.sharedInstance.backgroundBluetoothA2DPEnable &&
                    Settings.sharedInstance.backgroundBluetoothA2DPServiceEnable &&
                    !usingPendingIntents


        // The power job is scheduled only when pending intents are not in use.
        if (Settings.sharedInstance.backgroundBluetoothPowerEnable && !usingPendingIntents) {
            scheduleJob("Start up")
        }

        mAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (usingTriggerService) {
            V1DTriggerService.stopActionService(this.applicationContext)
            Settings.vprint("V1DTriggerService.stopActionService")
        }
        viewModelLoad()
        startedTime = timeNow()
    }

    /**
     * metric is forced to true while the defaults are applied, then restored at the end. Callers
     * see the value it had on entry.
     */
    fun applyPreferenceDefaults() {
        val metric = Settings.sharedInstance.metric
        val debugGPSSpeedAAOn = Settings.sharedInstance.debugGPSSpeedAAOn
        val backgroundBluetoothLELegacyScanEnable = Settings.sharedInstance.backgroundBluetoothLELegacyScanEnable
        Settings.sharedInstance.metric = true

        PreferenceManager.setDefaultValues(applicationContext, "com.brarolia.V1Driver.prefs", Context.MODE_PRIVATE, R.xml.pref_savvy, true)
        PreferenceManager.setDefaultValues(applicationContext, "com.brarolia.V1Driver.prefs", Context.MODE_PRIVATE, R.xml.pref_gps, true)
        PreferenceManager.setDefaultValues(applicationContext, "com.brarolia.V1Driver.prefs", Context.MODE_PRIVATE, R.xml.pref_automute, true)
        PreferenceManager.setDefaultValues(applicationContext, "com.brarolia.V1Driver.prefs", Context.MODE_PRIVATE, R.xml.pref_sound, true)
        PreferenceManager.setDefaultValues(applicationContext, "com.brarolia.V1Driver.prefs", Context.MODE_PRIVATE, R.xml.pref_notify, true)
        PreferenceManager.setDefaultValues(applicationContext, "com.brarolia.V1Driver.prefs", Context.MODE_PRIVATE, R.xml.pref_voice, true)
        PreferenceManager.setDefaultValues(applicationContext, "com.brarolia.V1Driver.prefs", Context.MODE_PRIVATE, R.xml.pref_reset, true)
        PreferenceManager.setDefaultValues(applicationContext, "com.brarolia.V1Driver.prefs", Context.MODE_PRIVATE, R.xml.pref_bluetooth, true)
        PreferenceManager.setDefaultValues(applicationContext, "com.brarolia.V1Driver.prefs", Context.MODE_PRIVATE, R.xml.pref_hardware, true)
        PreferenceManager.setDefaultValues(applicationContext, "com.brarolia.V1Driver.prefs", Context.MODE_PRIVATE, R.xml.pref_debug, true)
        PreferenceManager.setDefaultValues(applicationContext, "com.brarolia.V1Driver.prefs", Context.MODE_PRIVATE, R.xml.pref_presentation, true)

        val m = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = m.adapter
        adapter?.run {
            // Every bonded device whose trimmed name does not start with "V1connection-" has its
            // trigger turned off.
            for (d in bondedDevices) {
                // Devices without a name are not V1connection devices either
                if (d.name?.trim()?.startsWith("V1connection-") != true) {
                    Settings.sharedInstance.setBluetoothTriggerByAddress("Bluetooth_Trigger_" + d.address, false)
                }
            }
        }

        val newDebugGPSSpeedAAOn = Settings.sharedInstance.debugGPSSpeedAAOn
        val newLEScanning = Settings.sharedInstance.backgroundBluetoothLELegacyScanEnable
        // In debug builds, a debugGPSSpeedAAOn value changed by the defaults is put back to what
        // it was before.
        if (newDebugGPSSpeedAAOn != debugGPSSpeedAAOn && BuildConfig.BUILD_TYPE == "debug") {
            Settings.sharedInstance.debugGPSSpeedAAOn = debugGPSSpeedAAOn
        }
        // samsungLEHack is false, so any legacy-scan value written by the defaults is kept.
        if (newLEScanning != backgroundBluetoothLELegacyScanEnable && samsungLEHack) {
            Settings.sharedInstance.backgroundBluetoothLELegacyScanEnable = backgroundBluetoothLELegacyScanEnable
        }
        Settings.sharedInstance.metric = metric
    }

    override fun onTerminate() {
        super.onTerminate()
        mDevice?.let {
        }

        AppDatabase.destroyInstance()
        shutdownBluetoothConnectionMonitor("onTerminate")
    }

    companion object {
        lateinit var top: String
        lateinit var bottom: String

        // Connected data
        private var scanRetryCount = 0
        private var scanRetryShutdownOnLimit = false

        val samsungLEHack: Boolean = false

        private var destination: Byte? = null

        private var instance: V1DriverApp? = null
        private var startedTime: Double = 0.0

        private lateinit var lastData: String

        private val locationObserver: ObservableLocation = ObservableLocation()
        lateinit var currentCoordinate: LatLng

        lateinit var bluetoothManager: String

        private var mUiHandler: Handler? = null

        private lateinit var connectedStatus: ConnectedType
        private lateinit var disconnectedStatus: ConnectedType

        /**
         * This handler posts to the main looper, so every timeout task runs on the UI thread.
         */
        private val m_handler: Handler = Handler(Looper.getMainLooper())

    }

    private val m_trialTimeoutTask: Runnable = Runnable { refreshStatus(false) }
    private val m_dataDisplayTimeoutTask: Runnable = Runnable { handleV1Lost("Display Data Timeout") }
    /**
     * The alert timeout counts only once the link is active and alert data was requested.
     * Otherwise it does nothing.
     */
    private val m_dataAlertTimeoutTask: Runnable = Runnable { if (m_active && m_alertDataOn) handleV1Lost("Alert Data Timeout") }
    private val m_bluetoothScanTimeoutTask: Runnable = Runnable { handleV1Lost("Bluetooth Scan Timeout") }

    var displayDataActive = false
    private var m_active = false
    private var m_alertDataOn = false

    /**
     * This is captured while the object is constructed, before onCreate installs the new handler.
     * It therefore holds the previous default handler, which the new one delegates to.
     */
    val oldHandler: Thread.UncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    val speechListener: UtteranceProgressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {
        }

        override fun onDone(utteranceId: String?) {
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
        }
    }
    lateinit var mAudioManager: AudioManager
    var audioInitialized = false

    var speechInitialized = false
    var speechEngine: TextToSpeech? = null

    var mDevice: BluetoothDevice? = null
    private var mValentineClient: ValentineClient? = null

    private var usingPendingIntents = false
    private var usingTriggerService = false
    private var mJobServiceComponent: ComponentName? = null

    var mLocationThread: HandlerThread? = null

}
