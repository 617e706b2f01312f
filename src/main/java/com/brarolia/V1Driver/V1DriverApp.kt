/*
 * Runs the app-wide connection, location, alerting and audio logic as one Application object, with
 * most shared state kept in the companion object. A scan from onCreateV1 or a trigger leads to
 * handleBluetoothCallback and ValentineClient.startUpAsync. The client then calls back, by method
 * name, into onConnectionAttemptCompleted, displayCallback and didReceiveAlertTable; alert tables
 * move to the main thread and pass through didReceiveAlertTableUI, TestHit and the alert cache
 * into the mute, snooze, sound and status decisions of refreshStatus. Location fixes arrive on a
 * HandlerThread listener that sets speed and accuracy and runs visit tests against pins stored in
 * AppDatabase. Timeout runnables on the main-looper handler call handleV1Lost, which counts
 * retries and runs shutdownV1Data and then gpsAndTimerShutdown; that either parks the app or calls
 * autoConnect to start the next attempt.
 */
package com.brarolia.V1Driver

import android.Manifest
import android.annotation.TargetApi
import android.app.ActionBar
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.UiModeManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.location.Criteria
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.VibrationEffect
import android.os.Vibrator
import android.preference.PreferenceManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.google.android.gms.maps.model.LatLng
import com.brarolia.V1Driver.ESPLibrary.ValentineClient
import com.brarolia.V1Driver.ESPLibrary.ValentineClient.BluetoothScanConnectStatus
import com.brarolia.V1Driver.ESPLibrary.bluetooth.BluetoothDeviceBundle
import com.brarolia.V1Driver.ESPLibrary.bluetooth.ConnectionType
import com.brarolia.V1Driver.ESPLibrary.bluetooth.VRScanCallback
import com.brarolia.V1Driver.ESPLibrary.constants.Devices
import com.brarolia.V1Driver.ESPLibrary.constants.ESPLibraryLogController
import com.brarolia.V1Driver.ESPLibrary.data.AlertData
import com.brarolia.V1Driver.ESPLibrary.data.InfDisplayInfoData
import com.brarolia.V1Driver.ESPLibrary.data.UserSettings
import com.brarolia.V1Driver.Location.HitType.notifyMute
import com.brarolia.V1Driver.Location.HitType.userSnooze
import com.brarolia.V1Driver.RecorderEvent.EventType.stringEvent
import com.brarolia.V1Driver.RecorderEvent.StringSerialiable
import com.brarolia.V1Driver.Settings.Companion.sharedInstance
import com.brarolia.V1Driver.Settings.Companion.vprint
import com.brarolia.V1Driver.SwiftySunrise.SunPhase
import com.brarolia.V1Driver.SwiftySunrise.TwilightType
import com.brarolia.V1Driver.V1DriverApp.ConnectedType.*
import com.brarolia.V1Driver.V1DriverApp.RecorderMode.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.util.ArrayList
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.Pair
import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

/**
 * Application subclass that is also the listener passed to requestAudioFocus and
 * abandonAudioFocus. onCreate stores it in the companion instance, which companion helpers such as
 * alertOK, restartDelayed and checkSunset read through instance.
 */
class V1DriverApp : Application(), AudioManager.OnAudioFocusChangeListener {

