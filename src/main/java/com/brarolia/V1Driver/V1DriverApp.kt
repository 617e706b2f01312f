package com.brarolia.V1Driver

import android.app.AlertDialog
import android.app.Application
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.graphics.Color
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.google.android.gms.maps.model.LatLng
import com.brarolia.V1Driver.ESPLibrary.ValentineClient
import com.brarolia.V1Driver.ESPLibrary.bluetooth.ConnectionType
import com.brarolia.V1Driver.ESPLibrary.bluetooth.VRScanCallback
import com.brarolia.V1Driver.ESPLibrary.data.UserSettings
import java.util.Timer
import kotlin.Pair

/**
 * The application object is also registered as an audio-focus listener, so focus callbacks arrive
 * on this instance.
 */
class V1DriverApp : Application(), AudioManager.OnAudioFocusChangeListener {

    /**
     * Handler() binds to the Looper of the thread that builds this object. Android creates the
     * Application on the main thread, so posts here run there.
     */
    private var mHandler = Handler()
    lateinit var vrScanCallback: VRScanCallback
        private set
    lateinit var oldHandler: Thread.UncaughtExceptionHandler
        private set
    /**
     * Must be assigned before first read, or lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var speechListener: UtteranceProgressListener
        private set

    /**
     * Each check runs Ask, Start, Done in declaration order, between ResetDisplay at the start and
     * AllDone at the end. Changing this order changes each entry's ordinal.
     */
    enum class CheckStates {
        ResetDisplay,
        UserAsk, UserStart, UserDone,
        SerialAsk, SerialStart, SerialDone,
        V1VersionAsk, V1VersionStart, V1VersionDone,
        LEVersionAsk, LEVersionStart, LEVersionDone,
        AllDone
    }

    lateinit var minV1Version: String
        private set
    lateinit var minLEVersion: String
        private set

    /**
     * Some names differ only by letter case, such as ModeC and Modec. Enum names are
     * case-sensitive, so valueOf needs the exact spelling.
     */
    enum class ModeType { ModeC, Modec, ModeL, ModeA, Model, ModeU, Modeu, ModeN }
    lateinit var mFocusLock: Any
        private set

    enum class PlayerStateType {
        brap,
        voice, voicePlaying, voicePlayingStarted,
        silence, stop, stopFull, stopFullVoice,
        startUpVoice, startUpVoicePlaying, startUpVoicePlayingStarted,
        poiVoice, poiVoicePlaying, poiVoicePlayingStarted,
        startUp, startUpPlaying,
        off
    }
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
     */
    enum class RecorderMode{ stop, play, record, pause }

    lateinit var locationManagerExample: LocationListener
        private set

    /**
     * This is lateinit like mValentineClient, so reading either before assignment throws.
     */
    private lateinit var mConnectionType: ConnectionType
    private lateinit var mValentineClient: ValentineClient
    /**
     * Null until a device is chosen.
     */
    private var mDevice: BluetoothDevice? = null
    public var mValentineClientShutdown = false
    /**
     * This is null on hardware without Bluetooth, so every use has to handle null.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * A read-only list of location pairs; updating it means assigning a new list.
     */
    var recentGPSLocationSegments = listOf<Pair<android.location.Location, android.location.Location>>()

    lateinit var locationManager: LocationListener
        private set

    public var m_active = false
    private var m_alertDataOn = false

    public var mAudioManagerPreviousMode = AudioManager.MODE_NORMAL
    public var mAudioManagerPreviousVolume = 0
    public var mAudioManagerPreviousSpeakerOn = false

    private var displayDataActive = false

    private var jobId: Int = 0

