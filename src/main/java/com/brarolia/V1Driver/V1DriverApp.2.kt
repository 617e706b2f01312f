package com.brarolia.V1Driver

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationListener
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.UtteranceProgressListener
import com.google.android.gms.maps.model.LatLng
import com.brarolia.V1Driver.ESPLibrary.ValentineClient
import com.brarolia.V1Driver.ESPLibrary.bluetooth.BluetoothDeviceBundle
import com.brarolia.V1Driver.ESPLibrary.bluetooth.ConnectionType
import com.brarolia.V1Driver.ESPLibrary.bluetooth.VRScanCallback
import com.brarolia.V1Driver.Settings.Companion.vprint
import kotlin.math.max
import kotlin.math.min

/**
 * Application-wide connection, audio and location state; it also receives audio-focus changes.
 */
class V1DriverApp : Application(),
    AudioManager.OnAudioFocusChangeListener {
    /**
     * Captured at construction, so it holds whatever default handler was installed before this
     * object was built.
     */
    private val oldHandler: Thread.UncaughtExceptionHandler =
        Thread.getDefaultUncaughtExceptionHandler()
    private var m_active: Boolean = false
    private var m_alertDataOn: Boolean = false
    private var mValentineClient: ValentineClient? = null
    private var mValentineClientShutdown: Boolean = true
    private var mBluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private var vrScanCallback: VRScanCallback = object: VRScanCallback {
        override fun onScanComplete(connectionType: ConnectionType) {
            // Cancel the timer first so the timeout task cannot also call handleV1Lost for the
            // same scan.
            m_handler.removeCallbacks(m_bluetoothScanTimeoutTask)
            // A finished scan counts as a lost V1 only while a connection is still being tried;
            // otherwise the result is only logged.
            if ((connectedStatus == ConnectedType.bt_Trying) || (disconnectedStatus == ConnectedType.v1_Trying)) {
                disconnectedStatus = ConnectedType.bt_time
                cancelPendingIntentScan("V1 Loop Scan")
                handleV1Lost("Bluetooth Scan Timeout (scan)")
            } else {
                vprint("onScanComplete No Action", connectedStatus.toString(), disconnectedStatus.toString(), V1DForegroundService.bluetoothConnectionState.toString())
            }
        }

        override fun onDeviceFound(bluetoothDeviceBundle: BluetoothDeviceBundle, connectionType: ConnectionType) {
            // The address is stored even when the state below ignores the device.
            Settings.sharedInstance.bluetoothMACAddress = bluetoothDeviceBundle.device.address

            // Found devices are acted on only in the LoopNoPending and LoopDone states.
            when(V1DForegroundService.bluetoothConnectionState) {
                V1DForegroundService.ConnectStates.LoopNoPending,
                V1DForegroundService.ConnectStates.LoopDone -> {
                    vprint("onDeviceFound Executed on State ", V1DForegroundService.bluetoothConnectionState.toString(), "rssi = ${bluetoothDeviceBundle.rssi.toString()}")
                    cancelPendingIntentScan("V1 Loop Scan")
                    handleBluetoothCallback(bluetoothDeviceBundle.device, connectionType, "onDeviceFound")
                }
                else -> {
                    vprint("onDeviceFound Ignored in State ", connectedStatus.toString(), disconnectedStatus.toString(), V1DForegroundService.bluetoothConnectionState.toString())
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            when (errorCode) {
                2 -> lastData = "BT Reg Fail, Retrying"
                3 -> lastData = "BT OS Error, Retrying"
                else -> lastData = "BT Error Code $errorCode, Retrying"
            }
            vprint(lastData, connectedStatus.toString(), disconnectedStatus.toString(), V1DForegroundService.bluetoothConnectionState.toString())
            refreshStatus(false)
        }
    }

    private val notSupportedRunnable: Runnable = NotSupportedRunnable()

    private val speechListener: UtteranceProgressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) {
            Thread.currentThread().name = "speechListener.onStart"
            speechSynthesizer("Start")
        }

        override fun onDone(utteranceId: String) {
            Thread.currentThread().name = "speechListener.onDone"
            speechSynthesizer("Stop")
            // Audio focus is released after speech only when sound is off; otherwise the focus
            // stays held.
            if (!Settings.sharedInstance.soundOn) {
                unTargetAudio()
                lastSoundActive = null
            }
        }

        override fun onError(utteranceId: String) {
            speechSynthesizer("Error")
        }
    }

    private val m_trialTimeoutTask: Runnable = object : Runnable {
        override fun run() {
            m_active = false
            m_alertDataOn = false

            // Shutdown happens only while connecting; an idle app just has its active flags
            // cleared.
            @Suppress("CAST_NEVER_SUCCEEDS")
            if (isConnecting()) {
                connectedStatus = ConnectedType.userExp
                disconnectedStatus = ConnectedType.userExp
                destination = 0x00.toByte()
                vprint("Trial expired " + connectedStatus.toString() + " " + disconnectedStatus)
                shutdownV1Data("m_trialTimeoutTask")
                shutdownBluetoothConnectionMonitor("m_trialTimeoutTask")
            }
        }
    }

    /**
     * These timeouts clear the active flags and set v1_time before handleV1Lost, so the lost
     * handling sees a timeout cause.
     */
    private val m_dataDisplayTimeoutTask: Runnable = object : Runnable {
        override fun run() {
            m_active = false
            m_alertDataOn = false
            disconnectedStatus = ConnectedType.v1_time
            handleV1Lost("Timeout Display Data")
        }
    }

    private val m_dataAlertTimeoutTask: Runnable = object : Runnable {
        override fun run() {
            m_active = false
            m_alertDataOn = false
            disconnectedStatus = ConnectedType.v1_time
            handleV1Lost("Timeout Alert Data")
        }
    }

    private val m_bluetoothScanTimeoutTask: Runnable = object : Runnable {
        override fun run() {
            m_active = false
            m_alertDataOn = false
            disconnectedStatus = ConnectedType.v1_time
            handleV1Lost("Bluetooth Scan Timeout (timer)")
        }
    }

    private val m_dataTimeoutShutdown: Runnable = object : Runnable {
        override fun run() {
            gpsAndTimerShutdown("m_dataTimeoutShutdown")
        }
    }

    private val m_pairingReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onBluetoothReceive(context, intent)
        }
    }

    private val m_aclReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onBluetoothReceive(context, intent)
        }
    }

    private val m_AndroidAutoReceiver: BroadcastReceiver = AndroidAutoReceiver()

    private var mFocusLock: Any = Any()
    private val minLEVersion = "1.0010"
    private val minV1Version = "3.8940"
    private val locationManager: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: android.location.Location?) {
            location?.let {
                locationObserver.setLocation(it)
                // current variable cache
                currentCoordinate = LatLng(it.latitude, it.longitude)
                currentDirection = it.bearing
                currentAccuracy = it.accuracy

                when {
                    // While the hardware override is set and no recording is playing back, speed
                    // is left as it is.
                    savvyHardwareOverrideSet && recorderOn != RecorderMode.play -> {}
                    Settings.sharedInstance.debugGPSSpeedAAOn && currentCarPlayEnable -> {
                        if (lastPreviousLocation != null) {
                            // Bit 0x00400000 clear uses the weighted moving average; set uses the
                            // speed between the two fixes directly.
                            currentSpeed = when ((Settings.sharedInstance.debugMask and 0x00400000)) {
                                0x00000000 -> applyWeightedMovingAverageSpeed(it, lastPreviousLocation!!)
                                else -> speedFromGPS(it, lastPreviousLocation!!)
                            }
                            currentSpeedGPSOnly = true
                        }
                        // This runs before lastLocation is replaced below, so lastPreviousLocation
                        // stays one fix behind it. The speed above therefore spans this fix and
                        // the one two updates back, and stays unchanged until two earlier fixes
                        // exist.
                        lastPreviousLocation = lastLocation
                    }
                    else -> {
                        currentSpeed = it.speed.toDouble()
                        currentSpeedGPSOnly = false
                    }
                }

                // Speed is never negative from here on.
                if (currentSpeed < 0) currentSpeed = 0.0
                lastLocation = location
                // Once timerTick passes 5 while online, bit 0x00000040 decides whether alert data
                // is requested. The tick is reset either way.
                if (timerTick > 5) {
                    if (connectedStatus == ConnectedType.v1_Online) {
                        if ((Settings.sharedInstance.debugMask and 0x00000040) != 0) {
                            // Throws if no client exists.
                            mValentineClient!!.sendAlertData(true)
                            @Suppress("SpellCheckingInspection")
                            vprint("V1 Sluggish - Issued Wake up Call", "RSSI: %.0fdB".format(lastRSSIValue))
                        } else {
                            vprint("V1 Sluggish - Let it Sleep", "RSSI: %.0fdB".format(lastRSSIValue))
                        }
                    }
                    timerTick = 0
                }

                when (connectedStatus) {
                    ConnectedType.bt_OffLine -> Unit
                    ConnectedType.notFound -> Unit
                    ConnectedType.v1_Lost -> Unit
                    ConnectedType.powerOff -> Unit
                    ConnectedType.excluded -> Unit
                    else -> Unit
                }

                refreshStatus(false)
                timeNow().let { now ->
                    lastLocationUpdate = now
                    // Visits are tested only when online or playing back, and only with acceptable
                    // GPS accuracy.
                    if (((connectedStatus == ConnectedType.v1_Online) || (recorderOn == RecorderMode.play)) && !isPoorGPSAccuracy(true)) {
                        // Below 1 m/s the maximum delay is used, which also avoids dividing by a
                        // near-zero speed.
                        if (currentSpeed < 1.0) {
                            delayTripTime = 10.0
                        } else {
                            // Seconds until the next visit test, clamped to 1..10. For example, 50
                            // minMetersHit at 25 m/s with resolution 1 gives 2 s, while 5 m/s
                            // gives 10 s.
                            delayTripTime = Settings.sharedInstance.minMetersHit / currentSpeed * Settings.sharedInstance.visitPollingResolution
                            delayTripTime = min(delayTripTime, 10.0)
                            delayTripTime = max(delayTripTime, 1.0)
                        }
                        // Throttles visit tests to one per delayTripTime.
                        if (now >= lastTripTime + delayTripTime) {
                            if (TestVisit(emptyList())) {
                                // Bit 0x00000001 shows an unconfirmed visit in the status.
                                if (Settings.sharedInstance.debugMask and 0x00000001 != 0) {
                                    lastVisit = " " + Location.VisitType.visitedUnConfirmed.name
                                    timerTickEvent = 0
                                    refreshStatus(false)
                                }
                            }
                            lastTripTime = now
                        }
                    }
                    if (recorderOn == RecorderMode.record) {
                        // lastLocation was assigned above, so it is non-null here.
                        recorder.add(RecorderEvent(now, RecorderEvent.EventType.locationEvent, RecorderEvent.LocationSerializable(lastLocation!!)))
                        recorder.pruneRecorder()
                    }
                }
            }
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }

    private var recentGPSLocationSegments: List<Pair<android.location.Location, android.location.Location>> = emptyList()

    private val locationManagerExample: LocationListener = object : LocationListener {
        var lastLocation: android.location.Location? = null
        var lastPreviousLocation: android.location.Location? = null

        override fun onLocationChanged(location: android.location.Location?) {
            location?.let {
                if (lastPreviousLocation != null) {
                    // Same one-fix lag as the main listener: speed spans this fix and the one two
                    // updates back.
                    currentSpeed = applyWeightedMovingAverageSpeed(it, lastPreviousLocation!!)
                }
                lastPreviousLocation = lastLocation
                lastLocation = it
                if (currentSpeed < 0) currentSpeed = 0.0
            }
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }

    enum class ConnectedType
    {
        bt_Online,
        v1_Online,
        bt_Trying,
        bt_OffLine,
        userOff,
        userOn,
        notFound,
        powerOff,
        v1_Lost,
        excluded,
        v1_Trying,
        bt_Init,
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

    enum class RecorderMode {
        stop,
        play,
        record,
        pause
    }
}
