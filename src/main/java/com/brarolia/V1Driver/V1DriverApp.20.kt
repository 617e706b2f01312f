package com.brarolia.V1Driver

import android.app.Application
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import com.brarolia.V1Driver.ESPLibrary.data.UserSettings
import java.util.Timer

// Shared static state of the application, the enums it uses and the accessors that expose that state.
class V1DriverApp: Application(), AudioManager.OnAudioFocusChangeListener {

    /**
     * All fields here are process-wide statics of the class, shared by every caller and kept for
     * as long as the process lives.
     */
    companion object {
        /**
         * Reading any lateinit field before its first assignment throws
         * UninitializedPropertyAccessException, so each must be set before any code reads it.
         */
        lateinit var recorder : RecorderLockable

        /**
         * This is fixed, unlike the color fields below, which start at 0 (Color.TRANSPARENT,
         * 0x00000000) until assigned.
         */
        val illegalColor = Color.WHITE
        var textColor = 0
        var alertColor = 0
        var backgroundColor = 0
        /**
         * Null here means no value has been recorded yet, which stays distinct from zero.
         */
        var recorderProgressNext: Float? = null
        lateinit var recorderOn: RecorderMode
        var recorderIndex = 0
        /**
         * A java.util.Timer keeps its own thread alive until cancel() is called, so setting this
         * to null alone does not stop it.
         */
        var recorderTimer: Timer? = null
        var recorderPlayTime = 0.0
        var recorderTimeStamp = 0.0
        var muteCount = 0

        var previousSavvyOverride = 0.0f
        var savvyHardwareOverrideSet = false
        var voiceSpeakAutomutedActive = false
        var lastAutoMuteTime: Double? = null
        var lastAlertStartTime: Double? = null
        var lastAlertKMuteStartTime: Double? = null

        /**
         * These start at 0.0 rather than null, so the first comparison treats zero as the last
         * time.
         */
        var lastQuietTime: Double = 0.0
        var lastTripTime: Double = 0.0
        var lastPoorAccuracy = false
        var lastPOILatchSplitFlag = false

        var priorityAlert: Alert? = null
        lateinit var lastData: String
        lateinit var lastPOILatchString: String
        lateinit var lastSnoozeAlerts: List<Alert>
        lateinit var lastVisit: String
        //------------------------------------------------------------------//
        lateinit var connectedStatus: ConnectedType
        lateinit var disconnectedStatus: ConnectedType
        lateinit var alertCache: AlertCache
        lateinit var currentUserBytes: UserSettings
        lateinit var lockBand: List<Alert>
        lateinit var muteBand: List<Alert>
        lateinit var audioPlayerState: PlayerStateType

        var timer: Timer? = null
        var worstLocationUpdate = 0.0
        var lastMute = 0.0
        var lastConnectTime: Double = 0.0
        var lastDisconnectTime: Double = 0.0
        var lastHFPStatus: Boolean? = null
        var lastSoundActive: Double? = null
        var lockEnabled = false
        var startTime: Double = 0.0
        var timerTick: Int = 0
        var timerTickAlert: Int = 0
        var timerTickData: Int = 0
        var timerTickChecks: Int = 0
        var timerTickEvent: Int = 0
        var timerTickMap: Int = 0
        var timerTickSunset: Int = 0
        var lastHitTime = 0.0

        var lastPreviousLocation : android.location.Location? = null
        var lastLocation: android.location.Location? = null
        var muteEnabled: Boolean? = null
        var lastDisplayDark: Boolean? = null

        var lastHardSavvy = 0.0
        var lastPoorRSSI: Boolean = false
        var lastPoorVoltage: Boolean = false
        var lastRSSIValue: Double = 0.0
        var lastVoltageValue: Double = 0.0
        var lastSavvySet: Double? = null
        var lastAlertTime = 0.0

        var audioPlayer: MediaPlayer? = null
        var destination: Byte? = null
        var audioPlayerAlert: Alert? = null
        var audioPlayerStart: Double = 0.0
        var delayAlertStart: Double = 0.0
        var delayTripTime: Double = 0.0
        var currentAccuracy = 0.0

        //------------------------------------------------------------------//
        var recentLocations : List<Location> = listOf()
        var lastLocationUpdate = 0.0
        var lastLocationUpdateDelay = 0.0
        var lastPOILatchTime: Double? = null


        //------------------------------------------------------------------//
        var notifyStartupConnected = false
        var notifyVibrateConnected = false
        //------------------------------------------------------------------//
    }

    /**
     * name() and valueOf() use these constant names exactly, so renaming one changes any stored or
     * compared string.
     */
    enum class RecorderMode {
        stop, play, record, pause
    }
    enum class ConnectedType {
        /**
         * Ordinals follow declaration order, so inserting a constant shifts the ordinals of those
         * after it.
         */
        bt_Online, v1_Online, bt_Trying, bt_OffLine, userOff, userOn, notFound, powerOff, v1_Lost, excluded, v1_Trying, bt_Init, bt_Pre, bt_Found, bt_trig, bt_retry, v1_time, bt_time, v1_bad, bt_fail, v1_wait, bt_batt, userExp
    }

    enum class PlayerStateType {
        brap, voice, voicePlaying, voicePlayingStarted, silence, stop, stopFull, stopFullVoice, startUpVoice, startUpVoicePlaying, startUpVoicePlayingStarted, poiVoice, poiVoicePlaying, poiVoicePlayingStarted, startUp, startUpPlaying, off
    }
}