    private var audioInitialized = false
    private var lastMode = 0
    private var lastSpeakerOn = false
    lateinit var mAudioManager: AudioManager
    var mJobServiceComponent: ComponentName? = null
    var mLocationThread: HandlerThread? = null
    private lateinit var mPendingIntentLE: PendingIntent
    private var mPlaybackDelayed = false
    private var mPlaybackNowAuthorized = false
    private var mResumeOnFocusGain = false
    private var mRun = false
    private var mSpeakerOnlyOn = false
    var speechEngine: TextToSpeech? = null
    private var speechInitialized = false
    private var usingPendingIntents = false
    private var usingTriggerService = false
    private lateinit var m_trialTimeoutTask: Runnable
    private lateinit var m_dataDisplayTimeoutTask: Runnable
    private lateinit var m_dataAlertTimeoutTask: Runnable
    private lateinit var m_bluetoothScanTimeoutTask: Runnable
    private lateinit var m_dataTimeoutShutdown: Runnable
    private lateinit var notSupportedRunnable: Runnable
    private lateinit var m_pairingReceiver: BroadcastReceiver
    private lateinit var m_aclReceiver: BroadcastReceiver
    private lateinit var m_AndroidAutoReceiver: BroadcastReceiver

    companion object {
        /**
         * Resolves to "V1DriverApp", the simple class name.
         */
        public final val TAG = V1DriverApp::class.java.simpleName

        const val RESTART_REQUEST_CODE = 405
        const val V1DRIVER_PERMISSIONS_REQUEST = 99

        /**
         * Only this class can change this flag. Outside code can only read it.
         */
        public final var eulaAok = true
            private set

        public final var lastRSSIValue = 0.0
            private set
        public final var lastVoltageValue = 0.0
            private set
        const val threatsNoChange = "Quiet"
        const val visitNoChange = ""
        const val dataNoChange = ""
        const val mutesNoChange = "-"
        /**
         * The brand and manufacturer are lowercased before this test, so this value must stay
         * lowercase or it will never match.
         */
        val samsung = "samsung"
        // True on Samsung devices running Android 8.0 or later
        private val samsungLEHack = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                (Build.BRAND.toString().toLowerCase().contains(samsung) ||
                        Build.MANUFACTURER.toString().toLowerCase().contains(samsung))
        const val delayDisconnectTime = 5.0
        const val delayQuietTime = 5.0
        const val delayHardSavvy = 4.0
        /**
         * Unlike the const delays around it, this is a var, so it can change at runtime.
         */
        public final var delayAlertStart = 1.0

        /**
         * Starts at ResetDisplay, the first state in CheckStates.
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
         * 14 days × 24 h × 60 min × 60 s × 1000 ms = 1,209,600,000 ms.
         */
        const val trialLengthDaysInMilliSecs = 1209600000L //14 days

        const val notificationDelay = 1.0

        const val preferenceFileName = "com.brarolia.V1Driver.prefs"
        val preferenceTipShownList = mutableListOf<String>()
        public final var previousSavvyOverride = 0f
        public final var lockEnabled = false
        /**
         * Nullable, so null means the value has never been decided.
         */
        public final var UIApplicationSharedIsIdleTimerDisabled: Boolean? = null

        /**
         * Both statuses start as bt_OffLine until a connection event changes them.
         */
        var connectedStatus = ConnectedType.bt_OffLine
        var disconnectedStatus = ConnectedType.bt_OffLine

        var recorderOn = RecorderMode.stop
        var recorder = RecorderLockable()

        var locationManagerHighAccuracy = false

        //invalid state
        public final val illegalColor = Color.rgb(163, 73, 164)
        /**
         * Starting from illegalColor lets a color that was never assigned be told apart from one
         * that was.
         */
        var textColor = illegalColor
        var alertColor = illegalColor

        /**
         * This is the same value as illegalColor, so the colors copied from it below also start in
         * the invalid state.
         */
        var backgroundColor = Color.rgb(163, 73, 164)
        /**
         * Int colors are copied by value when the companion initializes. Later changes to
         * backgroundColor do not reach these fields.
         */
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

        public var lastPoorVoltage = true
        public var lastPoorRSSI = true
        public var lastPoorAccuracy = true
        /**
         * Nullable so the first status can be told apart from an unchanged one.
         */
        public var lastHFPStatus: Boolean? = null

        /**
         * timeNow() runs once, when the companion initializes. These timestamps therefore start at
         * first class use, not at zero, and early elapsed-time checks measure from that moment.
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
        private var scanRetryCount = 0
        private var scanRetryShutdownOnLimit = false

        public final var worstLocationUpdate = 0.0
        const val delayTripTimeMin = 1.0
        const val delayTripTimeMax = 10.0
        /**
         * Starts at delayTripTimeMin, inside the 1.0 to 10.0 range set by the two constants above.
         */
        private var delayTripTime = delayTripTimeMin
        const val delaySoundActive = 5.0

        lateinit var currentCoordinate: LatLng
        private var currentSpeed = 0.0
        private var currentSpeedGPSOnly = false
        private var currentDirection = 0.0
        /**
         * Starts at positive infinity, so any finite accuracy reading compares as smaller.
         */
        private var currentAccuracy = Double.POSITIVE_INFINITY
        private var currentCarPlayEnable = false

        const val timerDelay = 1.0
        public final var notifyStartupConnected = false
        public final var notifyVibrateConnected = false

        var destination: Byte? = null

        public var alertCache = AlertCache()

        var timer: Timer? = null

        var audioPlayer: MediaPlayer? = null
        var audioPlayerAlert: Alert? = null
        var audioPlayerStart = 0.0
        var audioPlayerState = PlayerStateType.off

        var currentUserBytes = UserSettings()

        /**
         * Typed as read-only List even though it is built with mutableListOf. Callers replace the
         * whole list rather than adding to it.
         */
        var lastSnoozeAlerts: List<Alert> = mutableListOf()

        var muteBand: List<Alert> = mutableListOf()
        /**
         * Nullable, so null is a third state besides true and false. It starts as false, not null.
         */
        var muteEnabled: Boolean? = false

        var lockBand: List<Alert> = mutableListOf()

        public var v1Alerted = false
        public var v1AlertedPrevious = false

        public var v1Muted = false
        public var v1KMuted = false

        public var v1MutedPrevious = false

        var recentLocations: List<Location> = mutableListOf()

        lateinit var top: String
        lateinit var bottom: String
        lateinit var bluetoothManager: String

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
        private var dataStatusLabelTextColor = 0
        private var disconnectStatusLabelColor = 0
        var disconnectStatusLabelText = ""
        var gpsStatusLabelText = ""
        private var gpsStatusLabelTextColor = 0
        var hideRecorderControls: Boolean? = null
        private var hitStatusLabelDrawDot = false
        private var hitStatusLabelRising = 0.0
        private var hitStatusLabelRisingColor = 0
        var hitStatusLabelText = ""
        private var hitStatusLabelTextColor = 0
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
        private var muteStatusLabelRisingColor = 0
        private var muteStatusLabelTextColor = 0
        var playButtonText = "Play"
        var recordButtonText = "Record"
        private var recorderIndex = 0
        private var recorderPlayTime = 0.0
        /**
         * Stays null until a progress value is set.
         */
        var recorderProgressNext: Float? = null
        private var recorderTimeStamp = 0.0
        var recorderTimer: Timer? = null
        const val savvyMax = 16093
        var savvyOverideButtonText = ""
        private var savvyOverideSliderColor = 0
        private var savvyOverideSliderPercentFull = 0f
        var savvyOverideSliderPercentLabel = ""
        private var savvyOverideSliderPosition = 0f
        private var signalStrengthProgressSegmentProgress = 0f
        private var snooze = false
        private var speedStatusLabelColor = 0
        var speedStatusLabelText = ""
        private var voiceSpeakAutomutedActive = false

        /**
         * This handler is created when the companion first initializes, on whichever thread
         * touches it first. Handler() throws if that thread has no Looper, so first access must
         * come from a Looper thread.
         */
        private val m_handler = Handler()
    }
}
