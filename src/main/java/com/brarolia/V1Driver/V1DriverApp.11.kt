package com.brarolia.V1Driver

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.speech.tts.TextToSpeech
import com.brarolia.V1Driver.ESPLibrary.ValentineClient
import com.brarolia.V1Driver.Settings.Companion.vprint
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.experimental.async

class V1DriverApp : Application(), AudioManager.OnAudioFocusChangeListener {
    enum class CheckStates {
        ResetDisplay,
        UserAsk,
        UserStart,
        UserDone,
        SerialAsk,
        SerialStart,
        SerialDone,
        V1VersionAsk,
        V1VersionStart,
        V1VersionDone,
        LEVersionAsk,
        LEVersionStart,
        LEVersionDone,
        AllDone,
    }

    private var mLocationThread: HandlerThread? = null
    private var mValentineClient: ValentineClient? = null
    private var speechEngine: TextToSpeech? = null
    private var speechInitialized = false
    private val locationManager: LocationListener
    var recentGPSLocationSegments : List<Pair<android.location.Location, android.location.Location>> = emptyList()
    private var audioInitialized = false

    val minV1Version = Settings.sharedInstance.minFirmware.toString()
    val minLEVersion = Settings.sharedInstance.minFirmwareLE.toString()

    fun GPSInitialize(why: String) {
        // Returns early while updates are active, so repeated calls cost nothing. The flag is set
        // at the end even after a SecurityException, so a denied request is not retried until
        // GPSShutdown clears it.
        if (locationManagerHighAccuracy) return
        vprint("GPS High Accuracy On ($why)")
        lastPoorAccuracy = false
        lastPoorVoltage = false
        lastPoorRSSI = false
        lastPreviousLocation = null
        recentGPSLocationSegments = emptyList()
        // An existing manager has this listener removed before updates are requested again.
        // Otherwise the system service is fetched.
        if (locationManagerInstance != null) locationManagerInstance?.removeUpdates(
            locationManager
        ) else locationManagerInstance =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            currentCarPlayEnable =
                isCarUiMode(this) || (Settings.sharedInstance.debugMask and 0x4000) != 0
            if (Settings.sharedInstance.debugGPSOnlyOn) {
                vprint("Using GPS Location with Car Mode:$currentCarPlayEnable")
                // Updates arrive on the location thread's looper; the call throws if
                // mLocationThread was never created.
                locationManagerInstance?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0L, 0f,
                    locationManager,
                    mLocationThread!!.looper
                )
            } else {
                vprint("Using Fused Location with Car Mode:$currentCarPlayEnable")
                locationManagerInstance?.requestLocationUpdates(
                    0L,
                    0f,
                    highAccuracy(),
                    locationManager,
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

    fun CheckInitialize(): Boolean {
        // A null destination marks a fresh connection. Setting it to 0 makes every later call
        // return false until something resets it to null.
        if (destination == null) {  //Fresh destination
            destination = 0
            vprint("Destination == nil")
            recordsObserver.setRecorder(arrayListOf<Any>() to false)
            previousSavvyOverride = Settings.sharedInstance.minSpeedAlert.toFloat()
            savvyOverideSliderPosition = Settings.sharedInstance.minSpeedAlert.toFloat()
            val timeNow = timeNow()
            worstLocationUpdate = 0.0
            lastConnectTime = timeNow
            lastLocationUpdate = timeNow
            // Puts the last alert one full snooze period in the past, so no snooze is active at
            // the start: with timeNow 1000 and snoozemuteTime 30 it becomes 970.
            lastAlertTime = timeNow - Settings.sharedInstance.snoozemuteTime.toLong()
            tripSunsetCheck()  //run sun check
            muteCount = 0
            //unlearn
            if (Settings.sharedInstance.unlearnGPSOn && timeNow >= Settings.sharedInstance.lastPromote + Settings.sharedInstance.minHoursHit * 3600.0) {
                async { clearUnlearnedCacheAuto() }
            }
            Settings.sharedInstance.renameLog()
            timerTick = 0
            timerTickAlert = 0
            voiceSpeakAutomutedActive = false
            // Cancels any earlier timer first, so two timers never both drive timerAction.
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

    fun didReceiveFirmwareVersion(firmware: String) {
        vprint("LE $firmware")
        if (Settings.sharedInstance.checkV1SettingsOn && Settings.sharedInstance.checkV1VersionLE) {
            // Drops the leading "L" and compares the rest as a number. A remainder that is not
            // numeric throws NumberFormatException.
            if (firmware.startsWith("L", false) && firmware.drop(1).toDouble() < minLEVersion.toDouble() && MainNavigationActivity.instance != null) MainNavigationActivity.instance!!.checkV1HardwareLE(
                firmware,
                minLEVersion
            )
        }
        // The state advances whether or not the version passed, and the tick count restarts for
        // the next step.
        serialCheckStatesDone = CheckStates.LEVersionDone
        timerTick = 0
    }

    fun resetMuteButton(snooze: Boolean, urgent: Boolean) {
        // A snooze keeps existing mutes. Otherwise user and auto mutes are dropped while other
        // entries stay.
        if (!snooze) {
            var loopSize = muteBand.size
            // Walks the list from the end so removeAt never shifts an index that has not been
            // visited yet.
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
        if (!snooze) muteButtonClearAlert = snooze
        clear(snooze)
    }

    fun clear(snooze: Boolean) {
        muteButtonClear = snooze
        if (!snooze) muteButtonMuteActive = null
    }

    fun GPSShutdown() {
        // With debugGPSAlwaysOn, location, alerts and audio all stay active.
        if (Settings.sharedInstance.debugGPSAlwaysOn) return
        UIApplicationSharedIsIdleTimerDisabled = false
        vprint("GPS High Accuracy Off")
        locationManagerInstance?.removeUpdates(locationManager)
        locationManagerInstance = null
        alertCache.Clear()
        lastSnoozeAlerts = arrayListOf()
        muteBand = arrayListOf()
        clearAlert(false)
        currentAccuracy = Double.POSITIVE_INFINITY
        // Clearing this flag lets the next GPSInitialize register again.
        locationManagerHighAccuracy = false
        if (speechInitialized && speechEngine != null) {
            speechEngine!!.shutdown()
            speechEngine = null
            speechInitialized = false
        }
        ensureAudioPlayerShutdown()
        refreshStatus(false)
    }

    private fun ensureAudioPlayerShutdown() {
        if (audioPlayer != null) {
            try {
                if ((Settings.sharedInstance.debugMask and 2) != 0)
                    vprint("Shutdown autoPlayerState:$audioPlayerState")
                // stop throws IllegalStateException in player states where stopping is invalid.
                // release still runs afterwards.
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

    fun didReceiveVehicleSpeed(vehicleSpeed: Int?) {
        // The thumbwheel override is sent at most once per session; the flag is set even when
        // nothing was sent and is cleared by CheckInitialize.
        if (!savvyHardwareOverrideSet) {
            if (mValentineClient != null)
                if (mValentineClient!!.isConnected) mValentineClient?.setOverrideThumbwheel(
                    0.toByte()
                )
            savvyHardwareOverrideSet = true
        }
        // Dividing by 3.6 turns km/h into m/s, so 72 becomes 20.0. A null speed throws here.
        currentSpeed = vehicleSpeed!! / 3.6
        lastHardSavvy = timeNow()
        if (mValentineClient != null)
            if (mValentineClient!!.isConnected) mValentineClient!!.getVehicleSpeed(
                this,
                "didReceiveVehicleSpeed"
            )
    }

    fun batteryVoltageReturned(voltage: Float?) {
        // A null voltage throws here.
        lastVoltageValue = voltage!!.toDouble()
    }

    fun foregrounded(): Boolean {
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        // getMyMemoryState fills in the importance of this process. Both foreground and visible
        // count as foregrounded.
        ActivityManager.getMyMemoryState(appProcessInfo)
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
    }

    fun setV1Display() {
        // autoDark 0 keeps the display on, 1 darkens it only while the app is in the foreground or
        // visible, and 2 keeps it dark. Any other value does nothing. lastDisplayDark skips repeat
        // commands; while it is null the first command is always sent.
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

    companion object {
        // Status
        var instance: V1DriverApp? = null
        private var mUiHandler: Handler? = null
        private var timer: Timer? = null
        private var timerTick = 0
        private var timerTickAlert = 0
        private var voiceSpeakAutomutedActive = false
        private var locationManagerHighAccuracy = false
        private var locationManagerInstance: LocationManager? = null
        var UIApplicationSharedIsIdleTimerDisabled: Boolean? = null
        private var currentSpeed = 0.0
        private var savvyHardwareOverrideSet = false
        private var previousSavvyOverride = 0.0f
        var savvyOverideSliderPosition = 0.0f
        private var lastConnectTime: Double = 0.0
        private var lastHardSavvy = 0.0
        private var lastAlertTime = 0.0
        private val recordsObserver = ObservableRecords()
        var currentAccuracy = 0.0
        var currentCarPlayEnable = false
        private var lastLocationUpdate = 0.0
        var destination : Byte? = null
        var muteCount = 0
        private var lastDisplayDark: Boolean? = null
        private var lastHFPStatus: Boolean? = null
        var lockEnabled = false
        private var worstLocationUpdate = 0.0

        private var audioPlayer: MediaPlayer? = null
        private var audioPlayerState = enumValueOf<PlayerStateType>(init_audioPlayerState)
        var lastPreviousLocation: android.location.Location? = null
        var lastPoorAccuracy = false
        var lastPoorRSSI = false
        var lastPoorVoltage = false
        var lastVoltageValue = 0.0

        var recentLocations = listOf<Location>()
        private var alertCache = AlertCache()
        var lastSnoozeAlerts = listOf<Alert>()
        private var muteBand: MutableList<Alert> = arrayListOf()
        private var muteButtonClear: Boolean? = null
        private var muteButtonClearAlert: Boolean? = null
        private var muteButtonMuteActive: String? = null
        private var lockBand = listOf<Alert>()

        private var serialCheckStatesDone = enumValueOf<CheckStates>(init_serialCheckStateDone)
    }
}