    /**
     * Created on the thread that constructs the Application. It is only used to remove
     * notSupportedRunnable; every connection timeout is posted on the companion m_handler, which
     * is bound to the main looper.
     */
    private var mHandler = Handler()
    /**
     * Passed to scanForDevices in onCreateV1. Its three callbacks turn scan results into either a
     * connection attempt (onDeviceFound), a lost-connection retry (onScanComplete) or a status
     * message (onScanFailed).
     */
    private var vrScanCallback: VRScanCallback = object: VRScanCallback {
        // The scan timer is removed first so m_bluetoothScanTimeoutTask cannot fire a second
        // handleV1Lost for the same scan. The retry path is taken only while the app is still
        // trying; in any other state a connection is already under way and the completion is just
        // logged.
        override fun onScanComplete(connectionType: ConnectionType) {
            m_handler.removeCallbacks(m_bluetoothScanTimeoutTask)
            if ((connectedStatus == ConnectedType.bt_Trying) || (disconnectedStatus == ConnectedType.v1_Trying)) {
                // bt_time is one of the disconnectedStatus values that handleV1Lost accepts even
                // while isConnecting is true, so setting it here keeps the retry from being
                // skipped.
                disconnectedStatus = ConnectedType.bt_time
                cancelPendingIntentScan("V1 Loop Scan")
                handleV1Lost("Bluetooth Scan Timeout (scan)")
            } else {
                vprint("onScanComplete No Action", connectedStatus.toString(), disconnectedStatus.toString(), V1DForegroundService.bluetoothConnectionState.toString())
            }
        }

        // The MAC address is saved so the next onCreateV1 can try a quick connect when
        // quickConnectBluetoothEnable is set. A device is acted on only in LoopNoPending or
        // LoopDone; otherwise a second result from the same scan would start a parallel connection
        // attempt.
        override fun onDeviceFound(bluetoothDeviceBundle: BluetoothDeviceBundle, connectionType: ConnectionType) {
            Settings.sharedInstance.bluetoothMACAddress = bluetoothDeviceBundle.device.address

            when(V1DForegroundService.bluetoothConnectionState) {
                V1DForegroundService.ConnectStates.LoopNoPending,
                V1DForegroundService.ConnectStates.LoopDone -> {
                    vprint("onDeviceFound Executed on State ", V1DForegroundService.bluetoothConnectionState.toString(), "rssi = ${bluetoothDeviceBundle.rssi.toString()}")
                    // The loop scan is stopped before the connection starts so the scan's own
                    // completion or timeout does not race the new attempt.
                    cancelPendingIntentScan("V1 Loop Scan")
                    handleBluetoothCallback(bluetoothDeviceBundle.device, connectionType, "onDeviceFound")
                }
                else -> {
                    vprint("onDeviceFound Ignored in State ", connectedStatus.toString(), disconnectedStatus.toString(), V1DForegroundService.bluetoothConnectionState.toString())
                }
            }
        }

        // Only the status text changes here. No retry is started, so recovery is left to the scan
        // timeout task posted by onCreateV1.
        override fun onScanFailed(errorCode: Int) {
            when (errorCode) {
                ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> lastData = "BT Reg Fail, Retrying"
                ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> lastData = "BT OS Error, Retrying"
                else -> lastData = "BT Error Code $errorCode, Retrying"
            }
            vprint(lastData, connectedStatus.toString(), disconnectedStatus.toString(), V1DForegroundService.bluetoothConnectionState.toString())
            refreshStatus(false)
        }
    }
    /**
     * Captured at construction so the handler installed in onCreate can log the stack trace and
     * then pass the crash on to the platform's previous handler.
     */
    val oldHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Attached to the TextToSpeech engine by ensureSpeechEngine once initialisation succeeds.
     * onStart and onDone run on the speech engine's thread; the thread is renamed only so log
     * lines show which callback ran.
     */
    private val speechListener: UtteranceProgressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) {
            Thread.currentThread().name = "speechListener.onStart"
            speechSynthesizer("Start")
        }

        override fun onDone(utteranceId: String) {
            Thread.currentThread().name = "speechListener.onDone"
            // speechSynthesizer moves the *PlayingStarted player states to their *Playing forms,
            // which lets updateAudioAlert decide what to do after the utterance.
            speechSynthesizer("Stop")
            // With sound effects on, audio focus and speaker routing stay in place for the tone
            // player, so they are released only when voice alone was using them.
            if (!Settings.sharedInstance.soundOn) {
                unTargetAudio()
                lastSoundActive = null
            }
        }

        override fun onError(utteranceId: String) {
            speechSynthesizer("Error")
        }
    }

    /**
     * Steps of the post-connect query sequence that timerAction walks. An Ask state sends a
     * request and moves to Start; the matching didReceive* callback sets Done; timerAction then
     * moves on to the next Ask. A Start state waits until its reply arrives.
     */
    enum class CheckStates {
        ResetDisplay,
        UserAsk, UserStart, UserDone,
        SerialAsk, SerialStart, SerialDone,
        V1VersionAsk, V1VersionStart, V1VersionDone,
        LEVersionAsk, LEVersionStart, LEVersionDone,
        AllDone
    }

    /**
     * Compared as doubles after the first character of the reported firmware string is dropped;
     * for example "L1.0009" becomes 1.0009, which is below 1.0010, so the LE hardware prompt is
     * shown.
     */
    private val minLEVersion = "1.0010"
    /**
     * Checked in didReceiveV1Version in the same way; for example a firmware string "V3.8920"
     * gives 3.892, which is below 3.894.
     */
    private val minV1Version = "3.8940"

    /**
     * Set by didReceiveDisplayData from the euro, custom-sweep, all-bogeys and logic flags; ModeN
     * stays in place until the first display packet has been decoded.
     */
    enum class ModeType { ModeC, Modec, ModeL, ModeA, Model, ModeU, Modeu, ModeN }
    var mFocusLock: Any = Any()

    /**
     * State machine for tone and voice output, advanced by updateAudioAlert, refreshStatus, speech
     * callbacks and mute handling. stop, stopFull and off are idle; *PlayingStarted means speech
     * was requested but has not started; stopFullVoice ends a voice cycle but lets a band change
     * start a new one.
     */
    enum class PlayerStateType {
        brap,
        voice, voicePlaying, voicePlayingStarted,
        silence, stop, stopFull, stopFullVoice,
        startUpVoice, startUpVoicePlaying, startUpVoicePlayingStarted,
        poiVoice, poiVoicePlaying, poiVoicePlayingStarted,
        startUp, startUpPlaying,
        off
    }
    /**
     * Used for both connectedStatus and disconnectedStatus. refreshStatus shows the constant name
     * with underscores turned into hyphens, so renaming a constant changes the text users see.
     */
    enum class ConnectedType {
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
        bt_Init, bt_Pre, bt_Found, bt_trig, bt_retry, v1_time, bt_time, v1_bad,
        bt_fail, v1_wait, bt_batt,
        userExp,
    }

    /**
     * The recorder state starts at stop (see recorderOn).
     * name() and valueOf() use these constant names exactly, so renaming one changes any stored or
     * compared string.
     */
    enum class RecorderMode{ stop, play, record, pause, off, saving }

    /**
     * A second listener with its own last and previous locations; it only updates currentSpeed
     * from a weighted average and leaves the other location state alone.
     */
    private val locationManagerExample: LocationListener = object : LocationListener {
        var lastLocation: android.location.Location? = null
        var lastPreviousLocation: android.location.Location? = null

        override fun onLocationChanged(location: android.location.Location?) {
            location?.let {
                if (lastPreviousLocation != null) {
                    // The average needs the location from two fixes back, so no speed is derived
                    // for the first two fixes after this listener starts.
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

    /**
     * Chosen in onCreateV1 from useBluetoothLEEnable and cleared by gpsAndTimerShutdown together
     * with the client.
     */
    private var mConnectionType: ConnectionType? = null
    private var mValentineClient: ValentineClient? = null
    private var mDevice: BluetoothDevice? = null
    /**
     * True means the next onCreateV1 must build a new ValentineClient. It starts true and
     * gpsAndTimerShutdown sets it back to true after the client's callbacks are cleared.
     */
    private var mValentineClientShutdown: Boolean = true
    /**
     * Null on hardware without Bluetooth; onCreateV1 checks for this and reports "Bluetooth none"
     * instead of scanning.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * Pairs of (newer fix, older fix) that applyWeightedMovingAverageSpeed keeps for about 4.5
     * seconds. GPSInitialize clears it so a new GPS session does not average in stale segments.
     */
    var recentGPSLocationSegments = listOf<Pair<android.location.Location, android.location.Location>>()

    /**
     * Registered by GPSInitialize on the Location HandlerThread's looper, so updates run on that
     * thread. During playback recorderTimerAction also calls onLocationChanged directly with
     * recorded fixes, which runs it on the Timer thread.
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: android.location.Location?) {
            location?.let {
                // Assigning a new Location object always notifies the locationObserver observers,
                // because ObservableLocation compares by identity.
                locationObserver.location = it
                // current variable cache
                currentCoordinate = LatLng(it.latitude, it.longitude)
                currentDirection = it.bearing.toDouble()
                currentAccuracy = it.accuracy.toDouble()

                // Picks the speed source. While the detector supplies vehicle speed
                // (savvyHardwareOverrideSet) and no recording is playing, currentSpeed is left as
                // didReceiveVehicleSpeed set it. In car mode with debugGPSSpeedAAOn it is derived
                // from consecutive fixes; otherwise the speed reported by the fix is used.
                when {
                    savvyHardwareOverrideSet && recorderOn != RecorderMode.play -> {}
                    Settings.sharedInstance.debugGPSSpeedAAOn && currentCarPlayEnable -> {
                        if (lastPreviousLocation != null) {
                            // Debug bit 0x00400000 switches from the weighted moving average to a
                            // plain two-fix speed.
                            currentSpeed = when ((Settings.sharedInstance.debugMask and 0x00400000)) {
                                0x00000000 -> applyWeightedMovingAverageSpeed(it, lastPreviousLocation!!)
                                else -> speedFromGPS(it, lastPreviousLocation!!)
                            }
                            currentSpeedGPSOnly = true
                        }
                        // lastPreviousLocation lags the current fix by two: on fix 3 the speed is
                        // computed against fix 1, then lastPreviousLocation becomes fix 2. Only
                        // this branch advances it, so the lag restarts whenever the speed source
                        // changes.
                        lastPreviousLocation = lastLocation
                    }
                    else -> {
                        // A fix without a speed reports 0.0, which then shows as stationary.
                        currentSpeed = it.speed.toDouble()
                        currentSpeedGPSOnly = false
                    }
                }

                // Clamped so that later divisions by currentSpeed and the displayed speed never go
                // negative.
                if (currentSpeed < 0) currentSpeed = 0.0
                lastLocation = location
                // timerTick is reset by every display and alert packet and advanced by timerAction
                // once a second. More than timerTickMax ticks without data while online counts as
                // sluggish; debug bit 0x40 chooses whether to re-send the alert-data request or
                // only log it. The check runs on location updates, not on the timer.
                if (timerTick > timerTickMax) {
                    if (connectedStatus == ConnectedType.v1_Online) {
                        if ((Settings.sharedInstance.debugMask and 0x00000040) != 0) {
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

                // Refreshes the status labels on every fix so speed and GPS accuracy stay current
                // even when no alerts arrive.
                refreshStatus(false)
                timeNow().let { now ->
                    lastLocationUpdate = now
                    // Visit tests run only while online or during playback and only with good GPS
                    // accuracy. delayTripTime is minMetersHit / speed * visitPollingResolution,
                    // clamped to 1 to 10 seconds; for example 300 m at 30 m/s with a resolution of
                    // 0.5 gives 5 s. Below 1 m/s the 10 s maximum is used.
                    if (((connectedStatus == ConnectedType.v1_Online) || (recorderOn == RecorderMode.play)) && !isPoorGPSAccuracy(true)) {
                        if (currentSpeed < 1.0) {
                            delayTripTime = delayTripTimeMax
                        } else {
                            delayTripTime = Settings.sharedInstance.minMetersHit / currentSpeed * Settings.sharedInstance.visitPollingResolution
                            delayTripTime = min(delayTripTime, delayTripTimeMax)
                            delayTripTime = max(delayTripTime, delayTripTimeMin)
                        }
                        if (now >= lastTripTime + delayTripTime) {
                            // An empty list makes TestVisit query the nearby pins itself. It
                            // returns true when a pin moved from unvisited to visited, and debug
                            // bit 1 shows that on the status line.
                            if (TestVisit(emptyList())) {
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
                        // lastLocation was set from the same fix just above, so the forced
                        // non-null read holds here.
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

    /**
     * Set once a display packet with good system status has arrived. Together with m_alertDataOn
     * it gates displayCallback's phases; every timeout and lost-connection path clears both.
     */
    public var m_active = false
    private var m_alertDataOn = false

    public var mAudioManagerPreviousMode = AudioManager.MODE_NORMAL
    public var mAudioManagerPreviousVolume = 0
    public var mAudioManagerPreviousSpeakerOn = false

    /**
     * Gates displayCallback so packets arriving after shutdownV1Data are ignored. It is set just
     * before registerForDisplayData so the first packet is not dropped.
     */
    private var displayDataActive = false

    /**
     * Incremented for each scheduled job, giving every job a new id within this process.
     */
    private var jobId: Int = 0

    /**
     * Set only in the MediaPlayer onPrepared callback; updateAudioAlert plays the tone only when
     * this and mPlaybackNowAuthorized are both true.
     */
    private var audioInitialized = false
    private var lastMode = 0
    private var lastSpeakerOn = false
    lateinit var mAudioManager: AudioManager
    var mJobServiceComponent: ComponentName? = null
    var mLocationThread: HandlerThread? = null
    private var mPendingIntentLE: PendingIntent? = null
    private var mPlaybackDelayed = false
    /**
     * True between a granted focus request in targetAudio and the next unTargetAudio. While it is
     * true, targetAudio speaks at once without asking for focus again.
     */
    private var mPlaybackNowAuthorized = false
    private var mResumeOnFocusGain = false
    /**
     * Marks that onCreateV1 reached the end of a scan setup. shutdownBluetoothConnectionMonitor
     * unregisters the pairing and ACL receivers only when this is true.
     */
    private var mRun = false
    /**
     * True while setupAudioManager has switched to speakerphone and MODE_IN_COMMUNICATION;
     * unTargetAudio uses it to restore the saved mode and speaker state instead of the saved
     * volume.
     */
    private var mSpeakerOnlyOn = false
    var speechEngine: TextToSpeech? = null
    private var speechInitialized = false
    /**
     * Decided in onCreate. When true, LE scans deliver results through a PendingIntent to
     * BluetoothOreoLEBroadcastReceiver instead of the direct callback object.
     */
    private var usingPendingIntents = false
    /**
     * Decided in onCreate; when true, gpsAndTimerShutdown starts V1DTriggerService on entering
     * bt_trig and onCreate stops it.
     */
    private var usingTriggerService = false
    /**
     * Posted by resetTrialTimeout. If it fires while connecting, both statuses become userExp, so
     * the shutdown chain ends in gpsAndTimerShutdown's trial-expired branch and autoConnect is not
     * called again.
     */
    private val m_trialTimeoutTask: Runnable = object : Runnable {
        override fun run() {
            m_active = false
            m_alertDataOn = false

            @Suppress("CAST_NEVER_SUCCEEDS")
            if (isConnecting) {
                connectedStatus = ConnectedType.userExp
                disconnectedStatus = ConnectedType.userExp
                // Giving destination a non-null value keeps CheckInitialize from treating later
                // packets as a fresh connection while shutdown is in progress.
                destination = 0x00.toByte()
                vprint("Trial expired " + connectedStatus.toString() + " " + disconnectedStatus)
                shutdownV1Data("m_trialTimeoutTask")
                shutdownBluetoothConnectionMonitor("m_trialTimeoutTask")
            }
        }
    }

    /**
     * Re-posted on every accepted display packet, so it fires only after timeoutDisplayDataSecs
     * without display data. v1_time makes handleV1Lost act even while isConnecting is true.
     */
    private val m_dataDisplayTimeoutTask: Runnable = object : Runnable {
        override fun run() {
            m_active = false
            m_alertDataOn = false
            disconnectedStatus = ConnectedType.v1_time
            handleV1Lost("Timeout Display Data")
        }
    }

    /**
     * Re-posted by each alert table and by each replayed event during playback; it fires only
     * after timeoutAlertDataSecs without alert data.
     */
    private val m_dataAlertTimeoutTask: Runnable = object : Runnable {
        override fun run() {
            m_active = false
            m_alertDataOn = false
            disconnectedStatus = ConnectedType.v1_time
            handleV1Lost("Timeout Alert Data")
        }
    }

    /**
     * Posted when a scan or connection attempt starts and removed when it completes; firing means
     * the attempt took longer than the scan timeout plus or minus the 5 second margin.
     */
    private val m_bluetoothScanTimeoutTask: Runnable = object : Runnable {
        override fun run() {
            m_active = false
            m_alertDataOn = false
            disconnectedStatus = ConnectedType.v1_time
            handleV1Lost("Bluetooth Scan Timeout (timer)")
        }
    }

    /**
     * Fallback posted by shutdownV1Data in case ShutdownAsync never calls back.
     * gpsAndTimerShutdown removes it first, so the shutdown work runs once whichever path arrives
     * first.
     */
    private val m_dataTimeoutShutdown: Runnable = object : Runnable {
        override fun run() {
            gpsAndTimerShutdown("m_dataTimeoutShutdown")
        }
    }

    /**
     * Registered for bond-state changes in onCreateV1; all three receivers share
     * onBluetoothReceive, which switches on the intent action.
     */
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
    private val notSupportedRunnable = Runnable { }

    /**
     * Registered for car-mode enter and exit and for low battery. onBluetoothReceive has no branch
     * for the car-mode actions, so those only reach its final log line.
     */
    private val m_AndroidAutoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onBluetoothReceive(context, intent)
        }
    }

    lateinit var notifyChannel: NotificationChannel
    lateinit var createNotificationTime: String
    var mode = "None"
    var notifyMode = true
    var notifyCC = ""
    var notifyTop = ""
    var notifyBottom = ""
    var notifyDemoText:String? = null

    /**
     * Reads of the stored value "none" return an empty string; null and any other value are
     * returned unchanged.
     */
    var testDemoText:String? = null
        get() = if (field == "none") {
            ""
        } else {
            field
        }

    private var currentLog: MutableList<String> = mutableListOf()

    val mpH = Handler(Looper.getMainLooper())

    var AudioAlertName = "" // current audio effect
    var myAppVersion = "1.0"

    var myUserID : UUID? = null
    var volzLinkedV1Uuid : UUID? = null

    var REPLAY_DATA = false
    var numLogsGroups = 4 // in App Data group known as loads, these are loads used for replay , records etc

    var oneShotMode = false // start up without showing mainView and jump straight to ready state
    var oneShotDoneFlag = false // flag once done with one shot this does not get released on disconnect ie only used once ever after app boot

    var tracingData = false
    var autoSaveLoggingData = false
    var optimizeForOpticon = false
    var optimizeForRadenso = false
    var logOpticonEvents = false

    var dataStatusFreeSpace : Long = 0


    var appPrefs   : SharedPreferences? = null
    var appPrefsListener : SharedPreferences.OnSharedPreferenceChangeListener? = null

    var ScanPeriodMS : Long = 0

    var prefDumpOnShutDown = false

    var AppPackageInfo: Boolean? = null

    var ZigzagStarted : LocalTime? = null

    var CheckStatesActual = CheckStates.ResetDisplay

    var MuteOverDisplayTimerHandle: Runnable? = null
    var muteBandMuteDuration = 0  // 0 = forever, 1= in 10 min , 2= in 30 min , 3= until able to band off,
    var recordCursor = 0.0
    var forceRecordDebug = false
    var traceGPXforLogGroup = false
    var noGPSPipeAlert = false
    var showV1ConnLessOnly = false


    var lastScanUsedLogFileIndex = -1

    var RecordsDefaultEnable = false

    var autoMutedBandsLastScan: List<Alert> = mutableListOf<Alert>()

    //used for v1x checks
    var commandString = ""
    var currentFwString = ""
    var currentLeFwString = ""

    var v1UartAccessible = false

    var currentMuteString = ""
    var lastMuteString = ""
    var currentMuteVolume = 0
    var DeviceInfoMuteVol = 0
    var ScanPeriodIndex = 5

    var ispREO = false


    var ff = 0

    lateinit var disconnectStatusLabelTextColor : Color
    lateinit var actionBar : ActionBar


    val EOL = "\r\n"

    lateinit var numberFormatter: NumberFormat


    /**
     * 1000 * 5 * 60 ms is 5 minutes. Calling it again removes the pending task first, so each call
     * restarts the 5 minute window instead of adding a second expiry.
     */
    fun resetTrialTimeout() {
        m_handler.removeCallbacks(m_trialTimeoutTask)
        m_handler.postDelayed(m_trialTimeoutTask, 1000 * 5 * 60)
    }

    /**
     * Treats an outside event as a lost connection. GPS is started first so location is live for
     * the new attempt, and v1_time makes handleV1Lost proceed into shutdown and the autoConnect
     * retry even while isConnecting is true.
     */
    fun externalTriggerEvent(msg: String) {
        m_active = false
        m_alertDataOn = false
        disconnectedStatus = ConnectedType.v1_time
        // implicit start notification
        GPSInitialize("externalTriggerEvent")
        handleV1Lost(msg)
    }

    /**
     * Called by ValentineClient through the method name string passed to startUpAsync, so renaming
     * this method breaks the callback without a compile error. The same holds for every method
     * whose name is passed as a string in this class.
     */
    fun onConnectionAttemptCompleted(connected: Int?) {
        // connected must be an ordinal of BluetoothScanConnectStatus.
        val status = BluetoothScanConnectStatus.values()[connected!!]
        // Only the SecondNoPending and SecondDone states accept a result; a late callback from an
        // earlier attempt arrives in another state and is only logged.
        when (V1DForegroundService.bluetoothConnectionState) {
            V1DForegroundService.ConnectStates.SecondNoPending,
            V1DForegroundService.ConnectStates.SecondDone -> {
                when (status) {
                    BluetoothScanConnectStatus.CHECK_CONNECTION_STATE_CONNECTED,
                    BluetoothScanConnectStatus.CONNECTION_STATE_CONNECTED -> {
                        // On success the order matters: cancel the scan timeout, stop the scan
                        // monitor, arm the display-data timeout, set displayDataActive and only
                        // then register for display data, so the first packet is accepted and a
                        // silent unit still times out.
                        m_handler.removeCallbacks(m_bluetoothScanTimeoutTask)

                        // Connected
                        Settings.vprint("onDeviceFound Executed on State ", V1DForegroundService.bluetoothConnectionState.toString())
                        mValentineClient!!.setErrorHandler(this, "errorReportingFunction")
                        // Wait for display data from the unit

                        shutdownBluetoothConnectionMonitor("Wait Data Connected")
                        lastData = "Wait Data Connected"
                        disconnectedStatus = ConnectedType.v1_wait
                        m_handler.removeCallbacks(m_dataDisplayTimeoutTask)
                        m_handler.postDelayed(m_dataDisplayTimeoutTask, Settings.sharedInstance.timeoutDisplayDataSecs * 1000L)
                        displayDataActive = true
                        mValentineClient!!.registerForDisplayData(instance, "displayCallback")
                    }
                    (BluetoothScanConnectStatus.CHECK_CONNECTION_STATE_FAILURE) -> {
                        // A single failure is only acted on when the debug mask enables it
                        lastData = "ESP Scan Timeout, Retrying"
                        // A single failure is acted on only with debug bit 0x1000000; otherwise
                        // the attempt is left to m_bluetoothScanTimeoutTask, which ends in the
                        // same handleV1Lost path.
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
                        // Same as the check-failure case but controlled by debug bit 0x2000000.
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

    /**
     * Called by name from the client for each display packet, in three phases. The first packet
     * with good system status sets m_active. The next one clears the retry count, sets destination
     * to null, requests alert data and arms the alert timeout. From that packet on, data is
     * forwarded to didReceiveDisplayData. For example packet 1 only activates, packet 2 and later
     * are forwarded.
     */
    fun displayCallback(_dispData: InfDisplayInfoData) {
        if (!displayDataActive) {
            Settings.vprint("Received DisplayData While it Should not", "$connectedStatus $disconnectedStatus")
            return
        }
        if (Thread.currentThread().name != "displayCallback") Thread.currentThread().name = "displayCallback"
        // While system status is bad the method returns before the display timeout is re-armed, so
        // a unit that keeps reporting bad status ends in m_dataDisplayTimeoutTask.
        if (!m_active) {
            // We only care if this display data indicates no trouble
            if (!_dispData.auxData.sysStatus) {
                // ignored until system_ok
                disconnectedStatus = ConnectedType.v1_bad
                refreshStatus(false)
                if (Settings.sharedInstance.debugMask and 0x2 != 0) Settings.vprint("Bad Display Status, Skipped")
                return
            }
            disconnectedStatus = ConnectedType.v1_wait
            m_active = true
        } else if (!m_alertDataOn) {
            scanRetryCount = 0  // Reset on active transfer
            scanRetryShutdownOnLimit = Settings.sharedInstance.backgroundBluetoothShutdownTriggerEnable
            // Null marks a connection that has not been initialised; CheckInitialize sets it to 0
            // on the first forwarded packet. Until then didReceiveAlertTable drops tables unless a
            // recording is playing.
            destination = null
            // Fetch the new alert table
            m_handler.removeCallbacks(m_dataAlertTimeoutTask)
            m_handler.postDelayed(m_dataAlertTimeoutTask, Settings.sharedInstance.timeoutAlertDataSecs * 1000L)
            mValentineClient!!.registerForAlertData(this, "didReceiveAlertTable")
            mValentineClient!!.sendAlertData(true)
            m_alertDataOn = true
        }
        if (m_active && m_alertDataOn) didReceiveDisplayData(_dispData)
        // Every accepted packet pushes the display timeout back by timeoutDisplayDataSecs.
        m_handler.removeCallbacks(m_dataDisplayTimeoutTask)
        m_handler.postDelayed(m_dataDisplayTimeoutTask, Settings.sharedInstance.timeoutDisplayDataSecs * 1000L)
    }

    /**
     * Looks up this process in the running-process list by pid and reports whether its name
     * contains "Trigger"; returns false when the pid is not listed.
     */
    private fun isTriggerProcess(): Boolean {
        val pid = Process.myPid()
        val manager = applicationContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (processInfo in manager.runningAppProcesses) {
            if (processInfo.pid == pid) {
                return processInfo.processName.contains("Trigger")
            }
        }
        return false
    }

    /**
     * Startup order matters. Settings must be initialised before anything reads it, the crash
     * handler wraps the previous one, preference defaults are applied, and instance is set before
     * any helper uses it. A trigger process stops after its toast, so the later fields, including
     * the lateinit mAudioManager, are not set there.
     */
    override fun onCreate() {
        super.onCreate()

        mUiHandler = Handler(applicationContext.mainLooper)

        val savedAppPrefsName = "com.brarolia.V1Driver.prefs"
        Settings.sharedInstance.initContext(applicationContext, savedAppPrefsName)
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            Settings.vprint("Unexpected Error in " + Log.getStackTraceString(e))
            oldHandler?.uncaughtException(thread, e)
        }
        PreferenceManager.setDefaultValues(applicationContext, savedAppPrefsName, Context.MODE_PRIVATE, R.xml.pref_presentation, true)
        applyPreferenceDefaults()
        instance = this
        Thread.currentThread().name = "Application"

        if (isTriggerProcess()) {
            Toast.makeText(this, "V1Driver Service Active", Toast.LENGTH_LONG).show()
            return
        }

        // The location listener is registered on this thread's looper, so it must be started
        // before GPSInitialize runs.
        mLocationThread = HandlerThread("Location")
        mLocationThread?.run { start() }


        // restartDelayed sets running to false, so a true value left from the previous process
        // means the app ended without going through it.
        if (Settings.sharedInstance.running) {
            Settings.vprint("Unexpected Shutdown")
            Toast.makeText(this, "Unexpected Shutdown", Toast.LENGTH_LONG).show()
        }
        Settings.sharedInstance.running = true
        Settings.vprint("OnCreate()")

        // Seeds the location observer with the saved last position so observers have a coordinate
        // before the first fix.
        val l = android.location.Location("Init From Settings.lastLocation")
        l.latitude = Settings.sharedInstance.lastLocation.latitude
        l.longitude = Settings.sharedInstance.lastLocation.longitude
        locationObserver.location = l
        // set up the JobService
        mJobServiceComponent = ComponentName(this, V1DJobService::class.java)

        // For example with LE enabled, legacy scanning off and API 26 or later, pending-intent
        // scanning is used and the trigger service is not. Otherwise the trigger service is used
        // only when both A2DP settings are on.
        if (!Settings.sharedInstance.backgroundBluetoothLELegacyScanEnable && Settings.sharedInstance.useBluetoothLEEnable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            usingPendingIntents = true
        else
            usingTriggerService = Settings.sharedInstance.backgroundBluetoothA2DPEnable &&
                    Settings.sharedInstance.backgroundBluetoothA2DPServiceEnable &&
                    !usingPendingIntents


        // The charging job is scheduled only when pending-intent scanning is off.
        if (Settings.sharedInstance.backgroundBluetoothPowerEnable && !usingPendingIntents) {
            scheduleJob("Start up")
        }

        mAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (usingTriggerService) {
            V1DTriggerService.stopActionService(this.applicationContext)
            Settings.vprint("V1DTriggerService.stopActionService")
        }
        // viewModelLoad ends in autoConnect, so a connection attempt can start during onCreate.
        viewModelLoad()
        // Start time in seconds, the same scale timeNow uses everywhere.
        startedTime = timeNow()
    }

    /**
     * Snapshots metric, debugGPSSpeedAAOn and the legacy LE scan flag, forces metric to true while
     * the XML defaults are applied, then restores metric in every case. debugGPSSpeedAAOn is
     * restored only in debug builds, and the legacy scan flag only when samsungLEHack is true.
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

        // Every bonded device whose name is missing or does not start with "V1connection-" gets
        // its Bluetooth trigger turned off, so ACL connections from those devices cannot start a
        // connection through autoConnectA2DP.
        val m = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = m.adapter
        adapter?.run {
            for (d in bondedDevices) {
                // Devices without a name are not V1connection devices either
                if (d.name?.trim()?.startsWith("V1connection-") != true) {
                    Settings.sharedInstance.setBluetoothTriggerByAddress("Bluetooth_Trigger_" + d.address, false)
                }
            }
        }

        val newDebugGPSSpeedAAOn = Settings.sharedInstance.debugGPSSpeedAAOn
        val newLEScanning = Settings.sharedInstance.backgroundBluetoothLELegacyScanEnable
        if (newDebugGPSSpeedAAOn != debugGPSSpeedAAOn && BuildConfig.BUILD_TYPE == "debug") {
            Settings.sharedInstance.debugGPSSpeedAAOn = debugGPSSpeedAAOn
        }
        // Off Samsung devices samsungLEHack is false, so any legacy-scan value written by the defaults is kept.
        if (newLEScanning != backgroundBluetoothLELegacyScanEnable && samsungLEHack) {
            Settings.sharedInstance.backgroundBluetoothLELegacyScanEnable = backgroundBluetoothLELegacyScanEnable
        }
        Settings.sharedInstance.metric = metric
    }

    /**
     * The platform calls onTerminate only on emulated processes, so this cleanup does not run on
     * production devices.
     */
    override fun onTerminate() {
        super.onTerminate()
        mDevice?.let {
        }

        AppDatabase.destroyInstance()
        shutdownBluetoothConnectionMonitor("onTerminate")
    }


    /**
     * Registered by name with setErrorHandler. Only the text before the first carriage return goes
     * to the status line; for example "Timeout\r\nRetry" shows as "Timeout". The full message is
     * logged.
     */
    fun errorReportingFunction(_error: String) {
        lastData = _error
        if (lastData.contains("\r")) {
            lastData = lastData.substringBefore("\r")
        }
        refreshStatus(false)
        vprint(_error)
    }

    /**
     * Called by name after timerAction sends getV1Version. Setting V1VersionDone is what lets
     * timerAction move on to the LE version query.
     */
    fun didReceiveV1Version(firmware: String) {
        vprint("V1 $firmware")

        if (sharedInstance.checkV1SettingsOn && sharedInstance.checkV1Version && firmware.drop(1).toDouble() < minV1Version.toDouble()) {
            if  (MainNavigationActivity.instance != null) {
                MainNavigationActivity.instance!!.checkV1Hardware(firmware, minV1Version)
            }
        }
        serialCheckStatesDone = CheckStates.V1VersionDone
    }

    /**
     * Runs only when A2DP triggering is enabled and the connecting device's address has its
     * trigger flag set. The intent is expected to carry EXTRA_DEVICE.
     */
    private fun autoConnectA2DP(whom: String, intent: Intent, states: String) {
        if (sharedInstance.backgroundBluetoothA2DPEnable) {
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

    /**
     * Acts only in bt_trig, the parked state that waits for a trigger. It resets the retry count
     * and starts GPS before autoConnect, which connects only when backgroundBluetoothRetryEnable
     * is set.
     */
    private fun autoConnectTrigger(why: String) {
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

    /**
     * Cancels every job of this app first, so at most one charging job is pending. Returns false
     * without scheduling while the battery is already charging; handleV1Lost reports that case as
     * "AC On (Scan Aborted)". The job requires charging and is persisted across reboots.
     */
    private fun scheduleJob(reason: String): Boolean {
        val tm = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        tm.cancelAll()

        val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        if (bm.isCharging) {
            return false
        }
        val builder = JobInfo.Builder(jobId++, mJobServiceComponent)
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

    /**
     * Logs every pending job and returns how many there are.
     */
    fun listAllJobs(msg: String): Int {
        val tm = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        vprint("All V1Driver Jobs $msg")
        for (task in tm.allPendingJobs) {
            vprint("$task")
        }
        return tm.allPendingJobs.size
    }

    /**
     * Stops the client's scan, and with pending-intent scanning also stops and cancels the LE
     * PendingIntent. When none is held, it is looked up with FLAG_NO_CREATE and the "V1 Sleep
     * Scan" action, which returns null rather than creating a new one. Any exception is logged and
     * ignored.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun cancelPendingIntentScan(action: String) {
        vprint("cancelPendingIntentScan action = $action", "usingPendingIntents = $usingPendingIntents", "mValentineClient = ${mValentineClient != null}", "mPendingIntentLE = ${mPendingIntentLE != null}")
        try {
            if (mValentineClient != null) {
                mValentineClient!!.stopScanningForDevices(usingPendingIntents)
            }
            if (usingPendingIntents) {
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
        // Colours must be loaded before refreshStatus paints the labels at the end of this method.
        reloadColors(applicationContext)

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
        // Backdating by delayDisconnectTime makes isRecentlyDisconnected false from the start, so
        // the first connection is not reported as a reconnection.
        lastDisconnectTime = timeNow() - delayDisconnectTime
        connectedStatus = ConnectedType.bt_OffLine
        disconnectedStatus = ConnectedType.bt_OffLine
        scanRetryCount = 0
        scanRetryShutdownOnLimit = sharedInstance.backgroundBluetoothShutdownTriggerEnable
        vprint("Initialize ", "$connectedStatus $disconnectedStatus")
        // Starts the first connection attempt when backgroundBluetoothRetryEnable is set;
        // otherwise the service state becomes Shutdown.
        autoConnect("Initialize")
        // The savvy slider starts at the configured minimum alert speed and is the value TestVisit
        // compares against when deciding whether learned savvy pins may move it.
        previousSavvyOverride = sharedInstance.minSpeedAlert.toFloat()
        savvyOverideSliderPosition = sharedInstance.minSpeedAlert.toFloat()

        refreshStatus(false)
        vprint(sharedInstance.version)
    }

    /**
     * Entry point for scan results delivered through the pending-intent receiver. The scan timeout
     * is re-armed at bluetoothScanTimeOutSeconds plus 5 s, or minus 5 s when debug bit 0x20000 is
     * set; for example 30 gives 35 s normally.
     */
    fun handleBluetoothCallback(scanResult: ScanResult) {
        m_handler.removeCallbacks(m_bluetoothScanTimeoutTask)
        val debug = (sharedInstance.debugMask and 0x20000) == 0
        val timeoutVal = if (debug) 5 else -5
        m_handler.postDelayed(m_bluetoothScanTimeoutTask, (sharedInstance.bluetoothScanTimeOutSeconds + timeoutVal) * 1000.toLong())
        if (mValentineClient != null) {
            mValentineClient?.mExternalPendingIntentCallback(scanResult)
        }
    }

    /**
     * Starts a connection to a found device. A missing client is built by onCreateV1 with
     * skipScan, which registers receivers without scanning; if the client still cannot be built,
     * nothing happens. The connect state is set to SecondWait with pending intents or
     * SecondNoPending without, and onConnectionAttemptCompleted checks it.
     */
    fun handleBluetoothCallback(
            device: BluetoothDevice,
            connectionType: ConnectionType,
            whom: String
    ) {
        // GPS is started before connecting so location data is ready when alerts begin.
        GPSInitialize("handleBluetoothCallback [${whom}]")

        if (mValentineClient == null) {
            onCreateV1(false, true)
            if (mValentineClient == null) {
                return
            }
        }

        // A new attempt restarts displayCallback's phases from the beginning.
        m_active = false
        m_alertDataOn = false

        // if usingPendingIntents is true then we will use the BluetoothOreoLEBroadcastReceiver to trigger our class
        // otherwise we will just call directly
        BluetoothOreoLEBroadcastReceiver.V1DriverAppInstance = this
        if (usingPendingIntents) {
            vprint("Setup LE and Oreo Second")
            val intentLE =
                Intent(this, BluetoothOreoLEBroadcastReceiver::class.java)
            intentLE.action = "V1 Second Scan"
            mPendingIntentLE = PendingIntent.getBroadcast(
                applicationContext,
                BluetoothOreoLEBroadcastReceiver.BROADCAST_SCAN_CODE,
                intentLE,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.SecondWait
        } else {
            vprint("Setup No Pending Second")
            mPendingIntentLE = null
            V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.SecondNoPending
        }

        m_handler.removeCallbacks(m_bluetoothScanTimeoutTask)
        // Here debug bit 0x10000 set gives the +5 s margin and clear gives -5 s; for example 30
        // gives 25 s with the bit clear.
        val debug = (sharedInstance.debugMask and 0x10000) != 0
        val timeoutVal = if (debug) 5 else -5
        m_handler.postDelayed(m_bluetoothScanTimeoutTask, (sharedInstance.bluetoothScanTimeOutSeconds + timeoutVal) * 1000.toLong())

        // The scan timeout in seconds is passed to the client in milliseconds.
        var resultVal = mValentineClient!!.startUpAsync(device, connectionType, "onConnectionAttemptCompleted", applicationContext, mPendingIntentLE, sharedInstance.bluetoothScanTimeOutSeconds * 1000)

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

        // Both statuses move to bt_Online and v1_Trying, which isConnecting and onScanComplete use
        // to recognise an attempt in progress.
        connectedStatus = ConnectedType.bt_Online
        disconnectedStatus = ConnectedType.v1_Trying
        timerTick = 0
        mDevice = device
        refreshStatus(false)
        if ((sharedInstance.debugMask and 2) != 0 && (resultVal == 5 || resultVal == 5)) return
        vprint("On Device Found", "$connectedStatus $disconnectedStatus $lastData")
    }

    /**
     * Stops discovery and scanning, then unregisters the pairing and ACL receivers only when mRun
     * says they were registered. An IllegalArgumentException from unregistering a receiver that is
     * not registered is swallowed.
     */
    fun shutdownBluetoothConnectionMonitor(who: String) {
        vprint("Run:$mRun", "Handler:" + (mHandler != null), who)

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter!!.cancelDiscovery()
        }

        cancelPendingIntentScan("shutdownBluetoothConnectionMonitor")

        if (mRun) {
            try {
                unregisterReceiver(m_pairingReceiver)
            } catch (e: IllegalArgumentException) {
            }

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

    /**
     * Returns true only when fine location is already granted, and then starts a connection
     * through blueToothButtonClicked when startOnTrue is set. Without an activity it can only show
     * a toast; with one it asks for permission and returns false, because the answer arrives later
     * in the activity.
     */
    fun checkLocationPermission(startOnTrue: Boolean): Boolean {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (MainNavigationActivity.instance == null) {
                Toast.makeText(instance, "Permission\r\nWaiting on Location Permission Grant",
                    Toast.LENGTH_LONG).show()
                Settings.vprint("Can't prompt user for permissions with no UI")
                return false
            }
            ActivityCompat.requestPermissions(
                MainNavigationActivity.instance!!,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                V1DRIVER_PERMISSIONS_REQUEST
            )
            return false
        } else if (startOnTrue) {
            blueToothButtonClicked(false)
        }
        return true
    }


    /**
     * Prepares the client and receivers and, unless skipScan is set, starts a scan: a low-power
     * sleep scan through a PendingIntent when lowPowerLEScan is set, or a timed loop scan. Early
     * returns leave statuses describing the reason: no adapter, adapter off, no LE support, or no
     * paired classic device.
     */
    private fun onCreateV1(lowPowerLEScan: Boolean, skipScan: Boolean)
    { mConnectionType = when (Settings.sharedInstance.useBluetoothLEEnable) {
        true -> ConnectionType.V1Connection_LE
        false -> ConnectionType.V1Connection
    }
    // A client is built only after the previous one was marked shut down, so repeated calls reuse
    // the same client.
    if (mValentineClientShutdown) { ESPLibraryLogController.LOG_WRITE_ERROR = true
        mValentineClient = ValentineClient(applicationContext, Settings.sharedInstance.timeoutDisplayDataSecs, mConnectionType, Settings.sharedInstance.bluetoothMACAddress)
        mValentineClientShutdown = false
    }
    if (mHandler == null) mHandler = Handler()
    // Without an adapter the state becomes userOff and shutdown runs at once. The status text is
    // posted after timeoutShortBluetoothShutdownSecs so it is set after the text written by the
    // shutdown chain.
    if (mBluetoothAdapter == null) {
        connectedStatus = ConnectedType.userOff
        disconnectedStatus = ConnectedType.userOff
        destination = 0
        shutdownV1Data("Bluetooth none")
        Settings.vprint("Bluetooth none")
        shutdownBluetoothConnectionMonitor("Bluetooth none")
        Settings.vprint(lastData)
        mUiHandler?.postDelayed( {
            lastData = "Bluetooth none"
            refreshStatus(false) }, Settings.sharedInstance.timeoutShortBluetoothShutdownSecs * 1000L)
        return

    } else if (!mBluetoothAdapter!!.isEnabled) {
        connectedStatus = ConnectedType.userOff
        disconnectedStatus = ConnectedType.userOff
        destination = 0
        shutdownV1Data("Bluetooth Off")
        Settings.vprint("Bluetooth Off")
        shutdownBluetoothConnectionMonitor("Bluetooth Off")
        Settings.vprint(lastData)
        mUiHandler?.postDelayed( {
            lastData = "Bluetooth Off"
            refreshStatus(false) }, Settings.sharedInstance.timeoutShortBluetoothShutdownSecs * 1000L)
        return
    }

    // LE mode on hardware without LE support stops here with v1_wait and no scan.
    if (ConnectionType.V1Connection_LE == mConnectionType && !ValentineClient.checkBluetoothLESupport(this)) {
        lastData = "Bluetooth No LE"
        disconnectedStatus = ConnectedType.v1_wait;Settings.vprint(lastData); return
    }
    // Classic mode needs a bonded device whose trimmed name starts with "V1connection-". Bonded
    // devices are logged for diagnosis, and debug bit 0x100 lets the scan continue anyway.
    if (ConnectionType.V1Connection == mConnectionType) { var found = false
        for (device in mBluetoothAdapter!!.bondedDevices) {
            val name = device.name
            // a bonded device may not report a name yet
            if (name == null) {
                continue
            }
            if (name.trim().toString().startsWith("V1connection-")) {
                found = true
                break
            }  }
        if (!found) {
            lastData = "No Non LE Paired"
            disconnectedStatus = ConnectedType.v1_wait; Settings.vprint(lastData)
            for (device in mBluetoothAdapter!!.bondedDevices) { Settings.vprint("bonded device name = [" + device.name + "]") }
            if ((Settings.sharedInstance.debugMask and 0x100) == 0) {
                return
            }; Settings.vprint("Bonded Device name check bypassed")
        }
    }


    // Receivers are registered only with BLUETOOTH_ADMIN; the ACL receiver also needs A2DP
    // triggering enabled.
    if (ContextCompat.checkSelfPermission( this, Manifest.permission.BLUETOOTH_ADMIN )
        == PackageManager.PERMISSION_GRANTED
    ) { registerReceiver(m_pairingReceiver, IntentFilter( BluetoothDevice.ACTION_BOND_STATE_CHANGED )  )
        if (Settings.sharedInstance.backgroundBluetoothA2DPEnable) { registerReceiver( m_aclReceiver, IntentFilter( BluetoothDevice.ACTION_ACL_CONNECTED ) )
        }  }
    val mfilter = IntentFilter()
    mfilter.addAction(UiModeManager.ACTION_ENTER_CAR_MODE)
    mfilter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE)
    mfilter.addAction(Intent.ACTION_BATTERY_LOW)
    registerReceiver(m_AndroidAutoReceiver, mfilter )
    // With skipScan the method returns here, before mRun is set.
    if (skipScan) return
    m_handler.removeCallbacks(m_bluetoothScanTimeoutTask)

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED ) {

        // For example an LE scan on the first try reads "Scanning for LE 0".
        lastData = "Scanning for ${when (Settings.sharedInstance.useBluetoothLEEnable) {
            true -> "LE"
            false -> "Non LE" } } $scanRetryCount"
        var scandelay = 0
        // Quick connect skips scanning when a valid saved MAC exists. The saved address is cleared
        // before use, so if this attempt fails the next onCreateV1 falls back to a full scan;
        // onDeviceFound and connect save it again.
        val scanBegun = if (Settings.sharedInstance.quickConnectBluetoothEnable &&
            BluetoothAdapter.checkBluetoothAddress(Settings.sharedInstance.bluetoothMACAddress)
        ) {
            Settings.vprint("Trying Quick connect with MAC Address")
            connectedStatus = ConnectedType.bt_Trying
            val device = mBluetoothAdapter!!.getRemoteDevice(  Settings.sharedInstance.bluetoothMACAddress )
            Settings.sharedInstance.bluetoothMACAddress = ""
            handleBluetoothCallback(device, mConnectionType!!,"with Mac Address")
            true
        } else {

            val intent = Intent(applicationContext, BluetoothOreoLEBroadcastReceiver::class.java)
            BluetoothOreoLEBroadcastReceiver.V1DriverAppInstance = this
        // The sleep scan puts the app in bt_trig and posts no timeout; scandelay stays 0 for the
        // client.
        if (lowPowerLEScan) { Settings.vprint("Setup LE Oreo Sleep")
            connectedStatus = ConnectedType.bt_trig
            intent.action = "V1 Sleep Scan"
            mPendingIntentLE = PendingIntent.getBroadcast(applicationContext, BluetoothOreoLEBroadcastReceiver.BROADCAST_SCAN_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            V1DForegroundService.updateForegroundNotification(applicationContext, NotificationType.bt, intent.action.toString(), Color.GREEN)
            V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.SleepWait
        }
        else if (!lowPowerLEScan) {
            connectedStatus = ConnectedType.bt_Trying
            // The loop scan timeout is the scan time plus 5 s, or minus 5 s when debug bit 0x80000
            // is set; for example 30 gives a 35 s timeout for a 30 s scan.
            scandelay =  when ((Settings.sharedInstance.debugMask and 0x80000) == 0) { true -> 5
                false -> -5 }
            m_handler.postDelayed( m_bluetoothScanTimeoutTask, (Settings.sharedInstance.bluetoothScanTimeOutSeconds + scandelay) * 1000L)
            intent.action = "V1 Loop Scan"
            V1DForegroundService.updateForegroundNotification(applicationContext, NotificationType.bt, intent.action.toString(), Color.RED)
            if (usingPendingIntents) {
                Settings.vprint("Setup LE and Oreo Loop")
                V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.LoopWait
                mPendingIntentLE = PendingIntent.getBroadcast(
                    applicationContext,
                    BluetoothOreoLEBroadcastReceiver.BROADCAST_SCAN_CODE,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else if (!usingPendingIntents) {
                Settings.vprint("Setup No Pending Loop")
                mPendingIntentLE = null
                V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.LoopNoPending
            }
            // from here on scandelay is the scan duration handed to the client
            scandelay = Settings.sharedInstance.bluetoothScanTimeOutSeconds
        } else scandelay = 0

            // The scan result value becomes scanBegun, so a false return marks the status text as
            // FAILED and removes the timeout.
            mValentineClient!!.scanForDevices(  mConnectionType, vrScanCallback,
                       scandelay, mPendingIntentLE)
    }
    if (!scanBegun) {
        lastData += " FAILED"
        m_handler.removeCallbacks(m_bluetoothScanTimeoutTask)
        Settings.vprint(lastData)
    }

    refreshStatus(false)
    }
    mRun = true
    }

    /**
     * Shared handler for the three receivers. Every handled action returns, so only unhandled
     * actions, such as car-mode changes, reach the final log line.
     */
    fun onBluetoothReceive(context: Context, intent: Intent) { val action = intent.action
        if (action != null) when (action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                if (Settings.sharedInstance.backgroundBluetoothA2DPEnable) {
                    // Below API 26 with the A2DP service enabled, the trigger service is stopped
                    // before the direct A2DP trigger is handled.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
                        Settings.sharedInstance.backgroundBluetoothA2DPServiceEnable) {
                        V1DTriggerService.stopActionService(context) }
                    autoConnectA2DP(intent.action.toString(), intent,"")
                }
                return
            }
            Intent.ACTION_BATTERY_LOW ->  {
                if (Settings.sharedInstance.backgroundBluetoothLowBatteryEnable) {
                    // Only while online or scanning on battery. bt_batt makes the next
                    // handleV1Lost park in bt_trig instead of retrying; autoConnectTrigger itself
                    // only acts when the state is already bt_trig.
                    if ( isConnectingBattery ) {
                        disconnectedStatus = ConnectedType.bt_batt
                        autoConnectTrigger(intent.action.toString())
                    } }
                return
            }
            Intent.ACTION_POWER_CONNECTED -> {
                if (Settings.sharedInstance.backgroundBluetoothPowerEnable) {
                    @Suppress("UsePropertyAccessSyntax")
                    if (  (getSystemService(Context.
                            BATTERY_SERVICE) as BatteryManager).isCharging ) {
                        autoConnectTrigger(intent.action.toString())
                    } }
                return
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                val previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)
                val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)

                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                Settings.vprint("BluetoothDevice.ACTION_BOND_STATE_CHANGED: ",
                    when (device == null) {
                        true -> "no device"
                        false -> device!!.name }, previousBondState.toString(), bondState.toString())

                // Only a bond that was in progress and then fell back to BOND_NONE shows the
                // pairing help dialog.
                if (previousBondState == BluetoothDevice.BOND_BONDING) {
                    when (bondState) {
                        BluetoothDevice.BOND_BONDED -> {
                            Settings.vprint("BluetoothDevice.BOND_BONDED")
                        }
                        BluetoothDevice.BOND_NONE -> {
                            Settings.vprint("BluetoothDevice.BOND_NONE")
                            alertOK("Unable to connect", "Please check the notification area for a pairing request, enter 1234 for the pin and please try again")
                        }
                        else -> {
                            Settings.vprint("Unexpected Bond State", bondState.toString())
                        }
                    }
                }
                return
            }
        } // end of when
        Settings.vprint( "onReceive "  + intent.toString() )
    }


    /**
     * Gates a connection on an accepted EULA, the free-flavour trial window and location
     * permission. It then tears down any running monitor and either connects straight to a device
     * found by the sleep scan or starts a normal scan.
     */
    fun connect(whom: String) {
        // An empty acceptanceDate means the EULA has not been accepted; the attempt waits in
        // v1_wait.
        if (Settings.sharedInstance.acceptanceDate == "") {
            lastData = "Eula wait"
            disconnectedStatus = ConnectedType.v1_wait
            refreshStatus(false)
            return
        }

        if (BuildConfig.FLAVOR == "free") {
            // Both deadlines are 14 days of milliseconds (1,209,600,000) after install time and
            // after build time. The trial timer is armed only when both have passed, and it then
            // ends the session 5 minutes later through m_trialTimeoutTask.
            val deadline = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).firstInstallTime + 1000 * 60 * 60 * 24 * 14 // two weeks
            val deadline2 = BuildConfig.buildTime + 1000 * 60 * 60 * 24 * 14 // can't beat the build date, two weeks
            val now = Date().time
            if (now > deadline) if (now > deadline2) instance!!.resetTrialTimeout()
        }
        if (!checkLocationPermission(false)) {
            lastData = "Permission Wait"
            disconnectedStatus = ConnectedType.v1_wait
            refreshStatus(false)
            return
        }

        shutdownBluetoothConnectionMonitor(whom + " connect()")

        lastData = "Trigger by " + whom
        connectedStatus = ConnectedType.bt_Init

        Settings.vprint(lastData, connectedStatus.toString() + " " + disconnectedStatus)
        refreshStatus(false)

        // A device handed over by the sleep-scan receiver is connected as LE and then cleared, so
        // it is used for one attempt only.
        if (BluetoothOreoLEBroadcastReceiver.bluetoothLEBroadcastReceiverSleepDevice != null) {
            Settings.sharedInstance.bluetoothMACAddress = BluetoothOreoLEBroadcastReceiver.bluetoothLEBroadcastReceiverSleepDevice!!.address
            handleBluetoothCallback(BluetoothOreoLEBroadcastReceiver.bluetoothLEBroadcastReceiverSleepDevice!!, ConnectionType.V1Connection_LE, "BluetoothLEBroadcastReceiverSleep")
            BluetoothOreoLEBroadcastReceiver.bluetoothLEBroadcastReceiverSleepDevice = null
        } else {
            onCreateV1(false, false) // low power off, no skip scan
        }
        refreshStatus(false)

        // With debugGPSAlwaysOn, GPS starts even before a device is found.
        if (Settings.sharedInstance.debugGPSAlwaysOn) GPSInitialize("connect debugGPSAlwaysOn [$whom]")
    }

    /**
     * snoozed() is called first so expired snooze entries are dropped before the mute is sent.
     */
    fun snoozeAction() {
        snoozed()
        smartMuteOn()
        refreshStatus(false)
    }

    /**
     * The first lock takes the current smoothed alerts, or the last snoozed alerts when nothing is
     * alerting, and runs TestHit with activeBand true on each so nearby learning pins can become
     * userLockPend. Later locks add each alerting band not yet locked.
     */
    fun lockAction() {
        if (lockBand.size == 0) {
            lockBand = alertCache.GetSmoothedAlert()
            if (lockBand.size == 0) {
                if (lastSnoozeAlerts.size == 0) return
                lockBand = lastSnoozeAlerts.toMutableList()
            }

            for (lb in lockBand) TestHit(lb, true, Location.HitType.unknown)
        } else {
            val smoothed = alertCache.GetSmoothedAlert()
            for (i in 0 until smoothed.size) if (!matchBand(lockBand, smoothed[i])) lockBand.add(smoothed[i])
        }

        lockEnabled = true
        lastHitTime = timeNow()
        timerTickEvent = 0
        refreshStatus(false)

        // Sets the mute-button text to "Locked " followed by the locked band names.
        muteButtonMuteActive = "Locked " + Companion.bandsToString(lockBand)
    }

    fun isCarUiMode(c: Context): Boolean {
        return (c.getSystemService(UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_CAR
    }

    /**
     * Speaks the message straight away; callers must already hold audio focus.
     */
    fun playbackNow(message: String) {
        Settings.vprint("playBackNow")
        speechReal(message)
    }

    /**
     * Saves the current mode and speaker state for unTargetAudio. It switches to speakerphone and
     * MODE_IN_COMMUNICATION when speakerOnlyOn is set, or when speakerAutoOn is set with no call,
     * no music and no car mode. The switch happens once until unTargetAudio resets mSpeakerOnlyOn.
     */
    private fun setupAudioManager() {
        mAudioManagerPreviousMode = mAudioManager!!.mode
        mAudioManagerPreviousSpeakerOn = mAudioManager!!.isSpeakerphoneOn

        if (Settings.sharedInstance.speakerOnlyOn || (Settings.sharedInstance.speakerAutoOn && mAudioManager!!.mode != AudioManager.MODE_IN_CALL && !mAudioManager!!.isMusicActive && !isCarUiMode(applicationContext))) {
            if (!mSpeakerOnlyOn) {
                mAudioManager!!.isSpeakerphoneOn = true
                mAudioManager!!.mode = AudioManager.MODE_IN_COMMUNICATION
                mSpeakerOnlyOn = true
            }
        }

        // volume is adjusted only when allowed by the user or the debug mask
        if (!mSpeakerOnlyOn && Settings.sharedInstance.soundVolume > 0 && (Settings.sharedInstance.allowVolumeAdjustOn || Settings.sharedInstance.debugMask and 0x40000 != 0)) {
            // soundVolume is on a 0 to 10 scale; for example a maximum music volume of 15 and
            // soundVolume 6 gives 9. The previous level is saved for unTargetAudio.
            val absVolume = (mAudioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (Settings.sharedInstance.soundVolume / 10f)).toInt()
            mAudioManagerPreviousVolume = mAudioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)

            mAudioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, absVolume, 0)
        }
    }


    fun pausePlayback() {
        Settings.vprint("playBackPause")
    }

    /**
     * Undoes setupAudioManager by restoring either the speaker routing or the saved volume, then
     * gives up focus only when it was granted. With soundMode 2 no focus request was made, so
     * nothing is abandoned. Every outcome clears mPlaybackNowAuthorized.
     */
    private fun unTargetAudio() {
        if (mSpeakerOnlyOn) {
            mSpeakerOnlyOn = false
            mAudioManager!!.mode = mAudioManagerPreviousMode
            mAudioManager!!.isSpeakerphoneOn = mAudioManagerPreviousSpeakerOn
            Settings.vprint("Speaker Settings Restored")
        } else if (Settings.sharedInstance.soundVolume > 0 && (Settings.sharedInstance.allowVolumeAdjustOn || Settings.sharedInstance.debugMask and 0x40000 != 0)) {
            mAudioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManagerPreviousVolume, 0)
        }

        if (!mPlaybackNowAuthorized) {
            Settings.vprint("unTargetAudio already unauthorized")
            return
        }

        val focusGain =
                when (Settings.sharedInstance.soundMode) {
                    0 -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                    1 -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                    2 -> AudioManager.AUDIOFOCUS_GAIN
                    else -> -1
                }


        var res: Int = AudioManager.AUDIOFOCUS_REQUEST_GRANTED // assume for manual focus handling
        if (focusGain != AudioManager.AUDIOFOCUS_GAIN) res = mAudioManager!!.abandonAudioFocus(this)

        synchronized(mFocusLock!!) {
            when (res) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                    Settings.vprint("abandonAudioFocus AUDIOFOCUS_REQUEST_FAILED")
                    mPlaybackNowAuthorized = false
                }
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    Settings.vprint("abandonAudioFocus AUDIOFOCUS_REQUEST_GRANTED")
                    mPlaybackNowAuthorized = false
                }
                else -> {
                    Settings.vprint("abandonAudioFocus Unexpected result", res.toString())
                    mPlaybackNowAuthorized = false
                }
            }
        }
    }

    /**
     * Requests audio focus and speaks message once it is granted; an empty message only prepares
     * audio. soundMode 0, 1 and 2 map to duck, transient and full gain. For full gain no request
     * is made and the result is treated as granted.
     */
    private fun targetAudio(message: String) {
        if (mPlaybackNowAuthorized) {
            Settings.vprint("requestAudioFocus AUDIOFOCUS_REQUEST_GRANTED Already Granted", "($message)")
            if (message != "") playbackNow(message)
            return
        }

        mPlaybackNowAuthorized = false

        // The voice-call stream is used under the same conditions that make setupAudioManager
        // switch to speakerphone.
        val mStream =
                when (if (Settings.sharedInstance.speakerOnlyOn) true else Settings.sharedInstance.speakerAutoOn && !mAudioManager!!.isMusicActive && !isCarUiMode(this))
                {
                    false -> AudioManager.STREAM_MUSIC
                    true -> AudioManager.STREAM_VOICE_CALL
                }
        val focusGain =
                when (Settings.sharedInstance.soundMode) {
                    0 -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                    1 -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                    2 -> AudioManager.AUDIOFOCUS_GAIN
                    else -> -1
                }

        var res: Int = AudioManager.AUDIOFOCUS_REQUEST_GRANTED // assume for manual focus handling
        if (focusGain != AudioManager.AUDIOFOCUS_GAIN) res = mAudioManager!!.requestAudioFocus(this, mStream, focusGain)

        synchronized(mFocusLock!!) {
            when (res) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                    Settings.vprint("requestAudioFocus AUDIOFOCUS_REQUEST_FAILED " + (mStream == AudioManager.STREAM_MUSIC))
                    mPlaybackNowAuthorized = false
                }
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    Settings.vprint("requestAudioFocus AUDIOFOCUS_REQUEST_GRANTED " + (mStream == AudioManager.STREAM_MUSIC))
                    // The audio manager is set up before speaking so the first utterance already
                    // uses the chosen route and volume.
                    setupAudioManager()
                    if (message != "") playbackNow(message)
                    mPlaybackNowAuthorized = true
                }
                else -> {
                    Settings.vprint("requestAudioFocus Unexpected result", res.toString())
                }
            }
        }
    }

    /**
     * Regaining focus after a transient loss speaks a fixed phrase. A permanent loss clears both
     * flags, so nothing resumes afterwards.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (mPlaybackDelayed || mResumeOnFocusGain) {
                    synchronized(mFocusLock!!) {
                        mPlaybackDelayed = false
                        mResumeOnFocusGain = false
                    }
                    playbackNow("Well that was a little late")
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                synchronized(mFocusLock!!) {
                    mResumeOnFocusGain = false
                    mPlaybackDelayed = false
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                synchronized(mFocusLock!!) {
                    mResumeOnFocusGain = true
                    mPlaybackDelayed = false
                }
            }
        }
    }


    /**** ALERT LOGIC START  */
    fun setupSound(activate: Boolean) {
        // Activation prepares the tone player and takes audio focus; deactivation releases the
        // player and hands focus and routing back.
        if (activate) {
            ensureAudioPlayer()
            targetAudio("") // request audio focus and set up our sound devices
        } else {
            ensureAudioPlayerShutdown()
            unTargetAudio() // undo our sound devices and allow audio focus to others
        }
    }


    /**
     * Stops speech only when all is true. When all is false and speech is running, debug bit 0x200
     * makes it return at once, leaving speech and tone untouched. Otherwise the tone player is
     * released, the state becomes stop, and focus is given up when sound effects are on.
     */
    fun shutdownAudio(all: Boolean) {
        if (Settings.sharedInstance.voiceOn && speechEngine != null) {
            if (speechEngine!!.isSpeaking) {
                if (all) {
                    speechEngine!!.stop();
                } else if (Settings.sharedInstance.debugMask and 0x200 != 0) {
                    return;
                }
            }
        }
        if (Settings.sharedInstance.soundOn) {
            ensureAudioPlayerShutdown();
        }
        audioPlayerState = PlayerStateType.stop;
        if (Settings.sharedInstance.debugMask and 2 != 0)
            Settings.vprint("autoPlayerState:" + audioPlayerState.toString());
        if (Settings.sharedInstance.soundOn) {
            try {
                unTargetAudio();
                lastSoundActive = null;
                if (Settings.sharedInstance.debugMask and 2 != 0)
                    Settings.vprint("setActive false");
            } catch (e: Exception) {
                Settings.vprint("Could not Deactivate " + e.toString());
            }

        }
    }

    fun resetAudioAlert() {
        shutdownAudio(true);
        // With voice and sound both off the player state becomes off, which updateAudioAlert
        // treats as idle.
        audioPlayerState = if (!Settings.sharedInstance.voiceOn && !Settings.sharedInstance.soundOn) PlayerStateType.off else PlayerStateType.stop
    }

    /**
     * Called from the speech callbacks. Started states advance to their Playing forms, and
     * lastSoundActive is refreshed so refreshStatus's forced audio reset counts from the latest
     * speech event.
     */
    fun speechSynthesizer(whom: String) {
        when (audioPlayerState) {
            PlayerStateType.voicePlayingStarted -> audioPlayerState = PlayerStateType.voicePlaying
            PlayerStateType.startUpVoicePlayingStarted -> audioPlayerState = PlayerStateType.startUpVoicePlaying
            PlayerStateType.poiVoicePlayingStarted -> audioPlayerState = PlayerStateType.poiVoicePlaying
            else -> {
            }
        }
        lastSoundActive = timeNow();
        Settings.vprint("autoPlayerState: from $whom ${audioPlayerState.toString()}")
    }

    /**
     * Advances the audio state for the current priorityAlert and starts speech or the tone. Idle
     * states return at once, voice cycles wait for speech to finish, and only then is the tone
     * player positioned and started. whom is only used in log lines.
     */
    fun  updateAudioAlert(whom:String)
    {
        if (Settings.sharedInstance.voiceOn)
        {
            if (audioPlayerState == PlayerStateType.stopFullVoice)
            {
                // After a voice cycle has ended, a different band that has voice enabled starts a
                // new voice cycle.
                if (priorityAlert != null && audioPlayerAlert != null)
                {
                // Interrupt stopped voice on a band change
                if (priorityAlert!!.band != audioPlayerAlert!!.band)
                {
                    if (Settings.sharedInstance.activeVoiceBand(priorityAlert!!.band)) {
                        audioPlayerState = PlayerStateType.voice;
                        if (Settings.sharedInstance.debugMask and 2 != 0)
                            Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                    }
                }
                }
            }
        }

        if (audioPlayerState == PlayerStateType.stopFull || audioPlayerState == PlayerStateType.stopFullVoice || audioPlayerState == PlayerStateType.off)
            return;
        // The first call in stop silences everything and latches stopFull, which stays until
        // refreshStatus sees no alerts or smartMuteOff resets it.
        if (audioPlayerState == PlayerStateType.stop)
        {
            shutdownAudio(false);
            audioPlayerState = PlayerStateType.stopFull;
            if (Settings.sharedInstance.debugMask and 2 != 0)
                Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
            return;
        }
        // Don't restart while a same-band alert of no greater strength is still within its play time
        val timeNow = timeNow();
        try
        {
            if (audioPlayerAlert != null && priorityAlert != null)
            {
                val band = priorityAlert!!.band;
                // An alert on the same band that is no stronger does not restart the tone before
                // audioPlayerStart, so the 4 second clip is not cut short by every update.
                if (band == audioPlayerAlert!!.band && priorityAlert!!.strength <= audioPlayerAlert!!.strength && timeNow < audioPlayerStart)
                    return;
            }
        } catch (e: NullPointerException) {
                // Prior alert is empty
        }
        // If we're playing a Startup let it finish out its time
        if (audioPlayerState == PlayerStateType.startUpPlaying)
        {
            // A startup sound runs until audioPlayerStart and then latches stopFull.
            if (timeNow > audioPlayerStart) {
                shutdownAudio(true);
                audioPlayerState = PlayerStateType.stopFull;
                if (Settings.sharedInstance.debugMask and 2 != 0)
                    Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
            }
            return;
        }
        // Remembered so later calls can compare band and strength with the alert now being played.
        audioPlayerAlert = priorityAlert;
        if (Settings.sharedInstance.voiceOn) // If we are in a quiet(voice) cycle
        {
            if (audioPlayerState == PlayerStateType.voice) {
                audioPlayerState = PlayerStateType.voicePlayingStarted;
                if (Settings.sharedInstance.debugMask and 2 != 0)
                    Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                speechAlert(priorityAlert!!, false);
                return;
            }
            if (audioPlayerState == PlayerStateType.startUpVoice) {
                audioPlayerState = PlayerStateType.startUpVoicePlayingStarted;
                if (Settings.sharedInstance.debugMask and 2 != 0)
                    Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                speech("V 1 Driver");
                return;
            }
            // If input is coming from voice synthesizer
            if (speechEngine != null && speechEngine!!.isSpeaking)
            {
                if (Settings.sharedInstance.debugMask and 2 != 0)
                    Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                return;
            }
            // Speech was requested but onStart has not yet moved the state on, so the call waits.
            if (audioPlayerState == PlayerStateType.voicePlayingStarted || audioPlayerState == PlayerStateType.startUpVoicePlayingStarted || audioPlayerState == PlayerStateType.poiVoicePlayingStarted)
            {
                if (Settings.sharedInstance.debugMask and 2 != 0)
                    Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                return;
            }
            // With sound effects on, a finished voice cycle falls through to the tone:
            // voicePlaying becomes brap and startUpVoicePlaying becomes startUp. A finished POI
            // announcement ends in stop.
            if (Settings.sharedInstance.soundOn)
            {
                // If we are in a quiet(voice) cycle with sound on we will un pause a startup cycle without voice
                if (audioPlayerState == PlayerStateType.startUpVoicePlaying) {
                    audioPlayerState = PlayerStateType.startUp;
                    if (Settings.sharedInstance.debugMask and 2 != 0)
                        Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                    // Fall into normal brap start
                }
                else if (audioPlayerState == PlayerStateType.voicePlaying) {
                    audioPlayerState = PlayerStateType.brap;
                    if (Settings.sharedInstance.debugMask and 2 != 0)
                        Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                    // Fall into normal brap start
                } else {
                    if (audioPlayerState == PlayerStateType.poiVoicePlaying) {
                        shutdownAudio(true);
                        audioPlayerState = PlayerStateType.stop;
                        if (Settings.sharedInstance.debugMask and 2 != 0)
                            Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                        return;
                    }
                }
            }
            else
            {
                // With voice only, a finished utterance ends in stopFullVoice, which a band change
                // can later interrupt.
                if (audioPlayerState == PlayerStateType.startUpVoicePlaying || audioPlayerState == PlayerStateType.voicePlaying || audioPlayerState == PlayerStateType.poiVoicePlaying) {
                    shutdownAudio(true);
                    audioPlayerState = PlayerStateType.stopFullVoice; // Voice has stopped; a band change can interrupt it
                    if (Settings.sharedInstance.debugMask and 2 != 0)
                        Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                    return;
                }
            }
        }
        // Preparation is asynchronous; onPrepared calls updateAudioAlert again, so the alert plays
        // once the player is ready.
        if (audioPlayer == null)
        {
            ensureAudioPlayer();
            return;
        }
        // One audio resource holds every tone, and startTime picks the section in seconds. K
        // starts at 0, Ka at 32, X and Ku at 64, laser at 128 and the startup sound at 132. Radar
        // bands move 4 s further per strength step above 1; for example Ka at strength 3 seeks to
        // 40 s, that is 40000 ms.
        if (audioInitialized && mPlaybackNowAuthorized)
        {
            var factor = 1.0;
            startTime = 100.0; // Default start position
            var currentBand = band.badBand;
            if (audioPlayerState == PlayerStateType.startUp)
            {
                audioPlayerState = PlayerStateType.startUpPlaying;
                if (Settings.sharedInstance.debugMask and 2 != 0)
                    Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                factor = 1.5;
            }
            else
            {
                currentBand = priorityAlert!!.band;
            }
            when (currentBand) {
                band.k -> startTime = 0.0;
                band.ka -> startTime = 4.0 * 8;
                band.x -> startTime = 4.0 * 16;
                band.ku -> startTime = 4.0 * 16;
                band.laser -> startTime = 4.0 * 32;
                band.badBand -> startTime = 4.0 * 33;
                else -> {
                }
            }

            // Offset the start position by alert strength
            if (currentBand != band.laser && currentBand != band.badBand)
            {
                startTime += 4.0 * (priorityAlert!!.strength - 1)
            }
            if (Settings.sharedInstance.debugMask and 2 != 0)
                Settings.vprint("Brap autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
            try {
                audioPlayer?.pause()
            }catch (e:IllegalStateException){
                Settings.vprint("Failed to Pause audioPlayer", e.toString() + " by " + whom)
                return
            }
            // The tone counts as playing for soundLengthBrap seconds, or 1.5 times that (6 s) for
            // the startup sound.
            audioPlayerStart = timeNow + (factor * soundLengthBrap).toLong();
            try {
                audioPlayer?.seekTo((1000.0 * startTime).toInt())
            }catch(e:IllegalStateException){
                Settings.vprint("Failed to SeekTo audioPlayer", e.toString() + " by " + whom)
                return
            }

            try {
                audioPlayer?.start()
            }catch(e:IllegalStateException){
                Settings.vprint("Failed to Start audioPlayer", e.toString() + " by " + whom)
                return
            }

            lastSoundActive = timeNow;
        }
    }

    /**
     * Tapping the mute button unlocks when a lock is active, clears all mutes and the snooze when
     * snoozed, and otherwise user-mutes the current alerts.
     */
    fun muteButtonSingleClick() {
        if (lockEnabled)
        {
            resetMuteButton(true, true)
            return
        }
        val timeNow = timeNow()

        if (snoozed()) {
            muteBand = arrayListOf()
            lastSnoozeAlerts = arrayListOf()
            snoozed()
            snooze = false
            clearAlert(snooze)
            resetMuteButton(false, true)
            refreshStatus(false)
        } else {
            commonMute(Location.HitType.userMute, timeNow)
        }
    }
        /**
         * Does nothing when no alert is smoothed in the cache. Otherwise it adds the alerts to
         * muteBand, publishes muteBand for the button, and asks the detector to mute.
         */
        fun commonMute(reason: Location.HitType, now: Double) {
            val MuteAlerts =  alertCache.GetSmoothedAlert();
            if (MuteAlerts.size == 0) {
                return;
            }
            addNewMutes(MuteAlerts, reason, now);
            muteButtonUpdateMute = muteBand
            smartMuteOn();
            refreshStatus(false);
        }

        /**
         * Adds each alert whose frequency is not yet muted within minHertzAutoMute. For automatic
         * reasons the method returns at the first alert on a band without auto-mute; alerts
         * already added stay muted and no announcement is made. Only the last automatic
         * announcement built is spoken.
         */
        fun  addNewMutes(alerts:List<Alert>, reason:Location.HitType, now:Double)
        {
            var speechString = ""
            for (i in 0 until alerts.size)
            {
                if (!matchFrequency(muteBand, alerts[i]))
                {  // Only mute alerts whose frequency is not muted yet
                    when (reason)
                    {
                        Location.HitType.autoMute->
                        { // Stop at a band that is not an active automute band
                            if (!(Settings.sharedInstance.activeAutoMuteBand(alerts[i].band)))
                                return
                            if (Settings.sharedInstance.voiceSpeakAutomuted && Settings.sharedInstance.voiceOn) // If VoiceAutoMute announce it
                            {
                                speechString  =  (Location.BandPubSpeech(alerts[i]) + "Automuted");
                            }
                            voiceSpeakAutomutedActive = true;
                        }
                        Location.HitType.autoSnooze->
                        { // Stop at a band that is not an active automute band
                            if (!(Settings.sharedInstance.activeAutoMuteBand(alerts[i].band)))
                                return
                            if (Settings.sharedInstance.voiceSpeakAutomuted && Settings.sharedInstance.voiceOn) // If VoiceAutoMute announce it
                                speechString  =  Location.BandPubSpeech(alerts[i]) + "Auto Snoozed"
                            voiceSpeakAutomutedActive = true;
                        }
                        else->{}
                    }
                    // The list element itself gets the reason and time, so the same Alert object
                    // is shared by the caller's list and muteBand.
                    val mutedAlert = alerts[i]
                    mutedAlert.muteReason = reason
                    mutedAlert.muteTime = now;
                    muteBand.add(mutedAlert)
                }
            }
            if (speechString!="") {
                audioPlayerState = PlayerStateType.poiVoicePlayingStarted;
                speech(speechString)
            }

        }


    // Rebuilds the connection, speed, alert and GPS status labels and records the signal level while recording.
    fun refreshStatus(notifyme: Boolean) {

        // Smoothed alerts are read once so every label in this pass describes the same set.
        val alertsFilterArray = alertCache.GetSmoothedAlert()
        // top left connectivity status
        connectedStatus?.let {
            // build connect status string

            var carPlay = ""

            if (connectedStatus == ConnectedType.v1_Online) {
                if (currentCarPlayEnable) {
                    // In car mode while online, "-AA" marks speed derived from GPS fixes and "-aa"
                    // speed reported by the fix.
                    carPlay = if (currentSpeedGPSOnly) "-AA" else "-aa"
                }
            }

            val newConnectStatus = connectedStatus.name.replace('_', '-') + carPlay
            connectStatusLabelText = newConnectStatus;

            val timeNow = timeNow()

            // When not online and the two statuses differ, the second line shows the disconnected
            // status; for example bt_Online with v1_wait shows "v1-wait". Otherwise it shows
            // signal strength and voltage.
            if (connectedStatus != ConnectedType.v1_Online && connectedStatus != disconnectedStatus) {
                val line1 = disconnectedStatus.name.replace("_", "-")
                disconnectStatusLabelText = line1

                disconnectStatusLabelColor = textColor
            } else {
                var line1 = ""
                var line2Color = textColor
                if (Settings.sharedInstance.bluetoothRSSIOn && Settings.sharedInstance.useBluetoothLEEnable) {
                    line1 = String.format("%.0fdB", lastRSSIValue)

                    var poor = false
                    // For example -85 dB against a threshold of -80 is poor and turns the line to
                    // the alert colour.
                    if (lastRSSIValue < Settings.sharedInstance.warnThresholdRSSI) {
                        poor = true
                        line2Color = alertColor
                    }

                    // notify if changed to from poor to not poor
                    if (Settings.sharedInstance.notifyOnRSSIStatusOn && lastPoorRSSI != poor) {
                        // A reading of -10 dB or higher counts as unknown, and lastPoorRSSI
                        // changes only when a notification is actually sent.
                        if (lastRSSIValue < -10) { //ignore if unknown/0
                            notify("Bluetooth strength " + (if (poor) "Poor " else "Good ") + line1 + " " + Date(), true, NotificationType.message, true)
                            lastPoorRSSI = poor
                        }
                    }

                    if (Settings.sharedInstance.voltageOn) {
                        line1 += " "
                    }
                }

                // Voltage is checked only when the RSSI did not already turn the line red. A
                // voltage outside the low-to-high range replaces the RSSI text; for example 11.2
                // below a low threshold of 11.5 shows "11.2v" in the alert colour.
                if (Settings.sharedInstance.voltageOn && line2Color == textColor) {
                    val voltString = String.format("%.1fv", lastVoltageValue)
                    var poor = false
                    if ((lastVoltageValue < Settings.sharedInstance.warnThresholdVoltage) || (lastVoltageValue > Settings.sharedInstance.warnThresholdVoltageHigh)) {
                        poor = true
                        line1 = ""
                        line2Color = alertColor
                    }

                    // notify if changed to from poor to not poor
                    if (Settings.sharedInstance.notifyOnVoltageStatusOn && lastPoorVoltage != poor) {
                        // Readings of 5.0 V or less count as unknown and do not notify or change
                        // lastPoorVoltage.
                        if (lastVoltageValue > 5.0) { //ignore if unknown/0
                            notify("V1 Voltage " + (if (poor) "Poor " else "Good ") + voltString + " " + Date(), true, NotificationType.message, true)
                            lastPoorVoltage = poor
                        }
                    }
                    line1 += voltString
                }

                disconnectStatusLabelText = line1

                disconnectStatusLabelColor = line2Color
            }

            //make sure clean if changes
            if (CheckSavvy()) {
                speedStatusLabelColor = alertColor
                savvyOverideSliderColor = alertColor
            } else {
                speedStatusLabelColor = textColor
                savvyOverideSliderColor = textColor
            }
            // currentSpeed is in m/s, so times 3.6 gives km/h, divided by 160.93 km/h (100 mph);
            // for example 20 m/s is 72 km/h and fills 0.447 of the slider.
            savvyOverideSliderPercentFull = (currentSpeed * 3.6f).toFloat() / 160.93f
            savvyOverideSliderPercentLabel = speedStatusLabelText

            var line1 = " "

            if (savvyHardwareOverrideSet) {
                // In hardware speed mode, 4 s without a vehicle-speed reply falls back to the last
                // fix's speed and asks the detector again; the "*" marks the fallback value.
                if ((recorderOn != RecorderMode.play) && (timeNow >= lastHardSavvy + delayHardSavvy)) {   // 4s grace
                    currentSpeed = lastLocation!!.speed.toDouble()
                    mValentineClient?.let {
                        if (it.isConnected()) {
                            it.getVehicleSpeed(this, "didReceiveVehicleSpeed")
                        }
                    }
                    line1 = "*"
                }
            }

            // km/h multiplied by speedConversionToMetric, so the same code shows km/h or another
            // unit.
            var temp = String.format("%.0f", currentSpeed * 3.6 * Settings.sharedInstance.speedConversionToMetric)
            speedStatusLabelText = " " + temp + line1

            var htext = ""
            var mtext = ""
            var poiDist = "-"
            var poiint = "Quiet"
            val signalColor: Int

            // no alert
            if (alertsFilterArray.size == 0) {
                // Without alerts, any audio still running outside the startup and POI states is
                // set to stop, and updateAudioAlert then silences it.
                if ((audioPlayerState != PlayerStateType.stop) && (audioPlayerState != PlayerStateType.stopFull) && (audioPlayerState != PlayerStateType.off)) {

                    if ((audioPlayerState != PlayerStateType.startUp) && (audioPlayerState != PlayerStateType.startUpPlaying) && (audioPlayerState != PlayerStateType.startUpVoice) && (audioPlayerState != PlayerStateType.startUpPlaying) && (audioPlayerState != PlayerStateType.startUpVoicePlaying) && (audioPlayerState != PlayerStateType.startUpVoicePlayingStarted) && (audioPlayerState != PlayerStateType.poiVoicePlaying) && (audioPlayerState != PlayerStateType.poiVoicePlayingStarted)) {
                        audioPlayerState = PlayerStateType.stop
                        if ((Settings.sharedInstance.debugMask and 2) != 0) {
                            Settings.vprint("autoPlayerState:" + audioPlayerState.toString())
                        }
                    }
                    updateAudioAlert("refreshStatus idle")
                }

                if (audioPlayerState == PlayerStateType.stopFull || audioPlayerState == PlayerStateType.stopFullVoice) {
                    audioPlayerState = PlayerStateType.stop
                    if ((Settings.sharedInstance.debugMask and 2) != 0) {
                        Settings.vprint("autoPlayerState:" + audioPlayerState.toString())
                    }
                }

                //since only the app to reset, reset it if it is somehow running too long.
                if ((lastSoundActive != null) && (timeNow > lastSoundActive!! + delaySoundActive + Settings.sharedInstance.voiceSpeakDelay + Settings.sharedInstance.voiceSpeakPostDelay)) {
                    Settings.vprint("Force Audio Shutdown " + audioPlayerState.name)
                    resetAudioAlert()
                }

                audioPlayerAlert = null

                hitStatusLabelRisingColor = textColor
                hitStatusLabelTextColor = textColor
                muteStatusLabelRisingColor = textColor
                signalStrengthProgressSegmentProgress = 0.0f
                hitStatusLabelRising = 0.0
                hitStatusLabelDrawDot = false
                clearAlert(snooze)
                signalColor = tintColor

                // Without snooze the auto-mute timer is dropped as soon as alerts stop; with
                // snooze it lasts until automuteTime after the last alert.
                if (lastAutoMuteTime != null) {
                    val snoozeEndTime = lastAlertTime + Settings.sharedInstance.automuteTime
                    if (!Settings.sharedInstance.automuteSnoozeOn || (timeNow > snoozeEndTime)) {
                        lastAutoMuteTime = null
                    }
                }

                lastAlertStartTime = null
                lastAlertKMuteStartTime = null

                if (Settings.sharedInstance.voiceOn) {
                    if (Settings.sharedInstance.voiceSpeakAllClear && voiceSpeakAutomutedActive) {
                        voiceSpeakAutomutedActive = false
                        audioPlayerState = PlayerStateType.poiVoicePlayingStarted
                        speech("All Clear")
                    }
                }

                // The notification is cleared once, when the published alert count first goes back
                // to zero.
                if (alertsObserver.alerts.second != 0) {
                    alertsObserver.alerts = Pair<MutableList<Alert>, Int>(mutableListOf(), 0)
                    mUiHandler?.post { V1DForegroundService.updateNotification(Pair<MutableList<Alert>, Int>(mutableListOf(), 0), applicationContext) }
                }
            } else {
                // Sorting puts unmuted alerts first, then by band order, then by age, so index 0
                // is the one to voice and show.
                val prioritizedAlerts = getPrioritizedAlert(alertsFilterArray)
                priorityAlert = prioritizedAlerts[0]

                // set latest alert time
                lastAlertTime = timeNow

                // The first alert after a quiet spell sets the split flag that makes
                // refreshPOIDistance latch its message.
                if (lastAlertStartTime == null) {
                    //cancel away any latched away sounds
                    lastPOILatchSplitFlag = true
                    lastAlertStartTime = timeNow
                }

                poiDist = priorityAlert!!.hit.name
                htext = " " + priorityAlert!!.FrequencyText()
                mtext = "   " + bandsToString(listOf(priorityAlert!!))
                val c = alertCache.countSmoothAlert
                // For example three smoothed alerts give " + 2".
                val cx = if (c > 1) " + " + (c - 1).toString() else ""
                poiint = cx

                if (notifyme) {
                    // Sound is started when sound is on and the player is idle, when voice is on,
                    // or when the band has notifications. It is skipped while the detector is
                    // muted, except during playback, and for K alerts that safeToAudioAlert is
                    // still holding back.
                    if (!((!Settings.sharedInstance.soundOn || audioPlayerState != PlayerStateType.stop)
                                    && !Settings.sharedInstance.voiceOn && !Settings.sharedInstance.activeNotifyBand(priorityAlert!!.band))) {
                        if (!v1Muted || recorderOn == RecorderMode.play) {
                            if (safeToAudioAlert(priorityAlert!!)) {
                                // When voice covers this band, the cycle starts in voice;
                                // otherwise, with sound on, the tone starts as brap.
                                var needTrailingSilenceAlert = Settings.sharedInstance.voiceOn && Settings.sharedInstance.activeVoiceBand(priorityAlert!!.band)

                                if ((Settings.sharedInstance.soundOn && audioPlayerState == PlayerStateType.stop) || (Settings.sharedInstance.voiceOn)) {       //bap on top of voice
                                    if (audioPlayerState == PlayerStateType.stop) {
                                        if (needTrailingSilenceAlert) {
                                            audioPlayerState = PlayerStateType.voice
                                            if ((Settings.sharedInstance.debugMask and 2) != 0) {
                                                Settings.vprint("autoPlayerState:" + audioPlayerState.toString())
                                            }
                                        } else if (Settings.sharedInstance.soundOn) {
                                            setupSound(true)
                                            audioPlayerState = PlayerStateType.brap
                                        }
                                    }
                                }

                                if (Settings.sharedInstance.activeNotifyBand(priorityAlert!!.band)) {
                                    notify(mtext + htext + " " + directionString(priorityAlert!!.direction) + poiint, false, NotificationType.alert, !needTrailingSilenceAlert)
                                }
                            }
                        }
                    }
                }

                updateAudioAlert("refreshStatus Alerting")

                val lightColor = fallingColor
                hitStatusLabelDrawDot = true
                // normal is on an 8-step scale; for example 6 fills 0.75 of the bar.
                signalStrengthProgressSegmentProgress = (priorityAlert!!.normal / 8.0).toFloat()

                hitStatusLabelRising = priorityAlert!!.rising

                // Alerts already handled by learned pins, savvy, lock or out-of-band K are drawn
                // in the normal text colour; all others in the alert colour.
                when (priorityAlert!!.hit) {
                    Location.HitType.gpsMute, Location.HitType.gpsMuteDem, Location.HitType.gpsMuteLocked, Location.HitType.savvyMute, Location.HitType.savvyHardMute, Location.HitType.savvyWarmup, Location.HitType.userLock, Location.HitType.userLockPend, Location.HitType.kOutOfBox -> {
                        hitStatusLabelRisingColor = textColor
                        hitStatusLabelTextColor = textColor
                        muteStatusLabelTextColor = textColor
                        muteStatusLabelRisingColor = textColor
                        signalColor = textBackgroundColor
                    }
                    else -> {
                        hitStatusLabelRisingColor = lightColor
                        hitStatusLabelTextColor = alertColor
                        muteStatusLabelTextColor = alertColor
                        muteStatusLabelRisingColor = lightColor
                        signalColor = alertColor
                    }
                }
            }

            if (recorderOn == RecorderMode.record) {
                // While recording, each refresh stores the signal colour and level as an event, so
                // playback can redraw the bar.
                recorder.add(RecorderEvent(timeNow, RecorderEvent.EventType.strengthEvent, RecorderEvent.SignalLevelSerializable(signalColor, signalStrengthProgressSegmentProgress)))
                recordsTimeWidthObserver.recorder = Pair(recorder.safeClone(), Settings.sharedInstance.dvrWindow * 60.0)

                if (timerTickMap > timerTickMapMax) {            //5s blocks, make sure you call this before clone so alerts in it
                    isPoorGPSAccuracy(true)
                    recordsObserver.recorder = Pair(recorder.safeClone(), false)
                    timerTickMap = 0
                }
            }

            hitStatusLabelText = mtext + htext + poiint

            // A non-empty lastData replaces the hit name on the data line.
            poiDist = if (lastData != "") "" else poiDist
            dataStatusLabelText = "$poiDist $lastData$lastVisit"
            // With the POI debug setting on, refreshPOIDistance overwrites the data line built
            // just above.
            refreshPOIDistance(timeNow)

            var tempText = ""
            // Debug bit 1 appends the cache count, the recorder count or the playback position,
            // the trip delay and the worst gap between location updates.
            if ((Settings.sharedInstance.debugMask and 1) != 0) {
                dataStatusLabelText += " C:" + alertCache.countAlert
                when (recorderOn) {
                    RecorderMode.record -> {
                        dataStatusLabelText += " R:" + recorder.count()
                    }
                    RecorderMode.play -> {
                        dataStatusLabelText += " P:" + recorderIndex + "|" + recorder.count()
                    }
                    else -> {
                    }
                }

                val gap = timeNow - lastLocationUpdate

                worstLocationUpdate = Math.max(worstLocationUpdate, gap)

                tempText = String.format(" %.1f", delayTripTime) + String.format(" %.1f", worstLocationUpdate)
            }

            when (recorderOn) {
                RecorderMode.play -> {
                    connectStatusLabelText = Location.TimeStr(recorderTimeStamp)
                }
                RecorderMode.record -> {    // don't display record
                }
                else -> {
                }
            }

            // gps status bar
            val poor = isPoorGPSAccuracy(false)

            // Accuracy is shown in distance units; infinity, which means no fix yet, and NaN, set
            // by isPoorGPSAccuracy after a stall, each get their own symbol.
            val currentAccuracyUnit = if (currentAccuracy.isFinite()) String.format("%.0f", currentAccuracy * Settings.sharedInstance.distanceConversionToMetric) else if (currentAccuracy.isInfinite()) "\u221e" else "\u231b"
            tempText = "GPS Accuracy " + currentAccuracyUnit + " " + Settings.sharedInstance.distanceConversionToMetricUnit + tempText

            if ((Settings.sharedInstance.debugMask and 3) == 3 && locationManagerHighAccuracy) {
                Settings.vprint(tempText)
            }

            gpsStatusLabelText = tempText
            gpsStatusLabelTextColor = if (poor) alertColor else textColor

            // indicate observer change
            refreshObserver.flag = notifyme
        }
    }


    fun muteButtonDoubleClick() {
        // A double tap snoozes the current or last snoozed alerts, then mutes the detector.
        activateSnooze(userSnooze)
        smartMuteOn()
        refreshStatus(false)
    }

    /**
     * Falls back to the last snoozed alerts when nothing is alerting, and does nothing when both
     * are empty. snoozed() then builds the snooze label.
     */
    fun activateSnooze(reason: Location.HitType) {
        var toMute: List<Alert> = alertCache.GetSmoothedAlert()
        if (toMute.size == 0) toMute = lastSnoozeAlerts
        if (toMute.size == 0) return
        val now = timeNow()
        addNewMutes(toMute, reason, now)
        snoozed()
    }

    fun muteButtonRightSwiped() {
        vprint("right swiped ")
        lockAction()
    }

    fun muteButtonLeftSwiped() {
        resetMuteButton(false, true)
        vprint("left swiped ")
    }

    fun muteButtonRightSwipedTwoFinger() {
        vprint("right swiped two fingers")
    }

    fun muteButtonLeftSwipedTwoFinger() {
        vprint("left swiped two fingers")
    }

    /**
     * States in which the connection is off, parked waiting for a trigger, or ended by the trial.
     */
    val isUserOff: Boolean
        get() {
            return connectedStatus == userOff || connectedStatus == bt_trig || connectedStatus == userExp || connectedStatus == bt_OffLine
        }

    val isConnected: Boolean
        get() {
            return connectedStatus == v1_Online
        }
    /**
     * Includes bt_trig, so the parked sleep scan counts as connecting for handleV1Lost, the trial
     * timeout and promptBluetoothShutdown.
     */
    val isConnecting: Boolean
        get() {
            return connectedStatus == v1_Online || connectedStatus == bt_Trying || connectedStatus == bt_trig
        }
    /**
     * Unlike isConnecting, this leaves out bt_trig, so a low-battery broadcast is ignored while
     * parked.
     */
    val isConnectingBattery: Boolean
        get() {
           return connectedStatus == v1_Online || connectedStatus == bt_Trying
        }

    /**
     * Turns Bluetooth handling off during a long operation and tells the user to restart it
     * afterwards.
     */
    fun promptBluetoothShutdown(message: String?) {
        if (isConnecting){
            blueToothButtonClicked(false)
            alertOK("Bluetooth Off", "Bluetooth connection shutdown during " + message + ".\r\n\r\nRestart bluetooth after completion")
        }
    }

    /**
     * Does nothing without recorded events. A java.util.Timer ticks once per second, so
     * recorderTimerAction runs on the Timer's thread, not the main thread. The width observer gets
     * the span between the first and last event.
     */
    fun startPlayer() {
        if (recorder.count() > 0) {
            recorderOn = play
            recordsTimeWidthObserver.recorder = Pair(recorder.safeClone(), recorder.last()._time - recorder.first()._time)
            recorderIndex = 0
            recorderPlayTime = timeNow()

            recorderTimer = java.util.Timer()
            recorderTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    recorderTimerAction()
                }
            }, 1000, 1000)

            playButtonText = "Stop"
            recordButtonText = "Record"
            updateRecorderColors()
            UIApplicationSharedIsIdleTimerDisabled = Settings.sharedInstance.keepScreenOn
            tripSunsetCheck()
            activateWatch()
            ensureSpeechEngine()
            V1DForegroundService.updateForegroundNotification(
                applicationContext,
                NotificationType.bt,
                "GPS & V1 Online...",
                Color.RED
            )
            // Cleared so POI announcements heard during earlier driving can be repeated during
            // playback.
            recentLocations =
                mutableListOf()
        }
    }

    fun clearRecorder() {
        recorder.reset(mutableListOf())
    }

    /**
     * A user-started recording needs an online detector unless debugGPSAlwaysOn is set. Any
     * playback timer is cancelled first, because playback and recording cannot run together.
     */
    fun startRecorder(userInitiated: Boolean) {
        if (recorderOn == record) return
        if (connectedStatus != v1_Online && !Settings.sharedInstance.debugGPSAlwaysOn && userInitiated) {
            alertOK("Nothing to record", "Nothing to record unless V1 is connected")
            return
        }
        recorderTimer?.let {
            it.cancel()
            recorderTimer = null
        }
        recorderOn = record
        recordButtonText = "Stop"
        playButtonText = "Play"
        updateRecorderColors()
    }

    /**
     * Cancels playback, clears the playback cursor, silences audio and removes the alert timeout
     * that playback keeps re-posting. The "already stopped" dialog appears only for user requests.
     */
    fun stopRecorder(userInitiated: Boolean) {
        if (recorderOn == stop && userInitiated) alertOK("Already Stopped", "Nothing to stop as it already is")
        recorderTimer?.let {
            it.cancel()
            recorderTimer = null
        }
        recordButtonText = "Record"
        playButtonText = "Play"
        recorderOn = stop
        muteStatusLabelUpdateCursor = null
        timerObserver.cursor = muteStatusLabelUpdateCursor
        shutdownAudio(true)
        m_handler.removeCallbacks(m_dataAlertTimeoutTask)
        updateRecorderColors()
    }

    /**
     * Every recorder mode sets the refresh flag to false; the assignment itself is what notifies
     * the refresh observers.
     */
    fun updateRecorderColors() {
        when (recorderOn) {
            play -> {
                refreshObserver.flag = false
            }
            record -> {
                refreshObserver.flag = false
            }
            stop -> {
                refreshObserver.flag = false
            }
            else -> {
                refreshObserver.flag = false
            }
        }
    }

    /**
     * Returns true when playback was asked to start, even when the recording is empty and
     * startPlayer does nothing; stopping playback returns false.
     */
    fun playButtonClicked(): Boolean {
        when (recorderOn) {
            stop, record -> {
                startPlayer()
                return true
            }
            play -> {
                UIApplicationSharedIsIdleTimerDisabled = false
                stopRecorder(true)
                return false
            }
            else -> return false
        }
    }

    fun recordButtonClicked(
            @Suppress("UNUSED_PARAMETER")
            view: View
    ) {
        when (recorderOn) {
            stop, play -> {
                startRecorder(true)
            }
            record -> {
                stopRecorder(false)
            }
            else -> {}
        }
    }

    /**
     * Writes each recorded event with Java serialization into the app's private files under the
     * file name from logPath, followed by an event with time 0.0 that loadRecorder treats as the
     * end marker.
     */
    fun saveButtonClicked(
            @Suppress("UNUSED_PARAMETER")
            view: View
    ) {
        if (recorder.count() == 0) {
            alertOK("Nothing to save", "Nothing to save as there is nothing recorded")
            return
        }
        var outputStream: ObjectOutputStream? = null
        val saveLocationUrl: File = File(Settings.sharedInstance.logPath("V1Driver.recording"))
        try {
            val outPut = applicationContext.openFileOutput(saveLocationUrl.name, MODE_PRIVATE)
            outputStream = ObjectOutputStream(outPut)
            for (v in recorder.safeClone()){
                outputStream.writeObject(v)
            }
            outputStream.writeObject(RecorderEvent(0.0,stringEvent, StringSerialiable("Eof")))
            outputStream.close()
        } catch (e: Exception) {
            vprint("Error Saving " + e)
            alertOK("Save Failed", "On " + recorder.count() + " Events ")
            return
        } finally {
            try {
                outputStream?.close()
            } catch (e: Exception) {
                vprint("Error Closing " + e)
                alertOK("Save Failed", "On " + recorder.count() + " Events ")
                return
            }
        }
        alertOK("Save Succeeded!!", "On " + recorder.count() + " Events ")
    }

    /**
     * Copies the named asset into the app's private files under the same name. The returned File
     * holds only that name, which is what loadRecorder passes to openFileInput.
     */
    private fun copyAssetToTemp(file: File): File? {
        val context = applicationContext
        val assetOpener = assets.open(file.name)
        val outPut = context.openFileOutput(file.name, MODE_PRIVATE)
        outPut.write(assetOpener.readBytes())
        outPut.close()
        return File(file.name)
    }

    fun loadRecorderDemo(): Int {
        val demoFileLocation = copyAssetToTemp(File("V1DriverDemo.recording"))
        return loadRecorder(demoFileLocation!!)
    }

    /**
     * Reads serialized events until one with time 0.0 appears. Any exception, including reaching
     * the end of a file without that marker, loads nothing and returns 0. An Error is rethrown
     * after closing the stream. A successful load replaces the recorder contents and publishes
     * them.
     */
    fun loadRecorder(filePathURL: File): Int {
        var inputStream: ObjectInputStream? = null
        var count = 0
        val loadedEvents = mutableListOf<RecorderEvent>()
        try {
            val loadFileReader = ObjectInputStream(applicationContext.openFileInput(filePathURL.name))
            inputStream = loadFileReader
            while (true) {
                val cell = loadFileReader.readObject() as RecorderEvent
                if (cell._time == 0.0)break
                loadedEvents.add(cell)
            }
            loadFileReader.close()
        } catch (e: Exception) {
            vprint("Error Loading " + e)
            alertOK("Load Failed", "Error on read")
            try {
                inputStream?.close()
            } catch (e: Exception) {
                vprint("Error Closing " + e)
                alertOK("Load Failed", "Error Loading")
            }
            return 0
        } catch (e: Throwable) {
            try {
                inputStream?.close()
            } catch (closeError: Exception) {
                vprint("Error Closing " + closeError)
                alertOK("Load Failed", "Error Loading")
                return 0
            }
            throw e
        }
        if (loadedEvents.size > 0) {
            stopRecorder(false)
            count = loadedEvents.size
            recorder.reset(loadedEvents)
            val recs = recorder.safeClone()
            recordsObserver.recorder = Pair(recs, true)
            recordsTimeWidthObserver.recorder = Pair(recs, recorder.last()._time - recorder.first()._time)
        }
        return count
    }

    /**
     * A user load reads the saved recording and reports success; otherwise the bundled demo is
     * loaded and only failure is reported.
     */
    fun loadRecorder(userInitiated: Boolean) {
        var result = 0
        val loadLocationUrl: File = File(Settings.sharedInstance.logPath("V1Driver.recording"))
        if (userInitiated) result = loadRecorder(loadLocationUrl)
        else result = loadRecorderDemo()
        if (result > 0) {
            if (userInitiated) {
                alertOK("Load Success", recorder.count().toString() + " Events Loaded")
            }
        } else {
            alertOK("Load Failed", "0 Events Loaded")
        }
    }


    fun muteAction() {
        // Mutes the current alerts with notifyMute as the reason.
        commonMute(notifyMute, timeNow())
    }

    /**
     * Rounds the slider to the nearest multiple of roundSpeedAlert; for example with 5, position
     * 58 becomes 60 and 57 becomes 55.
     */
    fun savvyOverrideSliderStopTrackingTouch() {
        // set to rounded number
        if (Settings.sharedInstance.roundSpeedAlert > 1) {
            val weight = Settings.sharedInstance.roundSpeedAlert
            val incr = ((savvyOverideSliderPosition + weight / 2) / weight).toInt()
            savvyOverideSliderPosition = (incr * weight).toFloat()
        }
    }

    fun savvyOverrideSliderClicked() {
        // TestVisit lets savvy pins move the slider only when it sits at the default speed or
        // lastSavvySet is set, so clearing it keeps a manual setting from being overwritten.
        lastSavvySet = null
    }

    /**
     * Tapping the status label while parked in bt_trig with a trigger active forces a connection.
     * Every tap also resets the worst location-update gap.
     */
    fun disconnectStatusLabelClicked() {
        if (connectedStatus == bt_trig && Settings.sharedInstance.activeTrigger()) {
            V1DForegroundService.wasBound = false
            V1DForegroundService.updateForegroundNotification(applicationContext, NotificationType.bt, "V1 Startup", Color.RED)
            autoConnectTrigger("User Trigger")
        }
        worstLocationUpdate = 0.0
    }


    fun onForegroundAutoConnect() {
        // Bringing the app to the front starts a connection from bt_trig, but not when
        // pending-intent scanning handles the wake-up.
        if (connectedStatus == bt_trig && Settings.sharedInstance.backgroundBluetoothForegroundEnable && !usingPendingIntents) {
            autoConnectTrigger("Foreground Trigger")
        }
    }


    /**
     * While trying or lost, the retry count is pushed past bluetoothScanRetryMax so the next
     * handleV1Lost stops retrying. When off, it either shuts the process down after 2 s or resets
     * and connects. When online or parked it turns everything off.
     */
    fun blueToothButtonClicked(shutdown: Boolean) {
        val s = "Manual Bluetooth Click " + connectedStatus.toString() + " " + disconnectedStatus
        vprint(s)
        when(connectedStatus) {
            bt_Trying,bt_Online,v1_Lost -> {
                scanRetryCount = Settings.sharedInstance.bluetoothScanRetryMax + 1 // force abort
                scanRetryShutdownOnLimit = shutdown
                lastData = "Canceling Scan..."
            }
            userOff,userExp,bt_OffLine -> {
                if (shutdown) restartDelayed(2,false)
                else {
                    hideRecorderControls = true
                    UIApplicationSharedIsIdleTimerDisabled = false
                    stopRecorder(false)
                    recordsObserver.recorder = Pair(mutableListOf(), false)
                    disconnectedStatus = userOn
                    lastDisconnectTime = timeNow() - delayDisconnectTime
                    scanRetryCount = 0
                    scanRetryShutdownOnLimit = Settings.sharedInstance.backgroundBluetoothShutdownTriggerEnable
                    connect("User")
                }
            }
            v1_Online,bt_trig -> {
                connectedStatus = userOff
                disconnectedStatus = userOff
                destination = 0
                shutdownV1Data(s)
                shutdownBluetoothConnectionMonitor(s)
                if (shutdown) restartDelayed(2,false)
            }
            else -> {
                if (shutdown) restartDelayed(2,false)
            }
        }
        refreshStatus(false)
    }


    fun tripSunsetCheck() {
        // Setting the counter to its maximum makes the next timerAction tick, where it exceeds the
        // maximum, run checkSunset.
        timerTickSunset = timerTickSunsetMax
    }

    /**
     * Theme names other than "night" and "day" keep the current text and background colours; the
     * accent colours are reloaded in every case.
     */
    fun reloadColors(context: Context) {
        when (Settings.sharedInstance.themeName) {
            "night" -> {
                applicationInfo.theme = R.style.AppBaseTheme

                textColor = ContextCompat.getColor(context, R.color.textColorPrimary)
                backgroundColor = ContextCompat.getColor(context, R.color.windowBackground)
                textBackgroundColor = ContextCompat.getColor(context, R.color.progressColorBackground)
                }
            "day" -> {
                applicationInfo.theme = R.style.AppBaseThemeDay

                textColor = ContextCompat.getColor(context, R.color.textColorPrimaryDay)
                backgroundColor = ContextCompat.getColor(context, R.color.windowBackgroundDay)
                textBackgroundColor = ContextCompat.getColor(context, R.color.progressColorBackgroundDay)
                }
        }
        alertColor = ContextCompat.getColor(context, R.color.progressColor)
        fallingColor = ContextCompat.getColor(context, R.color.fallingColor)
        tintColor = ContextCompat.getColor(context, R.color.colorAccent)
        tintColorDim = ContextCompat.getColor(context, R.color.colorAccentDim)

        updateRecorderColors()
    }


    // -----------------------------------------------------------------------------------------------------------
    // --------------------------------------------------- Main Logic
    // -----------------------------------------------------------------------------------------------------------

    fun resetDisplay(always: Boolean, urgent: Boolean) {
        // Runs at most every delayHitTime (2 s) after the last hit unless always is set. Current
        // alerts become lastSnoozeAlerts; when none remain, the saved list is dropped once any
        // entry is older than snoozemuteTime. The cache is then cleared and the labels redrawn.
        val now = timeNow()
        if (now >= lastHitTime + delayHitTime || always) {
            val smoothed = alertCache.GetSmoothedAlert()
            if (smoothed.size > 0)
                lastSnoozeAlerts = smoothed
            else if (lastSnoozeAlerts.size > 0) {
                for (al in lastSnoozeAlerts) {
                    if (al.age + Settings.sharedInstance.snoozemuteTime < now) {
                        lastSnoozeAlerts = mutableListOf<Alert>()
                        break
                    }
                }
            }
            synchronized(alertCache) {
                alertCache.Clear()
            }
            lastData = ""
            lastVisit = ""
            refreshStatus(false)
            snooze = snoozed()
            resetMuteButton(snooze, urgent)
            lastHitTime = now
            // The voltage is requested again at every reset, and the reply arrives by name in
            // batteryVoltageReturned.
            if (Settings.sharedInstance.voltageOn && (mValentineClient?.isConnected == true)) {
                mValentineClient?.getBatteryVoltage(this, "batteryVoltageReturned")
            }
        }
    }

    /**
     * Refresh POI distance check
     *
     */
    fun refreshPOIDistance(now: Double) {
        // Shows the distance to the nearest POI in place of the data line. With
        // debugPOIDistanceDelay above 0, the first message after an alert starts is latched and
        // shown in the alert colour for that many seconds, then live values return.
        if (!Settings.sharedInstance.debugPOIDistanceOn || currentAccuracy.isInfinite() || currentAccuracy.isNaN()) {
            dataStatusLabelTextColor = textColor
            return
        }
        val curLatLng = android.location.Location("")
        curLatLng.latitude = currentCoordinate.latitude
        curLatLng.longitude = currentCoordinate.longitude
        var msg = TestPOI(curLatLng)
        var c = textColor
        if (Settings.sharedInstance.debugPOIDistanceDelay > 0) {
            if (lastPOILatchTime != null && now >= lastPOILatchTime!! + Settings.sharedInstance.debugPOIDistanceDelay) {
                lastPOILatchTime = null
                lastPOILatchSplitFlag = false
            }
            if (lastPOILatchSplitFlag) {
                if (lastPOILatchTime == null) {
                    lastPOILatchTime = now
                    lastPOILatchString = msg
                    lastPOILatchSplitFlag = true
                } else {
                    msg = lastPOILatchString
                    c = alertColor
                }
            }
        }
        dataStatusLabelText = msg
        dataStatusLabelTextColor = c
    }



    /**
     * True for five seconds after disconnection
     */
    val isRecentlyDisconnected: Boolean
        get() = timeNow() < lastDisconnectTime + delayDisconnectTime

    /**
     * Called after every shutdown that leaves the app unparked, so with retry enabled it forms the
     * reconnect loop: connect, timeout, handleV1Lost, shutdown and connect again.
     */
    fun autoConnect(whom: String) {
        if (Settings.sharedInstance.backgroundBluetoothRetryEnable) {
            connect(whom)
        } else {
            V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.Shutdown
        }
    }

    /**
     * Called by name after the serial query. Resetting timerTick shows the link is alive, and
     * SerialDone lets timerAction continue.
     */
    fun didReceiveSerialNumber(serial: String) {
        Settings.vprint(serial)
        if (Settings.sharedInstance.serial != serial) {
            Settings.sharedInstance.serial = serial
        }
        timerTick = 0

        resetDisplay(false, true)
        serialCheckStatesDone = CheckStates.SerialDone
    }

    /**
     * Called by name after getUserSettings. The settings are copied field by field into the shared
     * currentUserBytes that the K-muting logic reads.
     */
    fun didReceiveUserBytes(_userSettings: UserSettings) {
        currentUserBytes.xBand = _userSettings.xBand
        currentUserBytes.kBand = _userSettings.kBand
        currentUserBytes.kaBand = _userSettings.kaBand
        currentUserBytes.laser = _userSettings.laser
        currentUserBytes.bargraph = _userSettings.bargraph
        currentUserBytes.kaFalseGuard = _userSettings.kaFalseGuard
        currentUserBytes.featureBGKMuting = _userSettings.featureBGKMuting
        currentUserBytes.muteVolume = _userSettings.muteVolume
        currentUserBytes.postmuteBogeyLockVolume = _userSettings.postmuteBogeyLockVolume
        currentUserBytes.kMuteTimer = _userSettings.kMuteTimer
        currentUserBytes.kInitialUnmute4Lights = _userSettings.kInitialUnmute4Lights
        currentUserBytes.kPersistentUnmute6Lights = _userSettings.kPersistentUnmute6Lights
        currentUserBytes.kRearMute = _userSettings.kRearMute
        currentUserBytes.kuBand = _userSettings.kuBand
        currentUserBytes.pop = _userSettings.pop
        currentUserBytes.euro = _userSettings.euro
        currentUserBytes.euroXBand = _userSettings.euroXBand
        currentUserBytes.filter = _userSettings.filter
        currentUserBytes.forceLegacy = _userSettings.forceLegacy
        Settings.vprint(currentUserBytes.kMuteTimer.toString(), currentUserBytes.euro.toString())
        if (Settings.sharedInstance.checkV1SettingsOn && MainNavigationActivity.instance != null) {
            MainNavigationActivity.instance!!.checkHardware(currentUserBytes)
        }
        // Clearing the flag makes the next vehicle-speed reply set the thumbwheel override again
        // and switch to hardware speed.
        savvyHardwareOverrideSet = false
        if (mValentineClient?.isConnected == true) {
            mValentineClient?.getVehicleSpeed(this, "didReceiveVehicleSpeed")
        }
        serialCheckStatesDone = CheckStates.UserDone
    }


    // -----------------------------------------------------------------------------------------------------------
    // --------------------------------------------------- Notification
    // -----------------------------------------------------------------------------------------------------------

    fun connectionNotify(connected: Boolean) {
        // Posted by CheckInitialize with true on a fresh connection and with false for every later
        // display packet, so the startup sound keeps being retried until its conditions are met. A
        // reconnect within 5 s of a disconnect only notifies.
        if (connected && isRecentlyDisconnected) {
            //back from a connection loss a few seconds ago
            Settings.vprint("Reconnected")
            reconnectionNotify()
            notifyVibrateConnected = true
            notifyStartupConnected = true
            return
        }
        if (!notifyVibrateConnected) {
            //v1 became active
            if (Settings.sharedInstance.vibrateConnectedOn) {
                Companion.vibrateNow(this, 300L)
            }
            if (Settings.sharedInstance.notifyOnConnectOn) {
            }
            notifyVibrateConnected = true
        }
        // The startup sound waits for speech to initialise when voice is on, and for
        // soundCheckDelay after lastConnectTime, which CheckInitialize sets at connection time.
        if (!notifyStartupConnected && connectedStatus == ConnectedType.v1_Online) {
            if (Settings.sharedInstance.startUpSoundConnectedOn) {
                //wait for the speech synthesizer to be ready
                if (Settings.sharedInstance.voiceOn && !speechInitialized) return
                //don't play sound if we just connected again
                if (timeNow() >= (lastConnectTime + Settings.sharedInstance.soundCheckDelay)) {
                    if (Settings.sharedInstance.soundOn || Settings.sharedInstance.voiceOn) {
                        if (Settings.sharedInstance.voiceOn) {
                            audioPlayerState = PlayerStateType.startUpVoice
                            if ((Settings.sharedInstance.debugMask and 2) != 0) {
                                Settings.vprint("autoPlayerState:$audioPlayerState")
                            }
                        } else if (Settings.sharedInstance.soundOn) {
                            setupSound(true)
                            audioPlayerState = PlayerStateType.startUp
                            if ((Settings.sharedInstance.debugMask and 2) != 0) {
                                Settings.vprint("autoPlayerState:$audioPlayerState")
                            }
                        }

                        //updateAudioAlert
                        updateAudioAlert("connectionNotify")
                    }
                    notifyStartupConnected = true
                }
            }
        }
    }

    /**
     * Clears both flags so the next connection vibrates and plays its startup sound again.
     */
    fun notifyDisconnected() {
        if (notifyVibrateConnected) {
            if (Settings.sharedInstance.vibrateConnectedOn) {
            }
            if (Settings.sharedInstance.notifyOnConnectOn) {
            }
            notifyVibrateConnected = false
            notifyStartupConnected = false
        }

    }

    /**
     * Criteria asking for fine, high-power fixes with speed and bearing; GPSInitialize passes it
     * when GPS-only mode is off.
     */
    fun highAccuracy(): Criteria {
        val c = Criteria()
        c.setAccuracy(Criteria.ACCURACY_FINE)
        c.setPowerRequirement(Criteria.POWER_HIGH)
        c.setAltitudeRequired(false)
        c.setSpeedRequired(true)
        c.setCostAllowed(true)
        c.setBearingRequired(true)
        c.setHorizontalAccuracy(Criteria.ACCURACY_HIGH)
        c.setBearingAccuracy(Criteria.ACCURACY_HIGH)
        c.setSpeedAccuracy(Criteria.ACCURACY_HIGH)
        return c
    }

    fun reconnectionNotify() {
        if (Settings.sharedInstance.notifyOnReConnectOn) {
            if (Settings.sharedInstance.vibrateConnectedOn) {
            }
            notify("RE-connected (See Setting \"Notify on Re-Connect\" Tool Tip for details of getting rid of these)" + Date(), true, NotificationType.message, true)
        }
    }


    // -----------------------------------------------------------------------------------------------------------
    // ------------------------------- Recorder, Prioritized Alerts, Vibration
    // -----------------------------------------------------------------------------------------------------------

    fun recorderTimerAction() {
        // Plays back events whose recorded offset has passed. A pending seek fraction moves the
        // play clock; for example a 600 s recording seeked to 0.5 continues from the first event
        // 300 s in. The method stops at the last event, and when no live connection is set up it
        // also runs timerAction itself.
        if (recorderIndex >= recorder.count() - 1) {
            UIApplicationSharedIsIdleTimerDisabled = false
            stopRecorder(false) // just reached end of file
            return
        }
        val nu = timeNow()
        val rcl = recorder.safeClone()
        if (recorderProgressNext != null) {
            val duration = rcl.last()._time - rcl.first()._time
            recorderPlayTime = nu - (duration * recorderProgressNext!!).toLong()
            for (i in 0 until rcl.size) {
                if (rcl[i]._time - rcl.first()._time >= (nu - recorderPlayTime)) {
                    recorderIndex = i
                    break
                }
            }
            recorderProgressNext = null
        }
        // replay every event whose time has already passed, stop at the first one still ahead
        for (i in recorderIndex until recorder.count()) {
            if (rcl[i]._time - rcl.first()._time >= (nu - recorderPlayTime)) {
                recorderIndex = i
                break
            }
            timerObserver.cursor = (rcl[i]._time - rcl.first()._time)
            m_handler.removeCallbacks(m_dataAlertTimeoutTask)
            m_handler.postDelayed(m_dataAlertTimeoutTask, Settings.sharedInstance.timeoutAlertDataSecs * 1000L)
            if (rcl[i]._eventType == RecorderEvent.EventType.locationEvent) {
                (rcl[i]._object as? RecorderEvent.LocationSerializable)?.let {
                    // Recorded fixes go through the live listener, so speed, visits and recording
                    // logic run as they did while driving.
                    locationListener.onLocationChanged(it.androidLocation())
                }
            } else if (rcl[i]._eventType == RecorderEvent.EventType.alertEvent) {
                // Debug bit 32 suppresses replayed alert tables.
                if ((Settings.sharedInstance.debugMask and 32) == 0) {
                    val item = rcl[i]._object as? Alert
                    if (item != null) {
                        val data = ArrayList<AlertData>()
                        data.add(item.alertData())
                        didReceiveAlertTable(data)
                    }
                }
            }
            timerTick = 0
            timerTickAlert = 0
            recorderIndex = i
            recorderTimeStamp = rcl[i]._time
        }
        if (destination == null) {
            timerAction()
        }
    }

    /**
     * Get Prioritised alerts
     *
     * @param alerts
     * @return alerts sorted by muted, priority and age
     */
    fun getPrioritizedAlert(alerts: List<Alert>): List<Alert> {
        // Sets each alert's muted flag from muteBand, which changes the caller's Alert objects. It
        // then sorts with unmuted (false) first, then by band order, then by age.
        for (i in alerts.indices) {
            alerts[i].muted = matchBand(muteBand, alerts[i])
        }
        return alerts.sortedWith(compareBy({ it.muted }, { it.band }, { it.age })).toMutableList()
    }

    /**
     * Needs amplitude control and does nothing without it. repeat is the index in the pattern to
     * loop from; -1 plays the pattern once.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun vibrateNow(repeat: Int) {
        val timings = longArrayOf(0, 400, 800, 600, 800, 800, 800, 1000)
        val amplitudes = intArrayOf(0, 255, 0, 255, 0, 255, 0, 255)
        if ((getSystemService(VIBRATOR_SERVICE) as Vibrator).hasAmplitudeControl()) {
            //  combine timings and amplitudes
            val vibe: VibrationEffect = VibrationEffect.createWaveform(timings, amplitudes, repeat)

            // Play vibration with specific vibe effect
            (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(vibe)
        }
    }

    /**
     * Returns at once when high-accuracy GPS is already on. It resets the poor-status flags and
     * speed history, replaces any earlier listener registration, and chooses car mode from the UI
     * mode or debug bit 0x4000. A SecurityException is only logged, and the flag is still set to
     * true.
     */
    fun GPSInitialize(why: String) {
        if (locationManagerHighAccuracy) return
        vprint("GPS High Accuracy On ($why)")
        lastPoorAccuracy = false
        lastPoorVoltage = false
        lastPoorRSSI = false
        lastPreviousLocation = null
        recentGPSLocationSegments = emptyList()
        if (locationManagerInstance != null) locationManagerInstance?.removeUpdates(
            locationListener
        ) else locationManagerInstance =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            currentCarPlayEnable =
                isCarUiMode(this) || (Settings.sharedInstance.debugMask and 0x4000) != 0
            if (Settings.sharedInstance.debugGPSOnlyOn) {
                vprint("Using GPS Location with Car Mode:$currentCarPlayEnable")
                // GPS-only mode uses the GPS provider directly; otherwise the provider is chosen
                // by the Criteria from highAccuracy. Both deliver updates on the Location thread.
                locationManagerInstance?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0L, 0f,
                    locationListener,
                    mLocationThread!!.looper
                )
            } else {
                vprint("Using Fused Location with Car Mode:$currentCarPlayEnable")
                locationManagerInstance?.requestLocationUpdates(
                    0L,
                    0f,
                    highAccuracy(),
                    locationListener,
                    mLocationThread!!.looper
                )
            }
        } catch (e: SecurityException) {
            vprint("Security Exception, no location available")
        }
        locationManagerHighAccuracy = true
        UIApplicationSharedIsIdleTimerDisabled = Settings.sharedInstance.keepScreenOn
        lastLocationUpdate = timeNow()
    }

    /**
     * Runs once per connection, on the first display packet after destination was set to null. It
     * resets trip state, starts the 1 second timerAction timer, may start background promotion
     * when minHoursHit has passed since the last one, and auto-starts recording when dvrWindow is
     * above 0. Returns true only on that first call.
     */
    fun CheckInitialize(): Boolean {
        if (destination == null) {  //Fresh destination
            destination = 0
            vprint("Destination == nil")
            recordsObserver.recorder = arrayListOf<RecorderEvent>() to false
            previousSavvyOverride = Settings.sharedInstance.minSpeedAlert.toFloat()
            savvyOverideSliderPosition = Settings.sharedInstance.minSpeedAlert.toFloat()
            val timeNow = timeNow()
            worstLocationUpdate = 0.0
            lastConnectTime = timeNow
            lastLocationUpdate = timeNow
            // Backdated by snoozemuteTime so a snooze does not appear active right after
            // connecting.
            lastAlertTime = timeNow - Settings.sharedInstance.snoozemuteTime.toLong()
            tripSunsetCheck()  //run sun check
            muteCount = 0
            //unlearn
            if (Settings.sharedInstance.unlearnGPSOn && timeNow >= Settings.sharedInstance.lastPromote + Settings.sharedInstance.minHoursHit * 3600.0) {
                // Started without waiting for its result, so promotion runs while the connection
                // goes on.
                GlobalScope.async { promoteRecordsInBackground() }
            }
            Settings.sharedInstance.renameLog()
            timerTick = 0
            timerTickAlert = 0
            voiceSpeakAutomutedActive = false
            timer?.cancel()
            vprint("Timer Started")
            timer = Timer() //a repeating timer
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    timerAction()
                }
            }, 1000, 1000) //1 second interval

            savvyHardwareOverrideSet = false
            lastDisplayDark = null
            lastHFPStatus = null
            serialCheckStatesDone = CheckStates.ResetDisplay
            recentLocations = arrayListOf()
            if (Settings.sharedInstance.dvrWindow > 0) startRecorder(false)
            activateWatch()
            mUiHandler?.post { connectionNotify(true) }
            return true
        }
        mUiHandler?.post { connectionNotify(false) }
        return false
    }

    /**
     * Called by name after the LE version query. Only strings starting with "L" are compared
     * against minLEVersion; LEVersionDone always lets the check sequence finish.
     */
    fun didReceiveFirmwareVersion(firmware: String) {
        vprint("LE $firmware")
        if (Settings.sharedInstance.checkV1SettingsOn && Settings.sharedInstance.checkV1VersionLE) {
            if (firmware.startsWith("L", false) && firmware.drop(1).toDouble() < minLEVersion.toDouble() && MainNavigationActivity.instance != null) MainNavigationActivity.instance!!.checkV1HardwareLE(
                firmware,
                minLEVersion
            )
        }
        serialCheckStatesDone = CheckStates.LEVersionDone
        timerTick = 0
    }

    /**
     * Without snooze, user and auto mutes are removed but snooze and notify mutes stay. Walking
     * from the end keeps removals from shifting entries not yet visited. The lock is always
     * cleared and the detector is unmuted through smartMuteOff.
     */
    fun resetMuteButton(snooze: Boolean, urgent: Boolean) {
        if (!snooze) {
            var loopSize = muteBand.size
            while (--loopSize >= 0) {
                when (muteBand[loopSize].muteReason) {
                    Location.HitType.userMute, Location.HitType.autoMute ->
                        muteBand.removeAt(loopSize)
                    else -> {}
                }
            }
        }
        lockEnabled = false
        lockBand = arrayListOf()
        smartMuteOff(urgent)
    }

    fun clearAlert(snooze: Boolean) {
        // The clear-alert flag is only ever set to false here, and only when snooze is false.
        if (!snooze) muteButtonClearAlert = snooze
        clear(snooze)
    }

    fun clear(snooze: Boolean) {
        muteButtonClear = snooze
        if (!snooze) muteButtonMuteActive = null
    }

    /**
     * Does nothing when debugGPSAlwaysOn is set. Otherwise it stops location updates, drops all
     * alert and mute state, and shuts down speech and the tone player, because without GPS the
     * session is over.
     */
    fun GPSShutdown() {
        if (Settings.sharedInstance.debugGPSAlwaysOn) return
        UIApplicationSharedIsIdleTimerDisabled = false
        vprint("GPS High Accuracy Off")
        locationManagerInstance?.removeUpdates(locationListener)
        locationManagerInstance = null
        alertCache.Clear()
        lastSnoozeAlerts = arrayListOf()
        muteBand = arrayListOf()
        clearAlert(false)
        currentAccuracy = Double.POSITIVE_INFINITY
        locationManagerHighAccuracy = false
        if (speechInitialized && speechEngine != null) {
            speechEngine!!.shutdown()
            speechEngine = null
            speechInitialized = false
        }
        ensureAudioPlayerShutdown()
        refreshStatus(false)
    }

    /**
     * Stop can fail when the player was never prepared; the failure is logged under debug bit 2
     * and the player is still released.
     */
    private fun ensureAudioPlayerShutdown() {
        if (audioPlayer != null) {
            try {
                if ((Settings.sharedInstance.debugMask and 2) != 0)
                    vprint("Shutdown autoPlayerState:$audioPlayerState")
                audioPlayer?.stop()
            } catch (e: IllegalStateException) {
                if ((Settings.sharedInstance.debugMask and 2) != 0)
                    vprint("Failed to Stop audioPlayer NORMAL", e.toString())
            }
            audioPlayer?.release()
        }
        audioPlayer = null
        audioInitialized = false
    }

    /**
     * Called by name for vehicle-speed replies. The first reply sets the thumbwheel override and
     * switches to hardware speed. km/h becomes m/s; for example 90 becomes 25. Each reply requests
     * the next one, so speed is polled continuously while connected.
     */
    fun didReceiveVehicleSpeed(vehicleSpeed: Int?) {
        if (!savvyHardwareOverrideSet) {
            if (mValentineClient != null)
                if (mValentineClient!!.isConnected) mValentineClient?.setOverrideThumbwheel(
                    0.toByte()
                )
            savvyHardwareOverrideSet = true
        }
        currentSpeed = vehicleSpeed!! / 3.6
        lastHardSavvy = timeNow()
        if (mValentineClient != null)
            if (mValentineClient!!.isConnected) mValentineClient!!.getVehicleSpeed(
                this,
                "didReceiveVehicleSpeed"
            )
    }

    fun batteryVoltageReturned(voltage: Float?) {
        // Called by name after getBatteryVoltage; refreshStatus shows the value and checks it
        // against the thresholds.
        lastVoltageValue = voltage!!.toDouble()
    }

    /**
     * True when this process is in the foreground or visible.
     */
    fun foregrounded(): Boolean {
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(appProcessInfo)
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
    }

    /**
     * autoDark 0 keeps the detector display on, 2 keeps it dark, and 1 darkens it only while the
     * app is visible. lastDisplayDark stops the same command from being sent again; null forces a
     * send.
     */
    fun setV1Display() {
        if (mValentineClient != null) if (mValentineClient!!.isConnected) when (Settings.sharedInstance.autoDark) {
            0 -> {
                if (lastDisplayDark != null && !lastDisplayDark!!) return
                mValentineClient?.turnMainDisplayOnOff(true)
                lastDisplayDark = false
            }
            1 -> if (foregrounded()) {
                if (lastDisplayDark != null && lastDisplayDark!!) return
                mValentineClient?.turnMainDisplayOnOff(false)
                lastDisplayDark = true
            } else {
                if (lastDisplayDark != null && !lastDisplayDark!!) return
                mValentineClient!!.turnMainDisplayOnOff(true)
                lastDisplayDark = false
            }
            2 -> {
                if (lastDisplayDark != null && lastDisplayDark!!) return
                mValentineClient?.turnMainDisplayOnOff(false)
                lastDisplayDark = true
            }
        }
    }

    /**
     * Called for each forwarded display packet. It tracks mute transitions, promotes bt_Online
     * with v1_wait to online, decodes the operating mode, runs CheckInitialize, and turns a laser
     * indication into a one-entry alert table.
     */
    fun didReceiveDisplayData(displayData: InfDisplayInfoData) {

        v1MutedPrevious = v1Muted
        v1AlertedPrevious = v1Alerted

        v1Alerted = displayData.isActiveAlerts
        v1Muted = displayData.auxData.soft

        //behavioral key unmuting for BGK units only
        if (currentUserBytes.featureBGKMutingAsBoolean) {
            if ((!v1MutedPrevious) && (v1Muted) && (!v1AlertedPrevious)) {
                v1KMuted = true
                if ((Settings.sharedInstance.debugMask and 2) != 0)
                    Settings.vprint("V1KMute SET")
            }
            if (!v1Muted) {
                if ((v1KMuted) && ((Settings.sharedInstance.debugMask and 2) != 0))
                    Settings.vprint("V1KMute CLEAR")
                v1KMuted = false
            }
        }

        // The first display packet after the connection completes is what marks the link as
        // online.
        if ((connectedStatus == ConnectedType.bt_Online) && (disconnectedStatus == ConnectedType.v1_wait)) {
            Settings.vprint(lastData, "$connectedStatus $disconnectedStatus")
            connectedStatus = ConnectedType.v1_Online
            V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.Connected
            mUiHandler?.post {
                V1DForegroundService.updateForegroundNotification(
                    applicationContext,
                    NotificationType.bt,
                    "GPS & V1 Online...",
                    Color.RED
                )
            }
            lastData = "V1 online"
            refreshStatus(false)
        }

        if (connectedStatus != ConnectedType.v1_Online) {
            Settings.vprint("Received Display Data while not connected", "$connectedStatus $disconnectedStatus")
            return
        }

        // Euro mode gives C or c with custom sweeps and U or u otherwise, with upper case for
        // all-bogeys. Otherwise A, l and L are checked in order, so advanced logic overrides
        // logic, which overrides all-bogeys.
        val mode = displayData.getMode(null)

        if (mode.euroMode) {
            if (mode.customSweeps) {
                modeState = if (mode.allBogeysMode) {
                    ModeType.ModeC
                } else {
                    ModeType.Modec
                }
            } else {
                modeState = if (mode.allBogeysMode) {
                    ModeType.ModeU
                } else {
                    ModeType.Modeu
                }
            }
        } else {    // non-euro modes
            if (mode.allBogeysMode) {
                modeState = ModeType.ModeA
            }
            if (mode.logicMode) {
                modeState = ModeType.Model
            }
            if (mode.advLogicMode) {
                modeState = ModeType.ModeL
            }
        }

        if (CheckInitialize()) {
            if (Settings.sharedInstance.checkKBandEnabledOn) {
                when (modeState) {
                    ModeType.Modeu,
                    ModeType.Modec -> {
                        // With checkKBandEnabledOn, the lower-case euro modes are switched with
                        // changeMode(1) once per connection.
                        mValentineClient!!.changeMode(1.toByte())
                    }
                    else -> {
                        // don't muck with other modes
                    }
                }
            }
            mUiHandler?.post {
                ensureSpeechEngine()
            }
        }

        timerTick = 0
        setV1Display()

        displayData.signalStrengthData.b0
        displayData.signalStrengthData.b1
        displayData.signalStrengthData.b2
        displayData.signalStrengthData.b3
        displayData.signalStrengthData.b4
        displayData.signalStrengthData.b5
        displayData.signalStrengthData.b6
        displayData.signalStrengthData.b7

        // Builds a band and arrow mask of 1 laser, 2 Ka, 4 K, 8 X, 16 Ku (from the dp flag), 32
        // front, 64 side and 128 rear. The last flag checked decides freq, so Ku wins over X,
        // which wins over K. The second indicator set is used only when the first shows nothing.
        var bandcount = 0
        var freq = band.badBand
        var mask = 0

        if (displayData.bandAndArrowIndicator1.laser) {
            mask += 1
            freq = band.laser
            bandcount += 1
        }
        if (displayData.bandAndArrowIndicator1.kaBand) {
            mask += 2
            freq = band.ka
            bandcount += 1
        }
        if (displayData.bandAndArrowIndicator1.kBand) {
            mask += 4
            freq = band.k
            bandcount += 1
        }
        if (displayData.bandAndArrowIndicator1.xBand) {
            mask += 8
            freq = band.x
            bandcount += 1
        }
        if (displayData.bogeyCounterData1.dp) {
            mask += 16
            freq = band.ku
            bandcount += 1
        }

        if (freq == band.badBand) {
            if (displayData.bandAndArrowIndicator2.kBand) {
                freq = band.k
                bandcount = 1
            } else {
                bandcount = 0
            }
            if (displayData.bandAndArrowIndicator2.kaBand) {
                freq = band.ka
                bandcount += 1
            }
            if (displayData.bandAndArrowIndicator2.xBand) {
                freq = band.x
                bandcount += 1
            }
            if (displayData.bandAndArrowIndicator2.laser) {
                freq = band.laser
                bandcount += 1
            }
        }

        if (freq == band.badBand)
            return

        var dir = direction.badDir
        var dircount = 0

        if (displayData.bandAndArrowIndicator1.front) {
            mask += 32
            dir = direction.front
            dircount += 1
        }
        if (displayData.bandAndArrowIndicator1.side) {
            mask += 64
            dir = direction.side
            dircount += 1
        }
        if (displayData.bandAndArrowIndicator1.rear) {
            mask += 128
            dir = direction.rear
            dircount += 1
        }

        if (dir == direction.badDir) {
            dircount = 0
            if (displayData.bandAndArrowIndicator2.front) {
                dir = direction.front
                dircount = 1
            }
            if (displayData.bandAndArrowIndicator2.side) {
                dir = direction.side
                dircount += 1
            }
            if (displayData.bandAndArrowIndicator2.rear) {
                dir = direction.rear
                dircount += 1
            }
        }

        // Nothing more is done without both a band and a direction.
        if (dircount == 0 || bandcount == 0)
            return

        // a laser alert on the display is turned into a single-entry alert table
        if (displayData.bandAndArrowIndicator1.laser) {
            val angle: Byte
            val distance: Byte
            if (dir == direction.front) {
                distance = 100
                angle = 200.toByte()
            } else {
                distance = 200.toByte()
                angle = 100.toByte()
            }
            val alertData = listOf<Byte>(1, 0, 1, angle, distance, (mask and 0xe1).toByte(), 0).toByteArray()

            val alert = AlertData()
            alert.buildFromData(alertData)
            val interim = ArrayList<AlertData>()
            interim.add(alert)
            didReceiveAlertTable(interim)
        }

    }

    /**
     * Creates the engine once when voice is on. Initialisation is asynchronous, so
     * speechInitialized and the progress listener are set only in the callback; speechReal refuses
     * to speak until then.
     */
    private fun ensureSpeechEngine() {
        if (Settings.sharedInstance.voiceOn && !speechInitialized) {
            speechEngine = TextToSpeech(applicationContext) { i ->
                if (i == TextToSpeech.ERROR) {
                    Settings.vprint("Text to Speech not started $i")
                } else {
                    speechInitialized = true
                    speechEngine!!.setOnUtteranceProgressListener(speechListener)
                }
            }
        }
    }

    fun resourceToUri(context: Context, resID: Int): Uri {
        return Uri.parse("android.resource://${context.resources.getResourcePackageName(resID)}"
                + "/${context.resources.getResourceTypeName(resID)}"
                + "/${context.resources.getResourceEntryName(resID)}" )
    }

    /**
     * Builds a MediaPlayer for the tone resource on the same stream that targetAudio requests and
     * prepares it asynchronously. Any setup failure leaves audioInitialized false.
     */
    private fun ensureAudioPlayer() {
        if (audioInitialized) return
        if (!Settings.sharedInstance.soundOn) return

        val mSoundID = R.raw.kband
        val mContext: Context = instance!!.getApplicationContext()
        val mURI = resourceToUri(mContext, mSoundID)

        audioPlayer = MediaPlayer()
        try {
            audioPlayer?.setDataSource(instance!!.getApplicationContext(), mURI)
        } catch (exception: IllegalStateException) {
            Settings.vprint("setDataSource IllegalStateException", exception.toString())

            return
        }

        val streamType = when (Settings.sharedInstance.speakerOnlyOn || (
                Settings.sharedInstance.speakerAutoOn && !mAudioManager.isMusicActive && !isCarUiMode(this)
                )) {
            false -> AudioManager.STREAM_MUSIC
            true -> AudioManager.STREAM_VOICE_CALL
        }

        val audioAttributes = AudioAttributes.Builder()
        audioAttributes.setLegacyStreamType(streamType)
        try {
            audioPlayer?.setAudioAttributes(audioAttributes.build())
        } catch (exception: IllegalStateException) {
            Settings.vprint("setAudioAttributes IllegalStateException", exception.toString())

            return
        }
        audioPlayer?.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            // Starting, setting the volume and pausing primes the prepared player so later seekTo
            // and start calls work. updateAudioAlert is then called to play any alert waiting for
            // preparation.
            override fun onPrepared(player: MediaPlayer) {

                if (audioPlayer != null) {
                    try {

                        audioPlayer?.start()
                        audioPlayer?.setVolume(Settings.sharedInstance.soundVolume / 10f,
                                Settings.sharedInstance.soundVolume / 10f)
                        audioPlayer?.pause()
                    } catch (exception: IllegalStateException) {
                        Settings.vprint("setOnPreparedListener IllegalStateException",
                                exception.toString())
                    }
                    audioInitialized = true
                    updateAudioAlert("ensureAudioPlayer Prepared")
                    Settings.vprint("Sound Inited")
                } else {
                    Settings.vprint("setOnPreparedListener Null audioPlayer")

                }
            }
        })
        try {
            audioPlayer?.prepareAsync()
        } catch (exception: IllegalStateException) {
            Settings.vprint("prepareAsync IllegalStateException", exception.toString())

            return
        }
    }

    /**
     * Stops a running tone locally, then mutes the detector unless it is already muted. A mute
     * that is only the detector's own K mute, with muteEnabled not true, is overridden. Sends are
     * limited by safeToSendMute; muteCount counts successful sends.
     */
    fun smartMuteOn(): Boolean {
        if (audioPlayerState == PlayerStateType.brap) {
            audioPlayerState = PlayerStateType.stop
            if (Settings.sharedInstance.debugMask and 2 != 0) {
                Settings.vprint("autoPlayerState:" + audioPlayerState.toString())
            }
            updateAudioAlert("smartMuteOn")
        }
        if (v1Muted && !(
                        v1KMuted && !(
                                muteEnabled != null && muteEnabled!!
                                )
                        )
        ) return false
        if (v1Muted && Settings.sharedInstance.debugMask and 2 != 0)
            Settings.vprint("V1KMute Override")
        if (!safeToSendMute()) return false
        if (mValentineClient != null) {
            if (mValentineClient!!.isConnected) {
                if (Settings.sharedInstance.debugMask and 2 != 0)
                    Settings.vprint("V1 Mute On")
                mValentineClient!!.mute(true)
            }
        }
        muteEnabled = true
        muteCount++
        return true
    }

    /**
     * Allows one mute command per delayMute (2 s). For example after a send at 100.0, a call at
     * 101.5 is refused and one at 102.0 is accepted.
     */
    fun safeToSendMute(): Boolean {
        val now = Companion.timeNow()
        if (lastMute + delayMute > now) return false
        lastMute = now
        return true
    }

    /**
     * muteEnabled false means the detector muted itself, so only local audio stops. Otherwise the
     * detector is unmuted when urgent, on non-BGK units or with debug bit 0x100000, and
     * muteEnabled becomes null until an unmuted display packet sets it back to false.
     */
    fun smartMuteOff(urgent: Boolean) {
        if (audioPlayerState == PlayerStateType.stopFull) {
            audioPlayerState = PlayerStateType.stop
            if (Settings.sharedInstance.debugMask and 2 != 0) {
                Settings.vprint("autoPlayerState:" + audioPlayerState.toString())
            }
        }

        if (v1Muted) {
            if (muteEnabled != null && !muteEnabled!!) {
                if (audioPlayerState != PlayerStateType.stop && audioPlayerState != PlayerStateType.off) {

                    audioPlayerState = PlayerStateType.stop
                    if (Settings.sharedInstance.debugMask and 2 != 0) {
                        Settings.vprint("autoPlayerState:" + audioPlayerState.toString())
                    }

                    updateAudioAlert("smartMuteOff")
                }
            } else {
                if (mValentineClient != null && mValentineClient!!.isConnected) {
                    if (urgent || !currentUserBytes.getFeatureBGKMutingAsBoolean() ||
                            Settings.sharedInstance.debugMask and 0x100000 != 0)
                    {
                        if (Settings.sharedInstance.debugMask and 2 != 0) {
                            Settings.vprint("V1 Mute Off")
                        }

                        mValentineClient!!.mute(false)
                    }
                    muteEnabled = null
                    v1Muted = false
                }
            }
        } else {
            if (muteEnabled == null) muteEnabled = false
        }
    }

    /**
     * K alerts on BGK units are held back for delayAlertStart (1 s) from the first check. The wait
     * is skipped when strength exceeds 3 and the 4-light unmute setting is on. refreshStatus
     * clears the start time when alerts stop.
     */
    fun safeToAudioAlert(alert: Alert): Boolean {
        if (alert.band != band.k) return true
        if (currentUserBytes.getKInitialUnmute4LightsAsBoolean() && alert.strength > 3) return true
        if (currentUserBytes.getFeatureBGKMutingAsBoolean()) {
            var muteStart: Boolean
            val now = Companion.timeNow()

            if (lastAlertKMuteStartTime == null) {  //first Time
                lastAlertKMuteStartTime = now
                muteStart = false
            } else {
                muteStart = now >= lastAlertKMuteStartTime!! + delayAlertStart
            }
            return (muteStart)
        } else return (true);
    }


    /**
     * True, and the auto-mute timer is cleared, when any current alert is on a band without
     * auto-mute.
     */
    fun autoMuteSkipCheck(): Boolean {
        var foundForbidden = false
        val alerts = alertCache.GetSmoothedAlert()
        for (entry in alerts) {
            if (!Settings.sharedInstance.activeAutoMuteBand(entry.band)) {
                foundForbidden = true
                break
            }
        }
        if (foundForbidden) {
            lastAutoMuteTime = null
            return true
        }
        return false
    }

    /**
     * Starts a timer on the first qualifying call and mutes once automuteTime plus the unit's K
     * mute timer (BGK units only) has passed; for example 10 s plus 5 s mutes after 15 s. An alert
     * frequency not in lastSnoozeAlerts restarts the timer. K and laser only with automuteSnoozeOn
     * snoozes; anything else auto-mutes.
     */
    fun autoMuteCheck(alerts: List<Alert>): Boolean {
        if (autoMuteSkipCheck()) return false

        // When every muted entry is a user mute, the user's action replaces automation and the
        // timer restarts.
        if (lastAutoMuteTime != null && muteBand.size > 0) {  //ManualMute override
            var skipCheck = true
            for (skipEntry in 0 until muteBand.size) {
                when (muteBand[skipEntry].muteReason) {
                    Location.HitType.userMute -> {}
                    else -> { skipCheck = false
                    }
                }
            }
            if (skipCheck) lastAutoMuteTime = null
        }

        val now = Companion.timeNow()
        if (lastAutoMuteTime == null) {
            lastAutoMuteTime = now
        } else {
            val kMuteTime =
                    if (currentUserBytes.getFeatureBGKMutingAsBoolean())
                        currentUserBytes.getKMuteTimer().toDouble() else 0.0
            if (now >= lastAutoMuteTime!! + Settings.sharedInstance.automuteTime + kMuteTime) {
                var automute = true // in case no alerts

                for (activeSmoothEntry in alerts.indices) {
                    when (alerts[activeSmoothEntry].band) {
                        band.k, band.laser -> {}
                        else -> automute = false
                    }
                    if (lastSnoozeAlerts.size > 0 && !matchFrequency(lastSnoozeAlerts,alerts[activeSmoothEntry])) {
                        lastAutoMuteTime = now
                        lastSnoozeAlerts = alerts
                        return (false)
                    }

                }

                if (Settings.sharedInstance.automuteSnoozeOn && automute) {
                    this.activateSnooze(Location.HitType.autoSnooze)
                    this.commonMute(Location.HitType.autoSnooze, now)
                } else {
                    this.commonMute(Location.HitType.autoMute, now)
                    lastAutoMuteTime = null
                }
                return (true)
            }
        }
        return (false)
    }

    /**
     * Any alert not covered by muteBand is treated as new and unmutes the detector, and auto-mute
     * is still checked. With nothing muted, the detector is unmuted unless auto-mute just fired.
     */
    fun smartMuteOffFiltered(alerts: List<Alert>) {
        if (muteBand.size > 0) {
            for (activeTracking in 0 until alerts.size) {
                if (!matchFrequency(muteBand, alerts[activeTracking])) {
                    smartMuteOff(true)
                }
            }
            autoMuteCheck(alerts)
        } else {
            if (!autoMuteCheck(alerts)) smartMuteOff(true)
        }
    }


    /**
     * Non-priority messages pass only when delayQuietTime (5 s) has passed since the previous call
     * of any kind, because every call moves lastQuietTime. For example calls at 0, 3 and 9 s: the
     * one at 3 is dropped, the one at 9 is sent. The notification is posted to the UI handler.
     */
    fun notify(
        message: String,
        priority: Boolean,
        category: NotificationType,
        enableSound: Boolean,
    ): Boolean {
        val now = lastQuietTime + delayQuietTime
        lastQuietTime = Companion.timeNow()
        if (lastQuietTime >= now || priority) {
            Settings.vprint(message, category.toString(), enableSound.toString())
            mUiHandler?.post(object : Runnable {
                override fun run() {
                    V1DForegroundService.updateNotification(
                        applicationContext,
                        message.trim(), Color.RED, category
                    )
                }
            })
            return true
        }
        return false
    }

    fun speech(message: String) {
        // Speech goes through targetAudio so focus and routing are in place first; targetAudio
        // then calls playbackNow.
        targetAudio(message)

    }

    /**
     * QUEUE_FLUSH replaces anything still queued. voiceSpeakRate is divided by 5, so 5 is normal
     * speed. Volume and stream parameters are added only in speakerphone mode.
     */
    fun speechReal(message: String) {

        if (speechInitialized && speechEngine != null) {
            val utterID = "" + this.hashCode()
            val bundle = Bundle()
            if (mSpeakerOnlyOn) {
                bundle.putFloat(
                    TextToSpeech.Engine.KEY_PARAM_VOLUME,
                    Settings.sharedInstance.soundVolume / 10f
                )
                bundle.putInt(
                    TextToSpeech.Engine.KEY_PARAM_STREAM,
                    AudioManager.STREAM_VOICE_CALL
                )
            }

            speechEngine!!.setSpeechRate(Settings.sharedInstance.voiceSpeakRate / 5f)
            speechEngine!!.speak(message, TextToSpeech.QUEUE_FLUSH, bundle, utterID)
            lastSoundActive = Companion.timeNow()
            Settings.vprint("Speaking ", message)
        } else {
            Settings.vprint("Speech Called when Speech Engine not Ready")
        }
    }

    /**
     * Builds the band phrase, then frequency for non-laser alerts, direction, and the bogey count
     * when above 1, according to the voice settings.
     */
    fun speechAlert(alert: Alert, priority: Boolean) {
        var toSpeak = Location.BandPubSpeech(alert)

        if (Settings.sharedInstance.voiceSpeakFrequency && alert.band != band.laser) {
            toSpeak += alert.FrequencyText(Settings.sharedInstance.voiceFrequencyPrecisionFormat) + " "
        }
        if (Settings.sharedInstance.voiceSpeakDirection) {
            toSpeak += directionString(alert.direction) + " "
        }
        if (Settings.sharedInstance.voiceSpeakBogeyCount) {
            val count = alertCache.countSmoothAlert
            if (count > 1) {
                toSpeak += " $count Bogies "
            }
        }
        speech(toSpeak)
    }

    /**
     * True when any alert in the list is on the same band, ignoring frequency.
     */
    fun matchBand(alerts: List<Alert>, bandToMatch: Alert): Boolean {
        for (i in 0 until alerts.size) {
            if (alerts[i].band == bandToMatch.band) {
                return true
            }
        }
        return false
    }

    /**
     * True when an alert on the same band is within minHertzAutoMute, as judged by
     * Location.NearBand.
     */
    fun matchFrequency(
        alerts: List<Alert>,
        freqToMatch: Alert,
    ): Boolean {
        for (i in 0 until alerts.size) {
            if (alerts[i].band == freqToMatch.band) {
                if (Location.NearBand(
                        alerts[i].frequency,
                        freqToMatch.frequency,
                        Settings.sharedInstance.minHertzAutoMute
                    )
                ) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Poor when GPS is off (outside playback), when accuracy exceeds minMetersGPS, or when no fix
     * has arrived for maxTimeGPS. A stall sets accuracy to NaN and restarts the stall clock, so
     * later calls stay poor until a new fix arrives. Changes are notified only when shouldNotify
     * is set.
     */
    fun isPoorGPSAccuracy(shouldNotify: Boolean): Boolean {
        if (!locationManagerHighAccuracy && recorderOn != RecorderMode.play) {
            return true
        }
        var poorAccuracy = currentAccuracy > Settings.sharedInstance.minMetersGPS
        if (!poorAccuracy) {
            val now = timeNow()
            val notUpdating = now - lastLocationUpdate
            poorAccuracy =
                notUpdating >= Settings.sharedInstance.maxTimeGPS
            if (poorAccuracy) {
                if (
                    Settings.sharedInstance.notifyOnGPSStatusOn &&
                    shouldNotify
                ) {
                    val msg = "GPS not updating for $notUpdating Sec ${Date()}"
                    notify(msg, true, NotificationType.message, true)
                }

                // Debug bit 8 and playback both prevent the GPS restart attempt.
                if (
                    ((Settings.sharedInstance.debugMask) and 8) == 0 &&
                    recorderOn != RecorderMode.play
                ) {
                    GPSInitialize("isPoorGPSAccuracy [Not Supported]")
                    vprint(
                        "${"GPS High Accuracy On due to Not Updating"}" +
                                " ${notUpdating}s >= ${Settings.sharedInstance.maxTimeGPS}s" +
                                " currentAccuracy:${Location.RadiusStr(currentAccuracy)}" +
                                " currentSpeed: ${Location.SavvySetSpeedStr(currentSpeed.toFloat())}"
                    )
                }
                lastLocationUpdate = now
                currentAccuracy = Double.NaN
            } else {
                // no accuracy known yet counts as poor
                poorAccuracy = !currentAccuracy.isFinite()
            }
        }
        if (shouldNotify && lastPoorAccuracy != poorAccuracy) {
            if (Settings.sharedInstance.notifyOnGPSStatusOn) {
                val msg = "GPS accuracy ${if (poorAccuracy) "Poor " else "Good "}${Location.RadiusStr(currentAccuracy)} ${Date()}"
                vprint(msg)
                notify(msg, true, NotificationType.message, true)
            }
            lastPoorAccuracy = poorAccuracy
        }
        return poorAccuracy
    }

    /**
     * Called by name from the client thread and directly by playback. It re-arms the alert timeout
     * when a session is set up and drops tables when none is set up and no recording plays. Empty
     * tables only reset the ticks. The rest runs on the UI thread through mUiHandler.
     */
    fun didReceiveAlertTable(collection: ArrayList<AlertData>) {
        if (destination != null){
            m_handler.removeCallbacks(m_dataAlertTimeoutTask)
            m_handler.postDelayed(m_dataAlertTimeoutTask, Settings.sharedInstance.timeoutAlertDataSecs.toLong() * 1000L)
        } else if (recorderOn != RecorderMode.play) {
           return
       }

       timerTick = 0
       timerTickAlert = 0
       if (collection.count() == 0) {
           return
       }
       mUiHandler?.post { didReceiveAlertTableUI(collection) }
    }

    /**
     * Checks and classifies each alert (lock, savvy, out-of-band K, poor GPS, learned pins),
     * records it, updates the cache and snooze, then mutes, unmutes and notifies. Runs on the UI
     * thread.
     */
    fun didReceiveAlertTableUI(collection: ArrayList<AlertData>) {
         val bands = mutableListOf<Alert>()
        for (alertData in collection) {
            // A packet without a band or without a direction makes the whole table be dropped;
            // debug bit 0x80 keeps the table and skips bad entries in the loop below, and bit
            // 0x800 shows "Bad Data".
            if (!(alertData.bandArrowData.kBand || alertData.bandArrowData.kaBand || alertData.bandArrowData.xBand || alertData.bandArrowData.kuBand || alertData.bandArrowData.laser) ||
                !(alertData.bandArrowData.front || alertData.bandArrowData.side || alertData.bandArrowData.rear)) {
                vprint("BadBand Packet ignored")
                if ((Settings.sharedInstance.debugMask) and 0x800 != 0) {
                    lastData = "Bad Data"
                    timerTickData = 0
                    refreshStatus(false)
                }
                // without the 0x80 debug bit a bad packet drops the whole table
                if ((Settings.sharedInstance.debugMask) and 0x80 == 0) {
                    return
                }
                break
            }
        }

         // Each table counts as a hit: it delays resetDisplay and keeps timerAction from clearing
         // the display.
         lastHitTime = timeNow()
         timerTickEvent = 0
         var updateLastData: String? = null
         var isQuiet = true
       for (alertData in collection) {
           if ((Settings.sharedInstance.debugMask) and 0x80 == 0
               || ((alertData.bandArrowData.kBand || alertData.bandArrowData.kaBand ||
                           alertData.bandArrowData.xBand || alertData.bandArrowData.kuBand ||
                           alertData.bandArrowData.laser)
               && (alertData.bandArrowData.front || alertData.bandArrowData.side || alertData.bandArrowData.rear))
           ) {
               var alert = Alert(
                   Settings.sharedInstance.bandBoolEnum(alertData.bandArrowData), 
                   alertData.frequency, 
                   alertData.getNumBarGraphLED(alertData.orientation), 
                   alertData.rearSignalStrength, 
                   alertData.frontSignalStrength, 
                   Location.HitType.unknown, 
                   alertData.orientation.ordinal,
                   lastHitTime,
                   0.0,
                   0.0,
                   0.0,
                   0.0,
                   false,
                   1,
                   Location.HitType.unknown,
                   false,
                   null
               )

               // Laser gets a fixed mid-scale normal of 4 on the 8-step bar.
               if (alert.band == band.laser) {
                   alert.normal = 4.0
               }

               if (recorderOn == RecorderMode.record) {
                   recorder.add(RecorderEvent(lastHitTime, RecorderEvent.EventType.alertEvent, alert))
               }

               if ((Settings.sharedInstance.debugMask) and 4 != 0) {
                   vprint(alert.toString())
               }

               // for calucating the real meat of this app per alert gets complicated
               if (alert.band != band.badBand) {
                   // A band outside GPS learning still counts as active when it is locked.
                   var activeBand = Settings.sharedInstance.activeGPSBand(alert.band)
                   if (!activeBand) {
                       if (matchBand(lockBand, alert)) {
                           activeBand = true
                       }
                   }
                   // filters did not eliminate it, see if we know it is a savvy spot or in poor accuracy location
                   // check to see if savvy is in use and not on mute
                   if (
                       Settings.sharedInstance.activeSavvyBand(alert.band) &&
                       savvyOverideSliderPosition > 0.0
                   ) {
                       // Savvy needs a band enabled for savvy and a slider above 0. With hardware
                       // speed the comparison is always trusted; with poor GPS, alerts are tagged
                       // savvyWarmup during the warm-up after connecting and poorGPS after it.
                       if (savvyHardwareOverrideSet) {
                           if (CheckSavvy()) {
                               alert.hit = Location.HitType.savvyHardMute
                           }
                       } else if (isPoorGPSAccuracy(true)) {
                           // do not know Savvy can not do savvy
                           if (
                               lastConnectTime + Settings.sharedInstance.savvyWarmup >=
                               timeNow()
                           ) {
                               alert.hit = Location.HitType.savvyWarmup
                           } else {
                               alert.hit = Location.HitType.poorGPS
                           }
                       } else {
                           // ask savvy alert engine if this alert is mute
                           if (CheckSavvy()) {
                               alert.hit = Location.HitType.savvyMute
                           }
                       }
                   }

                   // check for out of band k
                   if (
                       Settings.sharedInstance.kOutOfBandOn &&
                       alert.band == band.k
                   ) {
                       // frequency is compared in thousands; for example 24150 becomes 24.150 and
                       // is tagged kOutOfBox when outside the low-to-high range.
                       val k: Double = 1.0 * alert.frequency / 1000.0
                       if (k < Settings.sharedInstance.kOutOfBoxLow || k > Settings.sharedInstance.kOutOfBoxHigh) {
                           alert.hit = Location.HitType.kOutOfBox
                       }
                   }


                   // last chance if we have not hit it (locked, user mute, etc) and
                   // we are suspected POOR gps accuracy then hit it
                   if (alert.hit == Location.HitType.unknown) {
                       if (isPoorGPSAccuracy(true)) {
                           alert.hit = Location.HitType.poorGPS
                       }
                   }

                   // if it was a savvy MUTE, then let the GPS engine train off it, but always mute
                   if (alert.hit == Location.HitType.savvyMute
                       || alert.hit == Location.HitType.savvyHardMute
                       || alert.hit == Location.HitType.kOutOfBox
                   ) {
                       TestHit(alert, activeBand, alert.hit)
                   } else if (alert.hit == Location.HitType.unknown) {
                       alert.hit = TestHit(alert, activeBand, alert.hit)
                   }
                   bands.add(alert)
                   // Mutes and savvy tags show no text; locked, new and learning pins do. New,
                   // learning and any other tag count as not quiet, which later unmutes and
                   // notifies.
                   val hitData: String? = when (alert.hit) {
                       Location.HitType.gpsMute,
                       Location.HitType.gpsMuteDem,
                       Location.HitType.userLock,
                       Location.HitType.userLockPend,
                       Location.HitType.savvyMute,
                       Location.HitType.kOutOfBox,
                       Location.HitType.savvyHardMute,
                       Location.HitType.savvyWarmup -> {
                           null
                       }

                       Location.HitType.gpsMuteLocked -> {
                           timerTickData = 0
                           "GPS Locked"
                       }

                       Location.HitType.new -> {
                           timerTickData = 0
                           isQuiet = false
                           "GPS New"
                       }

                       Location.HitType.learning -> {
                           timerTickData = 0
                           isQuiet = false
                           "GPS Learning"
                       }

                       else -> {
                           isQuiet = false
                           null
                       }
                   }
                   // The first alert sets the text and any later difference gives "Multiple
                   // Changes"; for example "GPS New" then an alert with no text gives "Multiple
                   // Changes", but the reverse order gives "GPS New".
                   if (updateLastData == null) {
                       updateLastData = hitData
                   }
                   if (updateLastData != hitData) {
                       updateLastData = "Multiple Changes"
                   }
               }
           }
       }

         if (recorderOn == RecorderMode.record) {
             recorder.pruneRecorder()
             recordsTimeWidthObserver.recorder = Pair(recorder.safeClone(), Settings.sharedInstance.dvrWindow.toDouble()*60.0)
         }

         // determine if we are snoozed or not
         var hitSnooze = Location.HitType.unknown
         snooze = snoozed()
         // While snoozed, K or laser alerts within muted frequencies keep the snooze (autoSnooze);
         // any other band or a new frequency cancels it. The current tag is written on each alert,
         // and the table counts as quiet only when the snooze holds.
         if (!isQuiet && snooze) {
             hitSnooze = Location.HitType.autoSnooze
             for (i in bands.indices) {
                 when (bands[i].band) {
                     band.k,
                     band.laser -> {
                         if (!matchFrequency(muteBand, bands[i])) {
                             snooze = false
                             hitSnooze = Location.HitType.cancelSnooze
                         }
                     }
                     else -> {
                         snooze = false
                         hitSnooze = Location.HitType.cancelSnooze
                     }
                 }
                bands[i].hit = hitSnooze
             }
             isQuiet = snooze
         }

         // update alert table in memory and fire events
         alertCache.AddAlert(bands)
         val alerts: List<Alert> = alertCache.GetSmoothedAlert()
         val topAlerts = getPrioritizedAlert(alerts)
         muteButtonUpdate = topAlerts

         if (updateLastData != null) {
             lastData = updateLastData
         }

         // make visual changes / notifications to these changes
         if (isQuiet) {
             // Quiet tables keep the detector muted and restart the auto-mute timer; others may
             // unmute and notify.
             smartMuteOn()
             lastAutoMuteTime = null
         } else {
             smartMuteOffFiltered(alerts)
             refreshStatus(true)
         }

         // ok we have a real data update, lets send out notifications
         if (
            topAlerts.size > 0 &&
             Settings.sharedInstance.activeNotifyBand(topAlerts[0].band) &&
            lastHitTime > alertsObserver.updated + notificationDelay
         ) {
             alertsObserver.alerts = Pair(topAlerts, alerts.size)
             alertsObserver.updated = lastHitTime

             mUiHandler?.post {
                 V1DForegroundService.updateNotification(Pair(topAlerts, alerts.size), applicationContext)
             }

         }

         // A cancelled snooze also drops user and auto mutes, so the new threat is heard.
         if (hitSnooze == Location.HitType.cancelSnooze) {
             resetMuteButton(false, true)
         }

         refreshStatus(false)
    }

    /**
     * Walks muteBand from newest to oldest. Snooze entries for K and laser expire after
     * snoozemuteTime, and a still-alerting frequency refreshes its time; the first live one builds
     * the label and stops the walk. User and auto mutes no longer alerting are removed. Returns
     * true when a snooze is live.
     */
    fun snoozed() : Boolean{
        val timeNow = timeNow()
        var b = ""
        var oldtime = timeNow
        val alert = alertCache.GetSmoothedAlert()
        loop@ for (i in (muteBand.size - 1) downTo 0) {
            when (muteBand[i].muteReason) {
                Location.HitType.userSnooze, Location.HitType.autoSnooze ->
                {
                    when (muteBand[i].band) {
                        band.k, band.laser-> {
                            if ((timeNow) > (muteBand[i].muteTime!! + Settings.sharedInstance.snoozemuteTime)) {
                                muteBand.removeAt(i)
                                if (muteBand.size == 0) {
                                    if (Settings.sharedInstance.voiceOn && Settings.sharedInstance.voiceSpeakAllClear) {
                                        audioPlayerState = PlayerStateType.poiVoicePlayingStarted
                                        speech("Snooze Cleared")
                                    }
                                }
                            } else {
                                if (matchFrequency(alert,muteBand[i])) { muteBand[i].muteTime = timeNow() } // keep refreshing while the frequency is still hitting
                                b = Location.BandPub(muteBand[i].band.ordinal)+" "
                                if (muteBand[i].muteTime!!<timeNow) { oldtime = muteBand[i].muteTime!!}
                                break@loop
                            }
                        }
                        else -> {}
                    }
                }
                Location.HitType.autoMute, Location.HitType.userMute ->
                {
                    if (!matchFrequency(alert,muteBand[i])) { muteBand.removeAt(i)   }
                }
                else -> { b = "" }
            }
        } // for loop

        if (b != "") {
            // Remaining minutes; for example snoozemuteTime 600 and a mute set 150 s ago gives
            // (600 - 150) / 60, shown as "7.5".
            val minutes = (Settings.sharedInstance.snoozemuteTime - (timeNow - oldtime)) / 60
            val sminute = "%.1f".format(minutes)
            muteButtonMuteActive = "Snooze " +  b + sminute
        }
        return b != ""
    }
    
    /**
     * True when speed in km/h plus 0.5 is below the slider; for example 10 m/s is 36 km/h, and
     * 36.5 < 40 mutes.
     */
    fun CheckSavvy(): Boolean { if ((currentSpeed * 3.6) + 0.5 < savvyOverideSliderPosition) return true else return false }

    /**
     * Classifies an alert against pins in the bounding box around the current position and updates
     * those pins' counters. Most pin results keep the first value found, while lock and GPS-mute
     * results overwrite it. A white-area pin forces the fallback at the end. With no usable pin,
     * an active band creates a new pin. Pins are written during playback only with
     * debugPlaybackOn. Errors return error.
     */
    fun TestHit(alert: Alert, activeBand:Boolean, savvyHit:Location.HitType): Location.HitType {

        var returnHit: Location.HitType? = null
        
        var found = false
        var island = false
        var touchedHits: List<Location> = emptyList()

        try {
            val allHits = queryNearBy()

            if (allHits.size > 0) {
                for (hit in allHits) {
                    var hitmatch = hit.Hit(currentCoordinate, alert.frequency, Settings.sharedInstance.minNumberHit, Settings.sharedInstance.minMetersHit, Settings.sharedInstance.minHertzHit, Settings.sharedInstance.minHoursHit)

                    when (hitmatch) {

                        Location.HitType.whiteArea -> { island = true }
                        
                        Location.HitType.savvySet -> { }

                        Location.HitType.miss -> { /* nothing happen */ }
                        
                        // A duplicate on a locked band becomes pending lock.
                        Location.HitType.duplicate -> {
                            if (matchBand(lockBand,alert)) {
                                returnHit = Location.HitType.userLockPend
                                hit.state = Location.HitType.userLockPend.ordinal
                                hit.Update(true,"userLockPend")
                                timerTickData = 0
                            }
                            if (returnHit == null) returnHit = hitmatch
                        }

                        // A demoted or dud pin is reset to new and counted as a promotion. On an
                        // inactive band the alert still reports ignored.
                        Location.HitType.demoted, Location.HitType.dud  -> { // become real threat again
                            if (activeBand == false) { if (returnHit == null) returnHit = Location.HitType.ignored }
                            if (Settings.sharedInstance.debugPlaybackOn || recorderOn != RecorderMode.play ) {
                                hit.occurance = 1
                                hit.date = timeNow()
                                hit.state = Location.HitType.new.ordinal
                                hit.visitcount = 0
                                hit.visitstate = Location.VisitType.confirmed.ordinal
                                hit.visitdate = hit.date
                                hit.visitpromoted++
                                hit.speed = (currentSpeed * 3.6).toFloat()
                                hit.direction = currentDirection
                                hit.ratio = alert.ratio.toFloat()
                                hit.normal = alert.normal.toFloat()
                                hit.Update(true,"demote > new")
                                timerTickData = 0
                            }
                            if (returnHit == null) returnHit = Location.HitType.new
                        }

                        // Inactive-band alerts update logged pins only when debugLogIgnoredOn is
                        // set; found stops a second logged pin from being created.
                        Location.HitType.loggedConfirmed -> {
                            if (activeBand == false && Settings.sharedInstance.debugLogIgnoredOn) {
                                 hit.occurance++
                                 hit.date = timeNow()
                                 hit.visitcount = 0
                                 hit.visitstate = Location.VisitType.confirmed.ordinal
                                 hit.visitdate = hit.date
                                 hit.speed = (currentSpeed * 3.6).toFloat()
                                 hit.direction = currentDirection
                                 hit.AddError(alert.frequency)
                                 hit.ratio = alert.ratio.toFloat()
                                 hit.normal = alert.normal.toFloat()
                                hit.Update(false,"loggedConfirmed")
                                timerTickData = 0
                             }
                            found = true
                        }

                        Location.HitType.logged -> { found = true }

                        // Learning pins count another occurrence; on a locked band they become
                        // pending lock.
                        Location.HitType.learning-> {
                            if (activeBand == false) { hitmatch = Location.HitType.ignored
                                if (returnHit == null) returnHit = hitmatch
                            }
                            if (Settings.sharedInstance.debugPlaybackOn || recorderOn != RecorderMode.play ) {
                                hit.occurance++
                                hit.date = timeNow()
                                hit.state = hitmatch.ordinal
                                hit.visitcount = 0
                                hit.visitstate = Location.VisitType.confirmed.ordinal
                                hit.visitdate = hit.date
                                hit.speed = (currentSpeed * 3.6).toFloat()
                                hit.direction = currentDirection
                                hit.AddError(alert.frequency)
                                hit.ratio = alert.ratio.toFloat()
                                hit.normal = alert.normal.toFloat()
                                
                                if (matchBand(lockBand,alert)) {
                                    hit.state = Location.HitType.userLockPend.ordinal
                                    hitmatch = Location.HitType.userLockPend
                                }
                                hit.Update(true,"learning > "+ hitmatch)
                                timerTickData = 0
                            }
                            if (returnHit == null) returnHit = hitmatch
                        }

                        Location.HitType.userLock, Location.HitType.userLockPend   -> {
                            touchedHits = touchedHits + hit
                            returnHit =  hitmatch
                        }
                        
                        Location.HitType.gpsMute -> {
                            touchedHits = touchedHits + hit
                            returnHit =  hitmatch
                        }
                        Location.HitType.gpsMuteDem -> {
                            touchedHits = touchedHits + hit
                            returnHit =  hitmatch
                        }

                        // A locked GPS-mute pin is stored back as gpsMute after counting the
                        // occurrence, but this alert reports gpsMuteLocked, or ignored on an
                        // inactive band.
                        Location.HitType.gpsMuteLocked  -> {
                            touchedHits = touchedHits + hit 
			                if (activeBand == false) { hitmatch = Location.HitType.ignored }
                            if (Settings.sharedInstance.debugPlaybackOn == false && recorderOn == RecorderMode.play ) { } else {
                                hit.occurance++
                                hit.date = timeNow()
                                hit.state = Location.HitType.gpsMute.ordinal
                                hit.visitcount = 0
                                hit.visitstate = Location.VisitType.confirmed.ordinal
                                hit.visitdate = hit.date
                                hit.speed = (currentSpeed * 3.6).toFloat()
                                hit.direction = currentDirection
                                hit.AddError(alert.frequency)
                                hit.ratio = alert.ratio.toFloat()
                                hit.normal = alert.normal.toFloat()
                                hit.Update(true,"gpsMuteLocked")
                                timerTickData = 0
                            }
                           
                            returnHit =  hitmatch
                        }            

                        // Confirmed GPS mutes count an occurrence and report as plain gpsMute.
                        Location.HitType.gpsMuteConfirmed -> {
			                touchedHits = touchedHits + hit
                            
                            if (Settings.sharedInstance.debugPlaybackOn == false && recorderOn == RecorderMode.play ) { } else {
                                hit.occurance++
                                hit.date = timeNow()
                                hit.visitcount = 0
                                hit.visitstate = Location.VisitType.confirmed.ordinal
                                hit.visitdate = hit.date
                                hit.speed = (currentSpeed * 3.6).toFloat()
                                hit.direction = currentDirection
                                hit.AddError(alert.frequency)
                                hit.ratio = alert.ratio.toFloat()
                                hit.normal = alert.normal.toFloat()
                                hit.Update(false,"gpsMuteConfirmed")
                                timerTickData = 0
                            }
                        
                            returnHit =  Location.HitType.gpsMute
                        }

                        else -> { if (returnHit == null) returnHit = hitmatch }

                    }  // when hitmatch
                } // for
                 
                // once for all above hits
                if (touchedHits.size > 0) {
                    // Pins whose muting or lock state was confirmed get a visit test in one pass.
                    TestVisit(touchedHits)
                }
                
                if ( returnHit != null && island == false) {
                    return returnHit 
                }


            } // allhits.size

        } catch ( e: Exception) { 
            Settings.vprint("Error searching CoreData for TestHit "+ e)
            return Location.HitType.error
        }

        // no usable hit nearby, so this must be a new hit
        if (!activeBand) {
            if (Settings.sharedInstance.debugLogIgnoredOn && found == false) {
                createNewPin(alert, Location.HitType.logged)
            }
            return Location.HitType.ignored

        } else if (savvyHit == Location.HitType.kOutOfBox) {
            if (Settings.sharedInstance.debugLogIgnoredOn && found == false) {
                createNewPin(alert, Location.HitType.logged)
            }
            return savvyHit

        } else if (savvyHit == Location.HitType.savvyHardMute ||
            savvyHit == Location.HitType.savvyMute
        ) {
                return savvyHit

        } else if (island) {
            return Location.HitType.whiteArea

        } else {
            createNewPin(alert, Location.HitType.new)
            return Location.HitType.new
        }
    }

    /**
     * Stores a pin at the current coordinate with one occurrence, a confirmed visit, speed in
     * km/h, heading, the frequency error sample, ratio and normal, and resets the data-text tick
     * so its status shows.
     */
    fun createNewPin(alert: Alert, state: Location.HitType) {
        val hit: Location = Location()
        hit.longitude = currentCoordinate.longitude
        hit.latitude = currentCoordinate.latitude
        hit.band = alert.band.ordinal
        hit.frequency = alert.frequency
        hit.occurance = 1
        hit.date = timeNow()
        hit.state = state.ordinal
        hit.visitcount = 0
        hit.visitstate = Location.VisitType.confirmed.ordinal
        hit.visitdate = hit.date
        hit.visitpromoted = 0
        hit.visitdemoted = 0

        hit.speed = (currentSpeed * 3.6).toFloat()
        hit.direction = currentDirection
        hit.AddError(alert.frequency)
        hit.ratio = alert.ratio.toFloat()
        hit.normal = alert.normal.toFloat()
        hit.Insert(true, "createNewPin " + state)
        timerTickData = 0
    }

    /**
     * Builds a box of minMetersHit around the current coordinate on a sphere of 6378137 m and
     * queries pins inside it. The corners are ordered with max and min, so the order
     * boundingCoordinates returns them in does not matter.
     */
    fun queryNearBy() : List<Location> {
        val coord = GeoLocation.fromDegrees( currentCoordinate.latitude, currentCoordinate.longitude) 
        var boundaries: List<GeoLocation> = emptyList()
        try {
            val d: Double = Settings.sharedInstance.minMetersHit
            boundaries = coord.boundingCoordinates(d, 6378137.0)
        } catch ( e: java.lang.Exception) { assert(false) { "Fatal Math Error" + e} }
        assert(boundaries.size == 2){ "Fatal Math Error" }
        
        val latTop = max(boundaries[0].degLat,boundaries[1].degLat)
        val latBot = min(boundaries[0].degLat,boundaries[1].degLat)
        val lonTop = max(boundaries[0].degLon,boundaries[1].degLon)
        val lonBot = min(boundaries[0].degLon,boundaries[1].degLon)
        return AppDatabase.appDatabase.locationDao().nearBy(lonBot,lonTop,latBot,latTop)
    }

  
    /**
     * Returns the distance to the nearest POI pin in display units with its message, "No POI's"
     * when there are none, or that text unchanged after a database error.
     */
    fun TestPOI(targetLoc: android.location.Location): String {

        var str = "No POI's"
        try { 
            val allPOI = AppDatabase.appDatabase.locationDao().poi(Location.HitType.poi.ordinal)
            if (allPOI.size > 0) { 
                var smallest: Double = Double.POSITIVE_INFINITY
                var poiCoord: Location? = null
                for (hit in allPOI) {
                    val origin = android.location.Location("")
                    origin.latitude = hit.latitude
                    origin.longitude = hit.longitude
                    val distance = targetLoc.distanceTo(origin).toDouble()
                    if (distance < smallest) {
                        smallest = distance
                        poiCoord = hit
                    }
                }
                
                val sdstance = "%.0f".format(smallest * Settings.sharedInstance.distanceConversionToMetric)
                str = "$sdstance ${Settings.sharedInstance.distanceConversionToMetricUnit} ${poiCoord!!.messageStr}"
            }
        } catch ( e : Exception) {
            Settings.vprint("Error searching CoreData for POI Hit")
        }
        return str
    }


    /**
     * Checks the given pins, or the nearby ones when the list is empty. It applies savvy-set
     * speeds, announces POIs once each, marks unvisited pins as visited, and collects muted
     * frequencies for the coverage display. When no savvy pin was in range it learns or reverts
     * the slider. Returns true when a pin was newly visited.
     */
    fun TestVisit(testHits: List<Location>): Boolean
    {
        var visited = false
        val onMutePOI = ArrayList<Pair<Int, Double>>()
        var carSetHit = false;

        var visitHits: List<Location> = testHits

        try {
            if (visitHits.size == 0)
                visitHits = queryNearBy()

            if (visitHits.size > 0)
                for (location in visitHits) {

                    if (location.Visit(currentCoordinate, Settings.sharedInstance.minMetersHit, Settings.sharedInstance.minHoursHit)) {

                        when (Location.HitType.values()[location.state]) {

                            Location.HitType.savvySet -> {

                                carSetHit = true

                                location.AlongHeading(currentDirection, Settings.sharedInstance.minDirectionHit)

                                // With savvy learning off, a pin sets the slider only when it is
                                // at the default or was last set by a pin, so a manual setting
                                // wins.
                                if ((!Settings.sharedInstance.savvyGPSLearnOn) && (Settings.sharedInstance.isSavvyDefaultSpeed(savvyOverideSliderPosition) || (lastSavvySet != null))) {

                                    savvyOverideSliderPosition = location.savvySetSpeed.toFloat()
                                    lastSavvySet = timeNow()
                                }
                            }

                            Location.HitType.poi -> {

                                if (Settings.sharedInstance.voiceOn || Settings.sharedInstance.notifyOnPOIOn) {

                                    // recentLocations holds POIs already announced since
                                    // connecting or starting playback, matched by position and
                                    // message.
                                    if (recentLocations.filter {
                                                (it.longitude == location.longitude) && (it.latitude == location.latitude) &&
                                                        (it.message == location.message)
                                            }.isEmpty()) {

                                        val target = android.location.Location("")
                                        target.latitude = currentCoordinate.latitude
                                        target.longitude = currentCoordinate.longitude

                                        // A POI uses its own radius when above 0.1 m, otherwise
                                        // minMetersHit.
                                        val radius =
                                                if (location.radius > 0.1) location.radius else Settings.sharedInstance.minMetersHit

                                        if (location.NearDistance(target, radius)) {

                                            // Ongoing speech or a voice that is already playing ends the search
                                            if ((speechEngine == null) || !speechEngine!!.isSpeaking) {

                                                if ((audioPlayerState != PlayerStateType.voicePlayingStarted) && (audioPlayerState != PlayerStateType.startUpVoicePlayingStarted) && (audioPlayerState != PlayerStateType.poiVoicePlayingStarted)) {

                                                    var notifyPOI = "Warning Ahead"
                                                    if (location.messageStr.isNotEmpty()) {
                                                        notifyPOI = location.messageStr
                                                    }

                                                    if ((location.speed > 0.1) && ((currentSpeed * 3.6) < location.speed)) {
                                                        break
                                                    }
                                                    notifyPOI = notifyPOI.trim(' ', '\t')
                                                    if (notifyPOI.isEmpty()) {
                                                        break
                                                    }

                                                    if (Settings.sharedInstance.voiceOn && Settings.sharedInstance.voiceSpeakPOI && location.notify) {
                                                        audioPlayerState = PlayerStateType.poiVoicePlayingStarted
                                                        speech(notifyPOI)
                                                    }

                                                    lastData = notifyPOI
                                                    timerTickData = 0
                                                    refreshStatus(false)

                                                    if (Settings.sharedInstance.notifyOnPOIOn && location.notify) {
                                                        notify(notifyPOI, true, NotificationType.message, false)
                                                    }

                                                    // A positive occurrence counts down remaining
                                                    // announcements, and the pin is deleted on reaching
                                                    // zero; 0 means unlimited.
                                                    if (location.occurance > 0) {
                                                        location.occurance = location.occurance - 1
                                                        if (location.occurance == 0) {
                                                            AppDatabase.appDatabase.locationDao()
                                                                    .delete(location)
                                                            break
                                                        }
                                                    }

                                                    recentLocations.add(location)
                                                } else {
                                                    break
                                                }
                                            } else {
                                                break
                                            }
                                        }
                                    }
                                }
                            }

                            else -> {

                                when (Location.VisitType.values()[location.visitstate]) {

                                    // Only unvisited pins change, and during playback only with
                                    // debugPlaybackOn; promoteAllRecords later counts the visit.
                                    Location.VisitType.unVisitedUnConfirmed -> {

                                        if (Settings.sharedInstance.debugPlaybackOn || (recorderOn != RecorderMode.play)) {

                                            location.visitstate = Location.VisitType.visitedUnConfirmed.ordinal
                                            location.visitdate = timeNow()
                                            location.Update(false, "unVisited > Visited")
                                            visited = true
                                        }
                                    }

                                    else -> {
                                    }
                                }
                            }
                        }
                    }

                    if (Settings.sharedInstance.coverageStatusOn) {

                        val minHertzHit = Settings.sharedInstance.minHertzHit

                        when (Location.HitType.values()[location.state]) {

                            // GPS-mute pins contribute their dynamic tolerance; locked pins use
                            // minHertzHit.
                            Location.HitType.gpsMute, Location.HitType.gpsMuteDem -> {

                                val tollerance = location.filterDynamicTolerance(minHertzHit)
                                onMutePOI.add(Pair<Int, Double>(location.frequency, tollerance))
                            }

                            Location.HitType.userLock,
                            Location.HitType.userLockPend -> {

                                onMutePOI.add(Pair<Int, Double>(location.frequency, minHertzHit))
                            }

                            else -> {
                            }
                        }
                    }
                }

            // With savvy learning on, a non-default slider with no savvy pin in range stores one
            // here; with learning off, a slider set by a pin goes back to the default once no such
            // pin is in range.
            if (!carSetHit) {

                if (Settings.sharedInstance.savvyGPSLearnOn) {

                    if (!Settings.sharedInstance.isSavvyDefaultSpeed(savvyOverideSliderPosition)) {

                        val newHit = Location()

                        newHit.longitude = currentCoordinate.longitude
                        newHit.latitude = currentCoordinate.latitude
                        newHit.band = band.badBand.ordinal
                        newHit.savvySetSpeed = savvyOverideSliderPosition

                        newHit.occurance = 1

                        newHit.date = timeNow()
                        newHit.state = Location.HitType.savvySet.ordinal

                        newHit.visitcount = 0
                        newHit.visitstate = Location.VisitType.lastPersisted.ordinal
                        newHit.visitdate = newHit.date
                        newHit.visitpromoted = 0

                        newHit.direction = currentDirection
                        newHit.ratio = 0f
                        newHit.normal = 0f

                        newHit.Insert(true, "savvySet")
                    }
                } else {
                    if (lastSavvySet != null) {

                        savvyOverideSliderPosition = Settings.sharedInstance.minSpeedAlert.toFloat()
                        lastSavvySet = null
                    }
                }
            }

        } catch (e: Exception) {
            Settings.vprint("Error searching CoreData for Visit Hit")
        }

        if (Settings.sharedInstance.coverageStatusOn) {
            muteButtonUpdateCoverage = onMutePOI.map { Pair<Int, Double>(it.first, it.second) }.toMutableList()
        }
        return (visited)
    }

    /**
     * Ends a session. It cancels all four timeouts, marks the link offline unless already in an
     * off, lost, parked or trial state, sets destination to null, stops the timer and recording,
     * and saves the last location. It then asks the client to shut down, with a fallback runnable
     * in case the callback never comes.
     */
    fun shutdownV1Data(who: String) {

        Settings.vprint("shutdownV1Data by", who)

        displayDataActive = false
        m_handler.removeCallbacks(m_dataDisplayTimeoutTask)
        m_handler.removeCallbacks(m_dataAlertTimeoutTask)
        m_handler.removeCallbacks(m_dataTimeoutShutdown)
        m_handler.removeCallbacks(m_bluetoothScanTimeoutTask)

        if ((connectedStatus != ConnectedType.userOff) &&
                (connectedStatus != ConnectedType.userExp) &&
                (connectedStatus != ConnectedType.v1_Lost) &&
                (connectedStatus != ConnectedType.powerOff) &&
                (connectedStatus != ConnectedType.excluded) &&
                (connectedStatus != ConnectedType.bt_trig))
            connectedStatus = ConnectedType.bt_OffLine
        destination = null
        timer?.cancel()
        timer = null
        timerTick = 0
        timerTickAlert = 0
        stopRecorder(false)
        notifyDisconnected()
        resetDisplay(true, true)
        lastDisconnectTime = timeNow()
        lastRSSIValue = 0.0

        // scanRetryCount is 1 only after the first failed retry, so the disconnect is announced
        // once per run of retries.
        if (Settings.sharedInstance.voiceOn && Settings.sharedInstance.voiceSpeakDisconnect && (scanRetryCount == 1)) {
            audioPlayerState = PlayerStateType.poiVoicePlayingStarted
            speech("V1 Disconnected")
        }

        m_active = false
        m_alertDataOn = false
        displayDataActive = false

        if (lastLocation != null)
            Settings.sharedInstance.lastLocation = LatLng(lastLocation!!.latitude, lastLocation!!.longitude)

        if (mValentineClient != null) {

            // A user turn-off on a live link unmutes the detector, restores its display and stops
            // alert data before the callbacks are cleared.
            if (mValentineClient!!.isConnected && (disconnectedStatus == ConnectedType.userOff)) {

                mValentineClient!!.mute(false)
                lastDisplayDark = null
                setV1Display()
                mValentineClient!!.sendAlertData(false)
            }
            mValentineClient!!.clearAllCallbacks()

            // In bt_trig with pending intents the sleep scan must keep running, so it is not
            // cancelled.
            if ( (connectedStatus != ConnectedType.bt_trig) || ! usingPendingIntents)
                    cancelPendingIntentScan("shutdownV1Data")

            // A link that is still connected, or debug bit 0x2000, gets the long shutdown wait;
            // otherwise the short one.
            val deadMode = (mValentineClient!!.isConnected || ((Settings.sharedInstance.debugMask and 0x2000) != 0))

            val timeout: Int = when (deadMode) {
                true -> {
                    Settings.sharedInstance.timeoutBluetoothShutdownSecs
                }
                false -> {
                    Settings.sharedInstance.timeoutShortBluetoothShutdownSecs
                }
            }

            lastData = "Wait $timeout, Resetting"
            refreshStatus(false)
            Settings.vprint(lastData, "isConnected = ${mValentineClient!!.isConnected}", "$connectedStatus $disconnectedStatus")
            m_handler.postDelayed(m_dataTimeoutShutdown, timeout.toLong() * 1000)
            // The client calls gpsAndTimerShutdownShutdownAsync by name when it has finished.
            mValentineClient!!.ShutdownAsync("gpsAndTimerShutdownShutdownAsync", this)
        } else  gpsAndTimerShutdown("shutdownV1Data mValentineClient == null $who")
    }

    /**
     * Callback named in ShutdownAsync; it must keep this exact name.
     */
    fun gpsAndTimerShutdownShutdownAsync() {

        gpsAndTimerShutdown("ShutdownAsync")
    }


/**
 * Finishes shutdown according to connectedStatus. The trial, user-off and offline states stop GPS
 * and mark the service shut down. bt_trig shows the sleep notification, may start the trigger
 * service, ends the process when a retry limit set scanRetryShutdownOnLimit, and returns early,
 * keeping the client. Any other state keeps GPS only when a trigger is active and calls
 * autoConnect.
 */
fun gpsAndTimerShutdown(who: String) {
    vprint(lastData, "$connectedStatus $disconnectedStatus",who)
    // Removing the fallback first means the later of the callback and the fallback finds nothing
    // left to do.
    m_handler.removeCallbacks(m_dataTimeoutShutdown)
    when (connectedStatus) {
        ConnectedType.userExp -> {
            //"Trial Expired, Backup Data"
            lastData = "Trial Expired, Backup Data"
            GPSShutdown()
            V1DForegroundService.startForegroundNotification(false,
                    applicationContext,
                NotificationType.off,
                lastData,
                lastData,Color.GREEN)
            V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.Shutdown
        }
        ConnectedType.userOff -> {
            // because of user action, turn off GPS
            lastData = "GPS Off user"
            GPSShutdown()
            V1DForegroundService.startForegroundNotification(false,
                    applicationContext,
                NotificationType.off,
                lastData,
                lastData,Color.GREEN)
            V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.Shutdown
        }
        ConnectedType.bt_OffLine -> {
            // No Trigger, turn off GPS
            lastData = "GPS Off no trig"
            GPSShutdown()
            V1DForegroundService.startForegroundNotification(false,
                    applicationContext,
                NotificationType.off,
                lastData,
                lastData,Color.GREEN)
            V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.Shutdown
        }
        ConnectedType.bt_trig -> {
            // No Connection - A2DP or BackOff state, turn off GPS
            lastData = "GPS Off trig"
            GPSShutdown()
            V1DForegroundService.startForegroundNotification(false,
                    applicationContext,
                NotificationType.trig,
                lastData,
                "V1 Sleep Scan",Color.GREEN)
            V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.Shutdown
            if (usingTriggerService) {
                V1DTriggerService.startActionService(applicationContext)
                vprint("V1DTriggerService.startActionService")
            }
            // restart when the retry limit caused the shutdown
            if (scanRetryShutdownOnLimit)
                restartDelayed(2,false)
            return
        }
        else -> {
            // Other just unhandled situations
            if (sharedInstance.activeTrigger()) {
                // Wait for Trigger
                lastData = "GPS On until trig"
            }
            else {
                // No Trigger, turn off GPS
                lastData = "GPS Off no trig"
                GPSShutdown()
            }
            autoConnect("Auto " + connectedStatus.toString())

        }
    }
    // The client is marked for rebuilding, so the next onCreateV1 creates a fresh one.
    if (mValentineClient != null)
        mValentineClient!!.clearAllCallbacks()
    mValentineClientShutdown = true
    mConnectionType = null
    mDevice = null
    System.gc()
}


/**
 * Called on every loss. While connecting, only timeout, battery, bad-status and wait reasons are
 * accepted. Low battery parks in bt_trig; otherwise retries count up until they exceed
 * bluetoothScanRetryMax, then the app parks in bt_trig with a trigger or goes offline without one.
 * For example with a maximum of 3, four retries run and the fifth loss parks. It always ends in
 * shutdownV1Data.
 */
fun handleV1Lost(reason: String) {
    lastData = reason
    m_handler.removeCallbacks(m_dataDisplayTimeoutTask)
    m_handler.removeCallbacks(m_dataAlertTimeoutTask)
    if (isConnecting && (disconnectedStatus != ConnectedType.bt_time && disconnectedStatus != ConnectedType.bt_batt && disconnectedStatus != ConnectedType.v1_time && disconnectedStatus != ConnectedType.v1_bad && disconnectedStatus != ConnectedType.v1_wait)){
        vprint("$reason - Already Connecting, No Action", "$connectedStatus $disconnectedStatus $scanRetryCount")
        refreshStatus(false)
        return
    }
    if (disconnectedStatus == ConnectedType.bt_batt) {
        //"Wait for Low Batt"
        connectedStatus = ConnectedType.bt_trig
        vprint("$reason - Low Battery", "$connectedStatus $disconnectedStatus $scanRetryCount")
    } else {
        if (scanRetryCount > sharedInstance.bluetoothScanRetryMax && sharedInstance.activeTrigger()) {
            // No Connection, wait for trigger
            connectedStatus = ConnectedType.bt_trig
            // Parking can schedule the charging job; false from scheduleJob means the device is
            // already charging.
            if (sharedInstance.backgroundBluetoothPowerEnable)
            {
                if (scheduleJob(lastData+" AC Job")) {
                    vprint(lastData + " AC Job", "$connectedStatus $disconnectedStatus $scanRetryCount")
                }
                else {
                    lastData = "$reason - AC On (Scan Aborted)"
                    vprint(
                    lastData,
                    "$connectedStatus $disconnectedStatus $scanRetryCount"
                    )
                }
            }
            // low power LE scan when enabled and supported
            if (sharedInstance.backgroundBluetoothLEScanEnable && sharedInstance.useBluetoothLEEnable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vprint("$reason - LE Scan", "$connectedStatus $disconnectedStatus $scanRetryCount")
                onCreateV1(true,false)
            }
            vprint("$reason - A2DP Only", "$connectedStatus $disconnectedStatus $scanRetryCount")
        }
        else if (scanRetryCount > sharedInstance.bluetoothScanRetryMax && !sharedInstance.activeTrigger()) {
            // No Connection, no triggers
            connectedStatus = ConnectedType.bt_OffLine
            disconnectedStatus = ConnectedType.bt_OffLine
            lastData = "No Trigger"
            vprint(reason, "$connectedStatus $disconnectedStatus $scanRetryCount")
        }
        else {
            // normal fallthrough
            connectedStatus = ConnectedType.v1_Lost
            disconnectedStatus = ConnectedType.bt_retry
            scanRetryCount += 1
            lastData = "$reason $scanRetryCount"
            vprint(reason, "$connectedStatus $disconnectedStatus $scanRetryCount")
        }
    }
    destination = 0
    timerTick = 0
    timerTickAlert = 0

    refreshStatus(false)
    shutdownV1Data("handleV1Lost "+lastData)
}

/**
 * Keeps segments whose newer fix is within 4.5 s of this one and weights each by how far its newer
 * fix is after a point 5 s back, so recent segments count more. For example 20 m/s now (weight 5
 * s) and 10 m/s 2 s ago (weight 3 s) give (100 + 30) / 8 = 16.25 m/s.
 */
fun applyWeightedMovingAverageSpeed(location: android.location.Location, previous: android.location.Location): Double {
    recentGPSLocationSegments += Pair(location, previous)
    val cutoff = location.elapsedRealtimeNanos - 4_500_000_000
    val divide = location.elapsedRealtimeNanos - 5_000_000_000
    recentGPSLocationSegments = recentGPSLocationSegments.filter { it.first.elapsedRealtimeNanos > cutoff }
    val totalTimeNS = recentGPSLocationSegments.map { it.first.elapsedRealtimeNanos - divide }.sum()
    return (recentGPSLocationSegments.map { speedFromGPS(it.first, it.second) * (it.first.elapsedRealtimeNanos - divide)}).sum() / totalTimeNS
}
/**
 * Distance in metres over elapsed realtime in seconds; for example 50 m over 2,000,000,000 ns is
 * 25 m/s.
 */
fun speedFromGPS(location: android.location.Location, previous: android.location.Location): Double {
    return location.distanceTo(previous) / ((location.elapsedRealtimeNanos - previous.elapsedRealtimeNanos).toDouble() / 1_000_000_000)
}


/**
 * Runs once per second on the Timer thread, or from playback. Every third tick without a hit it
 * resets the display, reads RSSI and advances the post-connect check sequence by one step once
 * timerTickChecks exceeds 5. Data text clears after three ticks, and the theme is checked every 61
 * ticks.
 */
fun timerAction() {
    // advance each tick counter
    timerTick += 1
    timerTickAlert += 1
    timerTickData += 1
    timerTickEvent += 1
    timerTickMap += 1

    timerTickSunset += 1
    timerTickChecks += 1

    if (timerTickEvent > timerTickEventMax) {
        // updating the display
        resetDisplay(false, false)
        timerTickEvent = 0

        if (mValentineClient != null) {
            if (mValentineClient!!.isConnected()) {
                // check RSSI
                if (sharedInstance.bluetoothRSSIOn && sharedInstance.useBluetoothLEEnable) {
                    lastRSSIValue = mValentineClient!!.readRemoteRssiForDevices()
                }
                // Step Through
                if ((serialCheckStatesDone != CheckStates.AllDone) && timerTickChecks > timerTickChecksMax) {
                    // Each Ask sends one query and waits in Start until the reply callback sets
                    // Done; with checkV1SettingsOn off the sequence ends after the user settings.
                    when (serialCheckStatesDone) {
                        CheckStates.ResetDisplay ->
                        {
                            setV1Display()
                            serialCheckStatesDone = CheckStates.UserAsk
                        }

                        CheckStates.UserAsk ->
                        {
                            mValentineClient!!.getUserSettings(this, "didReceiveUserBytes")
                            serialCheckStatesDone = CheckStates.UserStart
                        }
                        CheckStates.UserDone ->
                            serialCheckStatesDone = if (!sharedInstance.checkV1SettingsOn) CheckStates.AllDone
                                else CheckStates.SerialAsk

                        CheckStates.SerialAsk ->
                        {
                            mValentineClient!!.getV1SerialNumber(this, "didReceiveSerialNumber")
                            serialCheckStatesDone = CheckStates.SerialStart
                        }
                        CheckStates.SerialDone ->
                            serialCheckStatesDone = CheckStates.V1VersionAsk

                        CheckStates.V1VersionAsk ->
                        {
                            mValentineClient!!.getV1Version(this, "didReceiveV1Version")
                            serialCheckStatesDone = CheckStates.V1VersionStart
                        }
                        CheckStates.V1VersionDone ->
                            serialCheckStatesDone = CheckStates.LEVersionAsk

                        CheckStates.LEVersionAsk ->
                        {
                            mValentineClient!!.getVersion(this, "didReceiveFirmwareVersion", Devices.V1CONNECT)
                            serialCheckStatesDone = CheckStates.LEVersionStart
                        }
                        CheckStates.LEVersionDone ->
                            serialCheckStatesDone = CheckStates.AllDone

                        else -> {
                        }
                    }
                }
            }
        }
    }
    // clear the last data text
    if (timerTickData > timerTickDataMax) {
        lastData = ""
        lastVisit = ""
        timerTickData = 0
    }
    // update for new GPS based day/night
    if (timerTickSunset > timerTickSunsetMax) {
        checkSunset(true)
        timerTickSunset = 0
    }
}

fun activateWatch() {
}

fun blueToothDisconnect() {
}

/**
 * Notifies observers only when the (theme, create) pair changes.
 */
class ObservableTheme {
    var theme: Pair<String, Boolean> by Delegates.observable(Pair("night", false)) { _, oldValue, newValue ->
        if (newValue != oldValue) {
            themeObservers.forEach { observer ->
                observer(newValue)
            }
        }
    }
    val themeObservers = mutableListOf<(Pair<String, Boolean>) -> Unit>()
}

/**
 * Compares by identity, so assigning any new Location object notifies even with the same
 * coordinates; the database observers use this as a plain invalidate signal.
 */
class ObservableLocation {
    var location: android.location.Location by Delegates.observable(android.location.Location("locationObserverInit")) { _, oldValue, newValue ->
        if (newValue !== oldValue) {
            locationObservers.forEach { observer ->
                observer(newValue)
            }
        }
    }
    val locationObservers = mutableListOf<(android.location.Location) -> Unit>()
}


    /**
     * Observers are called on every assignment, even with an unchanged value, on the assigning
     * thread.
     */
    class ObservableRefresh {
        val refreshObservers: MutableList<(Boolean) -> Unit> = ArrayList()

        var flag: Boolean by Delegates.observable(true)
        { property, oldValue, newValue ->
            for (observer in refreshObservers) {
                observer(newValue)
            }
        }
    }

    /**
     * Carries the playback cursor in seconds from the first event; null clears it.
     */
    class ObservableDouble {
        val doubleObservers: MutableList<(Double?) -> Unit> = ArrayList()

        var cursor: Double? by Delegates.observable<Double?>(0.0)
        { property, oldValue, newValue ->
            for (observer in doubleObservers) {
                observer(newValue)
            }
        }
    }

    /**
     * updated is the time of the last published alert list, which didReceiveAlertTableUI uses to
     * space notifications.
     */
    class ObservableAlerts {
        var updated = 0.0

        val alertObservers: MutableList<(Pair<List<Alert>, Int>) -> Unit> = ArrayList()

        var alerts: Pair<List<Alert>, Int> by Delegates.observable(Pair<List<Alert>, Int>(ArrayList(), 0))
        { property, oldValue, newValue ->
            for (observer in alertObservers) {
                observer(newValue)
            }
        }
    }

    /**
     * The Boolean is true when the records come from a file load and false for live or cleared
     * data.
     */
    class ObservableRecords {
        val recordObservers: MutableList<(Pair<List<RecorderEvent>, Boolean>) -> Unit> = ArrayList()

        var recorder: Pair<List<RecorderEvent>, Boolean> by Delegates.observable(Pair(emptyList(), false))
        { property, oldValue, newValue ->
            for (observer in recordObservers) {
                observer(newValue)
            }
        }
    }

    /**
     * The Double is the time width in seconds: the dvrWindow in minutes times 60 while recording,
     * or the recording span during playback.
     */
    class ObservableRecordsDouble {
        val recordObservers: MutableList<(Pair<List<RecorderEvent>, Double>) -> Unit> = ArrayList()

        var recorder: Pair<List<RecorderEvent>, Double> by Delegates.observable(Pair(emptyList(), 0.0))
        { property, oldValue, newValue ->
            for (observer in recordObservers) {
                observer(newValue)
            }
        }
    }


    fun vprintTimer(value:String) {
        Settings.vprint(value)
    }

    fun getCurrentLog(): List<String> {
        // Returns the live list, not a copy.
        return currentLog
    }

    fun sendDozenCommands() {

    }

    /**
     * State shared by the Application, its callbacks and other classes. It is reached from the
     * main thread, the location thread and Timer threads without locking, except for alertCache in
     * resetDisplay.
     */
    companion object {
        public final val TAG = V1DriverApp::class.java.simpleName

        const val RESTART_REQUEST_CODE = 405
        const val V1DRIVER_PERMISSIONS_REQUEST = 99

        public final var eulaAok = true

        public final var lastRSSIValue = 0.0
            private set
        public final var lastVoltageValue = 0.0
            private set
        const val threatsNoChange = "Quiet"
        const val visitNoChange = ""
        const val dataNoChange = ""
        const val mutesNoChange = "-"
        val samsung = "samsung"
        // True on Samsung devices running Android 8.0 or later
        private val samsungLEHack = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                (Build.BRAND.toString().toLowerCase().contains(samsung) ||
                        Build.MANUFACTURER.toString().toLowerCase().contains(samsung))
        /**
         * Seconds after a disconnect during which a new connection counts as a reconnection.
         */
        const val delayDisconnectTime = 5.0
        const val delayQuietTime = 5.0
        /**
         * Seconds without a vehicle-speed reply before refreshStatus falls back to GPS speed.
         */
        const val delayHardSavvy = 4.0
        /**
         * Seconds a K alert is held back on BGK units before it may sound.
         */
        public final var delayAlertStart = 1.0

        /**
         * Shared position in the post-connect check sequence; CheckInitialize resets it and the
         * didReceive* callbacks set the Done states.
         */
        var serialCheckStatesDone = CheckStates.ResetDisplay

        public var modeState = ModeType.ModeN
        const val delayHitTime = 2.0
        const val delayMute = 2.0
        const val recorderTimerDelay = 1.0
        const val soundLengthBrap = 4.0
        const val soundLengthStartup = 6.0
        const val recordingFile = "V1Driver.recording"
        const val recordingDemoFile = "V1DriverDemo.recording"
        const val resetHitTime = 1.75
        /**
         * 14 days in milliseconds: 14 x 24 x 3600 x 1000.
         */
        const val trialLengthDaysInMilliSecs = 1209600000L //14 days

        const val notificationDelay = 1.0

        const val preferenceFileName = "com.brarolia.V1Driver.prefs"
        val preferenceTipShownList = mutableListOf<String>()
        public final var previousSavvyOverride = 0f
        public final var lockEnabled = false
        public final var UIApplicationSharedIsIdleTimerDisabled: Boolean? = null

        /**
         * Both start as bt_OffLine; connectedStatus is the link state and disconnectedStatus the
         * reason shown when not online.
         */
        var connectedStatus = ConnectedType.bt_OffLine
        var disconnectedStatus = ConnectedType.bt_OffLine

        var recorderOn = RecorderMode.stop
        var recorder = RecorderLockable()

        var locationManagerHighAccuracy = false

        //invalid state
        public final val illegalColor = Color.rgb(163, 73, 164)
        /**
         * A placeholder colour until reloadColors runs.
         */
        var textColor = illegalColor
        var alertColor = illegalColor

        var backgroundColor = Color.rgb(163, 73, 164)
        var fallingColor = backgroundColor
        var textBackgroundColor = backgroundColor
        var tintColor = backgroundColor
        var tintColorDim = backgroundColor

        public final var connectStatusLabelTip = true
        public final var signalStrengthProgressTip = true
        public final var searchButtonTip = true
        public final var loadButtonTip = true
        public final var saveButtonTip = true
        public final var viewCountButtonTip = true
        public final var playButtonTip = true
        public final var recordButtonTip = true
        public final var recordsButtonTip = true
        public final var disconnectStatusLabelTip = true
        public final var dataStatusLabelTip = true
        public final var muteStatusLabelTip = true
        public final var hitStatusLabelTip = true
        public final var gpsStatusLabelTip = true
        public final var speedStatusLabelTip = true
        public final var savvyOverrideSliderTip = true
        public final var savvyOverrideButtonTip = true
        public final var muteButtonTip = true
        public final var bluetoothButtonTip = true
        public final var mapChartTip = true
        public final var mapViewTip = true
        public final var mapModeStartTip = true
        public final var mapDataPickerTip = true

        const val textTipSize = 18f

        /**
         * Start true so the first good reading after startup triggers a change notification;
         * GPSInitialize sets them to false for each new GPS session.
         */
        public var lastPoorVoltage = true
        public var lastPoorRSSI = true
        public var lastPoorAccuracy = true
        public var lastHFPStatus: Boolean? = null

        /**
         * All timestamps are seconds since the epoch as doubles, from timeNow.
         */
        public var lastAlertTime = timeNow()
        var lastAlertStartTime: Double? = null
        var lastAlertKMuteStartTime: Double? = null
        var lastAutoMuteTime: Double? = null
        var lastMute = timeNow()
        var lastHitTime = timeNow()
        var lastLocationUpdate = timeNow()
        public final var lastLocationUpdateDelay = 5.0
        var lastSoundActive: Double? = null
        private var lastQuietTime = timeNow()
        private var lastTripTime = timeNow()
        private var lastConnectTime = timeNow()
        private var lastDisconnectTime = timeNow()
        private var lastHardSavvy = timeNow()
        var lastSavvySet: Double? = null
        private var timerTickAlert = 0
        private var timerTick = 0
        private var timerTickEvent = 0
        /**
         * Maximum tick counts for timerAction and the location listener; a counter must exceed its
         * maximum, so 2 means every third tick.
         */
        const val timerTickMax = 5
        const val timerTickAlertMax = 2
        const val timerTickDataMax = 2
        const val timerTickEventMax = 2
        const val timerTickMapMax = 5
        const val timerTickChecksMax = 5
        const val timerTickSunsetMax = 60
        private var timerTickData = 0
        private var timerTickMap = 0
        private var timerTickSunset = 0
        private var timerTickChecks = 0
        private var muteCount = 0

        private var startTime = 100.0
        private var startedTime = 0.0
        var scanRetryCount = 0

        var scanRetryShutdownOnLimit = false

        public final var worstLocationUpdate = 0.0
        const val delayTripTimeMin = 1.0
        const val delayTripTimeMax = 10.0
        /**
         * Seconds between visit tests, recomputed from speed on every fix.
         */
        private var delayTripTime = delayTripTimeMin
        const val delaySoundActive = 5.0

        lateinit var currentCoordinate: LatLng
        private var currentSpeed = 0.0
        private var currentSpeedGPSOnly = false
        private var currentDirection = 0.0
        /**
         * Infinite until the first fix, which counts as poor accuracy.
         */
        private var currentAccuracy = Double.POSITIVE_INFINITY
        private var currentCarPlayEnable = false

        const val timerDelay = 1.0
        public final var notifyStartupConnected = false
        public final var notifyVibrateConnected = false

        /**
         * Null means no session is set up and the next display packet initialises one; 0 means set
         * up or shutting down.
         */
        var destination: Byte? = null

        /**
         * Holds recent alert tables and gives the smoothed view that every decision here reads;
         * resetDisplay clears it under its own lock.
         */
        public var alertCache = AlertCache()

        var timer: Timer? = null

        var audioPlayer: MediaPlayer? = null
        var audioPlayerAlert: Alert? = null
        var audioPlayerStart = 0.0
        var audioPlayerState = PlayerStateType.off

        var currentUserBytes = UserSettings()

        var lastSnoozeAlerts: List<Alert> = mutableListOf()

        var muteBand: MutableList<Alert> = mutableListOf()
        /**
         * true after the app muted the detector, false when the detector is unmuted or muted by
         * itself, null after the app unmuted it until an unmuted display packet arrives.
         */
        var muteEnabled: Boolean? = false

        var lockBand: MutableList<Alert> = mutableListOf()

        public var v1Alerted = false
        public var v1AlertedPrevious = false

        public var v1Muted = false
        public var v1KMuted = false

        public var v1MutedPrevious = false

        /**
         * POIs announced in this session, so each is announced once.
         */
        var recentLocations: MutableList<Location> = mutableListOf()

        var top = ""
            set(uiValue) {
                field = uiValue
            }
        var bottom = ""
        var bluetoothManager = ""
            set(uiValue) {
                field = uiValue
            }

        var lastData = ""
        var lastVisit = ""
        var lastPOILatchTime: Double? = null
        var lastPOILatchString: String = ""
        var lastPOILatchSplitFlag = false
        var lastNavigationID: Int? = null
        val timerObserver = ObservableDouble()
        val themeObserver = ObservableTheme()
        val locationObserver = ObservableLocation()
        val databaseInvalidateObserver = ObservableLocation()
        val databaseImmediateObserver = ObservableLocation()
        val refreshObserver = ObservableRefresh()
        val recordsObserver = ObservableRecords()
        val recordsTimeWidthObserver = ObservableRecordsDouble()
        val alertsObserver = ObservableAlerts()
        public final var lastDisplayDark: Boolean? = null

        public final var muteStatusLabelUpdateCursor: Double? = null
        public var savvyHardwareOverrideSet = false
        public final var priorityAlert: Alert? = null

        var alertDialogMain: AlertDialog? = null
        var alertDialogMap: AlertDialog? = null
        var alertDialogSettings: AlertDialog? = null

        var connectStatusLabelText = ""
        var dataStatusLabelText = ""
        var dataStatusLabelTextColor = 0
        var disconnectStatusLabelColor = 0
        var disconnectStatusLabelText = ""
        var gpsStatusLabelText = ""
        var gpsStatusLabelTextColor = 0
        var hideRecorderControls: Boolean? = null
        var hitStatusLabelDrawDot = false
        var hitStatusLabelRising = 0.0
        var hitStatusLabelRisingColor = 0
        var hitStatusLabelText = ""
        var hitStatusLabelTextColor = 0
        var instance: V1DriverApp? = null
        var lastLocation: android.location.Location? = null
        var lastPreviousLocation: android.location.Location? = null
        var locationManagerInstance: LocationManager? = null
        var mUiHandler: Handler? = null
        var muteButtonClear: Boolean? = null
        var muteButtonClearAlert: Boolean? = null
        var muteButtonMuteActive: String? = null
        var muteButtonUpdate: List<Alert>? = null
        var muteButtonUpdateCoverage: List<Pair<Int, Double>>? = null
        var muteButtonUpdateMute: List<Alert>? = null
        var muteStatusLabelRisingColor = 0
        var muteStatusLabelTextColor = 0
        var playButtonText = "Play"
        var recordButtonText = "Record"
        private var recorderIndex = 0
        private var recorderPlayTime = 0.0
        var recorderProgressNext: Float? = null
        private var recorderTimeStamp = 0.0
        var recorderTimer: Timer? = null
        const val savvyMax = 16093
        var savvyOverideButtonText = ""
        var savvyOverideSliderColor = 0
        var savvyOverideSliderPercentFull = 0f
        var savvyOverideSliderPercentLabel = ""
        var savvyOverideSliderPosition = 0f
        var signalStrengthProgressSegmentProgress = 0f
        private var snooze = false
        var speedStatusLabelColor = 0
        var speedStatusLabelText = ""
        private var voiceSpeakAutomutedActive = false

        /**
         * Main-looper handler for every connection timeout, so timeout tasks run on the main
         * thread whichever thread posted them.
         */
        private val m_handler: Handler = Handler(Looper.getMainLooper())

        val savvyOverideSliderStr : String
            get() = String.format("%.0f", savvyOverideSliderPosition * Settings.sharedInstance.speedConversionToMetric)


        /**
         * Shows a dialog on the main activity when one exists, otherwise a toast plus a log line;
         * a dialog that fails with BadTokenException is only logged.
         */
        fun alertOK(title: String, message: String) {
            if (MainNavigationActivity.instance != null) {
                alertDialogMain = android.app.AlertDialog.Builder(MainNavigationActivity.instance).create()
                alertDialogMain!!.setTitle(title)
                alertDialogMain!!.setMessage(message)
                alertDialogMain!!.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", DialogInterface.OnClickListener { dialog, which -> })
                try {
                    alertDialogMain!!.show()
                } catch (e: WindowManager.BadTokenException) {
                    Settings.vprint(e.toString())
                }
            } else {
                Toast.makeText(instance, title + "\r\n" + message, Toast.LENGTH_LONG).show()
                Settings.vprint("AlertOK", title, message)
            }
        }

        /**
         * Uses a one-shot effect on API 26 and later and the older millisecond call below.
         */
        fun vibrateNow(context: Context, milliseconds: Long) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                val effect = VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE)
                vibrator.vibrate(effect)
            } else {
                //deprecated in API 26
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(milliseconds)
            }
        }

        /**
         * Marks a clean exit so the next onCreate does not report an unexpected shutdown, then
         * closes the activity. After delay seconds it either sets an alarm to relaunch the main
         * activity and exits, or kills the process.
         */
        fun restartDelayed(delay : Int, restart : Boolean) {

            Settings.sharedInstance.running = false
            val msg = when (restart)
            {
                true  -> "V1Driver Restarting"
                false -> "V1Driver Shutdown"
            }
            Toast.makeText(V1DriverApp.instance, msg, Toast.LENGTH_LONG).show()

            MainNavigationActivity.instance?.finish()

            mUiHandler?.postDelayed({
                        when (restart)
                        {
                            true -> {
                                val mPendingIntentId = 123456
                                val mPendingIntent = PendingIntent.getActivity(V1DriverApp.instance, mPendingIntentId, Intent(V1DriverApp.instance, MainNavigationActivity::class.java),  PendingIntent.FLAG_CANCEL_CURRENT)
                                val mgr = V1DriverApp.instance!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                mgr.set(AlarmManager.RTC, System.currentTimeMillis(), mPendingIntent);
                                System.exit(0)
                            }
                            false -> {
                                Process.killProcess(Process.myPid())
                            }
                        }
                    },  delay.toLong() * 1000L)
        }

        fun getTopWithChange(): String? {
            return top
        }

        /**
         * With themeSetting 2 the theme follows the sun at the last saved location. Sunset moves
         * later and sunrise earlier by sunsetDelay minutes; for example 06:30 to 19:45 with 15
         * minutes gives 06:15 to 20:00, so 21:00 is night. Other settings use the stored theme
         * name. Colours reload only when the theme changes.
         */
        fun checkSunset(create: Boolean) {

            var theme = "day"

            // current time is our reference point
            val today = Date()
            val tomorrow = Date()
            tomorrow.time = today.time + (1000 * 60 * 60 * 24)

            // 2 = automatic theme from sunrise/sunset
            if (Settings.sharedInstance.themeSetting == 2) {

                if (lastLocation != null) {

                    lastLocation?.let {
                        Settings.sharedInstance.lastLocation = LatLng(
                            it.latitude,
                            it.longitude
                        )
                    }

                }

                val sunRise = today.toSunPhase(
                    SunPhase.sunrise,
                    TwilightType.official, Settings.sharedInstance.lastLocation.latitude,
                    Settings.sharedInstance.lastLocation.longitude
                )
                val sunSet = today.toSunPhase(
                    SunPhase.sunset,
                    TwilightType.official, Settings.sharedInstance.lastLocation.latitude,
                    Settings.sharedInstance.lastLocation.longitude
                )

                val sunSetDelta: Int =
                    (1000 * 60 * Settings.sharedInstance.sunsetDelay)
                val sunRiseDelta: Int =
                    (1000 * 60 * (-Settings.sharedInstance.sunsetDelay))

                sunSet!!.time = sunSet.time + sunSetDelta
                sunRise!!.time = sunRise.time + sunRiseDelta

                val a: Boolean =
                    sunSet.compareTo(sunRise) < 0 //handle search for tomorrow case
                // A sunset earlier than sunrise gets 24 hours added, so the day window stays in
                // order.
                if (a) {
                    sunSet.time = sunSet.time + (1000 * 60 * 60 * 24) //add 24 hours
                }

                val b: Boolean = (today.compareTo(sunRise) > 0)
                val c: Boolean = (today.compareTo(sunSet) < 0)
                val d: Boolean = (tomorrow.compareTo(sunRise) > 0)
                val e: Boolean = (tomorrow.compareTo(sunSet) < 0)

                if ((b && c) || (d && e))
                    theme = "day"
                else
                    theme = "night"

                if (Settings.sharedInstance.debugMask and 2 != 0) {
                    val dateFormat =
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    vprint("Local sunRise:", dateFormat.format(sunRise))
                    vprint("Local sunSet:", dateFormat.format(sunSet))
                    vprint("Local today:", dateFormat.format(today))
                    vprint("Local tomorrow:", dateFormat.format(tomorrow))
                    vprint("Local timezone:", (GregorianCalendar().timeZone.rawOffset/(1000 * 60 * 60)).toString())
                    vprint(
                        "a,b,c,d,e:",
                        b.toString(),
                        c.toString(),
                        d.toString(),
                        e.toString(),
                        a.toString()
                    )

                    vprint("themeName:", theme)
                }
            } else {
                theme = Settings.sharedInstance.themeName
            }

            if (theme != Settings.sharedInstance.themeName) {
                //Changed so reload colors
                Settings.sharedInstance.themeName = theme
                instance!!.reloadColors(instance!!)
            }

            themeObserver.theme = Pair(theme, create)
        }

        /**
         * Sorts pins of one type by latitude and then longitude and removes each pin within 0.45 x
         * minMetersHit and minHertzHit of the last kept pin; for example a minMetersHit of 200
         * gives 90 m. Only neighbours in that sort order are compared.
         */
        fun CleanRedundantHits(hitType: Location.HitType) {
            try
            {
                val l = AppDatabase.appDatabase.locationDao().poi(hitType.ordinal)
                var yankList: List<Location> = ArrayList()
                if (l.isNotEmpty()) {
                    val sortedLocations:List<Location> = l.sortedWith(compareBy(Location::latitude,Location::longitude))
                    var lastKeeper: Location? = null
                    for (location in sortedLocations) {
                        if (lastKeeper != null) {
                            val nextLocation = android.location.Location("CleanRedundantHits")
                            nextLocation.latitude = location.latitude
                            nextLocation.longitude = location.longitude
                            if (lastKeeper.NearDistance(
                                    nextLocation,
                                    Settings.sharedInstance.minMetersHit * 0.45,
                                ) && lastKeeper.NearBand(
                                    location.frequency,
                                    Settings.sharedInstance.minHertzHit
                                )
                            ) {
                                yankList = yankList + location
                            } else {
                                lastKeeper = location
                            }
                        } else {
                            lastKeeper = location
                        }
                    }

                    if (yankList.isNotEmpty()) {
                        vprint("Found and Deleted " + yankList.size + " of " + hitType + " Pins")
                        AppDatabase.appDatabase.locationDao().deleteAll(yankList)
                        databaseImmediateObserver.location = android.location.Location("CleanRedundantHits")
                    }
                }
            } catch (e: Exception) {
                vprint("Error CleanRedundantHits $hitType $e")
            }
        }

        /**
         * Makes each pin's state agree with its counters: gpsMute below minNumberHit occurrences
         * becomes learning, learning at or above it becomes gpsMute, and gpsMuteDem with fewer
         * demotions becomes demoted. For example with 3, a learning pin seen 3 times becomes
         * gpsMute. The observer is notified only for a full-database run.
         */
        fun updateAllRecords(locationsArg: List<Location>?, minNumberHit: Int) : Boolean {

            lateinit var locations: List<Location>

            val start = timeNow()

            vprint("Database updateAllRecords Started")
            var promoted = false

            try {
                locations = locationsArg ?: AppDatabase.appDatabase.locationDao().getAll()
                var changedList: List<Location> = ArrayList()
                for (location in locations) {
                    when (Location.HitType.values()[location.state]) {
                        Location.HitType.gpsMute -> {
                            if (location.occurance < minNumberHit) {
                                location.state = Location.HitType.learning.ordinal
                                changedList = changedList + location
                            }
                        }
                        Location.HitType.learning -> {
                            if (location.occurance >= minNumberHit) {
                                location.state = Location.HitType.gpsMute.ordinal
                                changedList = changedList + location
                            }
                        }
                        Location.HitType.gpsMuteDem -> {
                            if (location.visitdemoted < minNumberHit) {
                                location.state = Location.HitType.demoted.ordinal
                                changedList = changedList + location
                            }
                        }
                        else -> {
                            //None
                        }
                    }
                }
                if (changedList.isNotEmpty()) {
                    AppDatabase.appDatabase.locationDao().updateAll(changedList)
                    if (locationsArg == null) {
                        databaseImmediateObserver.location = android.location.Location("updateAllRecords")
                    }
                    promoted = true
                }
                else
                {
                    promoted = false
                }
                vprint(
                    "Database updateAllRecords Completed on " + changedList.size + " items of " + locations.size + " in " +
                            String.format("%.2f", timeNow() - start) + " Seconds"
                )
            } catch (e: Exception) {
                vprint("Error on update" + e.toString())
            }
            return promoted
        }

        /**
         * Runs updateAllRecords on the loaded list, then handles visits. A visited pin counts a
         * visit and goes back to unvisited; a confirmed one just goes back. Reaching minNumberHit
         * visits, or a frequency above 45000, counts a demotion, ending in gpsMuteDem after
         * minNumberHit demotions. userLockPend pins become userLock once Persist allows.
         * lastPromote is set even after an error.
         */
        fun promoteAllRecords() {

            val start = timeNow()
            lateinit var locations: List<Location>

            try {
                vprint("Database Promotion Started")
                locations = AppDatabase.appDatabase.locationDao().getAll()

                vprint("Database Query " + locations.size + " in " + String.format(
                    "%.2f",
                    timeNow() - start
                ) + " Seconds")

                val updated = updateAllRecords(locations,Settings.sharedInstance.minNumberHit)

                var changedList: List<Location> = ArrayList()
                for (location in locations) {
                    var locationChanged = false
                    when (Location.HitType.values()[location.state]) {
                        Location.HitType.gpsMute -> {
                            when (Location.VisitType.values()[location.visitstate]) {
                                Location.VisitType.visitedUnConfirmed -> {
                                    location.visitcount++
                                    location.visitdate = timeNow()
                                    location.visitstate = Location.VisitType.unVisitedUnConfirmed.ordinal
                                    locationChanged = true
                                }
                                Location.VisitType.confirmed -> {
                                    location.visitstate = Location.VisitType.unVisitedUnConfirmed.ordinal
                                    locationChanged = true
                                }
                                Location.VisitType.unVisitedUnConfirmed -> {
                                }
                                else -> {}
                            }

                            // demote after too many unconfirmed visits or above 45000
                            if ((location.visitcount >= Settings.sharedInstance.minNumberHit) || (location.frequency > 45000)) {
                                location.visitdemoted++ //up one visit
                                location.visitcount = 0
                                if (location.visitdemoted >= Settings.sharedInstance.minNumberHit) {
                                    location.state = Location.HitType.gpsMuteDem.ordinal
                                    locationChanged = true
                                } else {
                                    // Inside the gpsMute branch the state is gpsMute, so this
                                    // gives demoted; in the new and learning branch below, a new
                                    // pin becomes dud.
                                    location.state = if (Location.HitType.values()[location.state] == Location.HitType.new) {
                                        Location.HitType.dud.ordinal
                                    } else {
                                        Location.HitType.demoted.ordinal
                                    }
                                    location.occurance = 0
                                    locationChanged = true
                                }
                            }
                        }
                        Location.HitType.new, Location.HitType.learning -> {
                            when (Location.VisitType.values()[location.visitstate]) {
                                Location.VisitType.visitedUnConfirmed -> {
                                    location.visitcount++
                                    location.visitdate = timeNow()
                                    location.visitstate = Location.VisitType.unVisitedUnConfirmed.ordinal
                                    locationChanged = true
                                }
                                Location.VisitType.confirmed -> {
                                    location.visitstate = Location.VisitType.unVisitedUnConfirmed.ordinal
                                    locationChanged = true
                                }
                                Location.VisitType.unVisitedUnConfirmed -> {
                                }
                                else -> {}
                            }
                            // demote after too many unconfirmed visits or above 45000
                            if ((location.visitcount >= Settings.sharedInstance.minNumberHit) || (location.frequency > 45000)) {

                                location.visitdemoted++ //up one visit
                                location.visitcount = 0
                                if (location.visitdemoted >= Settings.sharedInstance.minNumberHit) {
                                    location.state = Location.HitType.gpsMuteDem.ordinal
                                    locationChanged = true
                                } else {
                                    location.state = if (Location.HitType.values()[location.state] == Location.HitType.new) {
                                        Location.HitType.dud.ordinal
                                    } else {
                                        Location.HitType.demoted.ordinal
                                    }
                                    location.occurance = 0
                                    locationChanged = true
                                }
                            }
                        }
                        Location.HitType.userLockPend -> {
                            if (location.Persist(Settings.sharedInstance.minHoursHit))
                            {
                                location.state = Location.HitType.userLock.ordinal
                                locationChanged = true
                            }
                        }
                        Location.HitType.userLock -> {
                            if (location.visitstate != Location.VisitType.confirmed.ordinal) {
                                location.visitstate = Location.VisitType.confirmed.ordinal
                                locationChanged = true
                            }
                        }
                        else -> {
                            //None
                        }
                    }
                    if (locationChanged) changedList = changedList + location
                }
                if (changedList.isNotEmpty()) {
                    AppDatabase.appDatabase.locationDao().updateAll(changedList)
                }
                if (changedList.isNotEmpty() || updated) databaseImmediateObserver.location =
                    android.location.Location("updateAllRecords")

                vprint("Database Promotion Completed on " + changedList.size + " items of " + locations.size + " in " + String.format(
                    "%.2f",
                    (timeNow() - start)
                ) + " Seconds")
            } catch (e: Exception) {
                vprint("Error on Promote $e")
            }
            Settings.sharedInstance.lastPromote = timeNow()
        }

        /**
         * Milliseconds divided by 1000, so values carry millisecond resolution.
         */
        fun timeNow():Double  {

            return System.currentTimeMillis().toDouble() / 1000
        }

        /**
         * Reports car mode only when the media_connection_status extra equals "media_connected".
         */
        fun checkAndroidAutoStatus(intent: Intent) {
            val carConnectionStatusString =
                intent.getStringExtra("media_connection_status")
            if ("media_connected" == carConnectionStatusString) {
                vprint("Android Auto Connected")
                lastData = "Android Auto Detected"
                instance?.refreshStatus(false)
            }
        }

        /**
         * Returns the "type" entry when it is a String, otherwise "none", including for an empty
         * map.
         */
        fun parseTypeNotification(notification: Map<String, Any>): String {

            // our messages have type defined so we can process them based on this type
            if (notification.isEmpty())
                return "none"

            val type: Any? = notification["type"]

            if (type == null)
                return "none"

            return (type as? String) ?: "none"
        }


        /**
         * Matches the direction enum ordinals; any other value gives "Bad".
         */
        fun directionString(alertDirection : Int): String {
            return when (alertDirection) {
                (direction.front).ordinal ->
                {
                    "Ahead"
                }
                (direction.side).ordinal ->
                {
                    "Side"
                }
                (direction.rear).ordinal ->
                {
                    "Behind"
                }
                else ->
                {
                    "Bad"
                }
            }
        }

        /**
         * Joins each band's BandPub name with single spaces; an empty list gives "".
         */
        fun bandsToString( bands :List<Alert>) : String {
            //return a string of bands and laser
            var bandsString = ""
            for (x in 0 until bands.size ) {
                bandsString = bandsString + (Location.BandPub(bands[x].band.ordinal)) + " "
            }
            return bandsString.dropLast(1) // drop trailing space
        }

        /**
         * A reason prefix appears only when it differs from the previous entry, and the first
         * entry is prefixed unless its reason is unknown; for example user, user, auto gives
         * "User:<K> <Ka> Auto:<X>" with the bands' BandPub names.
         */
        fun muteBandsToString( bands :List<Alert>) : String {
            //return a string of bands with reason prepended
            var bandsString = ""

            var lastMuteReason = Location.HitType.unknown

            if(bands.isEmpty())
            {
                return ""
            }
            else

                for ( x in 0 until bands.size) {

                    var reason = ""

                    if(lastMuteReason != bands[x].muteReason )
                    {

                        when (bands[x].muteReason) {

                            Location.HitType.autoMute -> {
                                reason = "Auto:"
                            }
                            Location.HitType.autoSnooze -> {
                                reason = "Auto:"
                            }
                            Location.HitType.userMute -> {
                                reason = "User:"
                            }
                            Location.HitType.notifyMute -> {
                                reason = "Notify:"
                            }
                            else -> {
                                reason = "Error:"

                            }
                        }
                    }

                    bandsString += reason + Location.BandPub(bands[x].band.ordinal) + " "


                    lastMuteReason = bands[x].muteReason
                }
            return bandsString.dropLast(1) // drop trailing space
        }

    }
}
