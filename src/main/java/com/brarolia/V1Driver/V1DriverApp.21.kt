package com.brarolia.V1Driver

import android.app.ActionBar
import android.app.Application
import android.content.SharedPreferences
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID

// Shared display state and tip flags are kept in the companion object, together with
// helpers that turn alert directions and bands into display strings.
@RequiresApi(Build.VERSION_CODES.O)
class V1DriverApp : Application(), AudioManager.OnAudioFocusChangeListener {

    /**
     * Runnables posted here run on the main thread, where views may be touched.
     */
    val mpH = Handler(Looper.getMainLooper())

    var AudioAlertName = "" // current audio effect
    var myAppVersion = "1.0"

    var myUserID : UUID? = null
    var volzLinkedV1Uuid : UUID? = null

    var REPLAY_DATA = false
    var REPLAY_MODE = ReplayModeType.OFF
    var numLogsGroups = 4 // in App Data group known as loads, these are loads used for replay , records etc

    var oneShotMode = false // start up without showing mainView and jump straight to ready state
    var oneShotDoneFlag = false // flag once done with one shot this does not get released on disconnect ie only used once ever after app boot

    var tracingData = false
    var autoSaveLoggingData = false
    var optimizeForOpticon = false
    var optimizeForRadenso = false
    var logOpticonEvents = false

    var logCurrentFile : LogProcessorData? = null
    var dataStatusFreeSpace : Long = 0

    var logsLogProcessor: MutableList<LogProcessorData> = mutableListOf()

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

    /**
     * Starts zeroed. latestUpdate uses java.time, which needs API 26, hence the RequiresApi
     * annotation on the class.
     */
    var appDataStats : AppDataStats = AppDataStats(logsLoaded = 0, totalBands = 0, band0Count = 0, band1Count = 0, band2Count = 0, band3Count = 0, band4Count = 0, laserCount = 0, bandXCount = 0, avgSignal = 0.0, oldLogs = 0, latestUpdate = LocalDate.now())

    /**
     * -1 lies outside any list index, so it cannot match a real log file slot.
     */
    var lastScanUsedLogFileIndex = -1

    var RecordsDefaultEnable = false

    /**
     * Declared as a read-only List, so callers replace the whole list instead of editing it in
     * place.
     */
    var autoMutedBandsLastScan: List<Alert> = mutableListOf<Alert>()

    //used for v1x checks
    var commandString = ""
    var currentFwString = ""
    var currentLeFwString = ""
    var UserProfiles = mutableListOf<UserProfile>()

    var v1UartAccessible = false

    var currentMuteString = ""
    var lastMuteString = ""
    var currentMuteVolume = 0
    var DeviceInfoMuteVol = 0
    var ScanPeriodIndex = 5

    var ispREO = false

    var LoadApiLogsParams : LoadApiLogsState? = null

    var ff = 0

    /**
     * These fields are static, so one copy is shared by every user of the class for the life of
     * the process.
     */
    companion object {

        var backgroundColor: Int = 0
        var fallingColor: Int = 0

        var textBackgroundColor: Int = 0
        var tintColor: Int = 0
        var tintColorDim: Int = 0

        /**
         * Defaults to SerialDone, the state reached once the serial check finishes.
         */
        var serialCheckStatesDone: CheckStates = CheckStates.SerialDone

        var connectStatusLabelText = "Disconnected"
        var connectStatusLabelTip = true
        var gpsStatusLabelText = "GPS?"
        var dataStatusLabelText = "Data?"
        var gpsStatusLabelTextColor = 0
        var dataStatusLabelTextColor = 0

        var gpsStatusLabelTip = true
        var dataStatusLabelTip = true

        var hideRecorderControls : Boolean? = null
        var muteButtonUpdate:  List<Alert>? = null
        var muteButtonUpdateCoverage:  List<Pair<Int, Double>>? = null
        var muteButtonUpdateMute : List<Alert>? = null
        var muteButtonClear: Boolean? = null
        var muteButtonClearAlert: Boolean? = null
        var muteButtonMuteActive: String?  = null
        var muteStatusLabelUpdateCursor : Double? = null
        var UIApplicationSharedIsIdleTimerDisabled: Boolean? = null
        var hitStatusLabelRising  = 0.0
        var hitStatusLabelRisingColor = 0
        var muteStatusLabelRisingColor = 0
        var muteStatusLabelTextColor = 0

        var disconnectStatusLabelText  = "Data?"
        var disconnectStatusLabelColor  = 0
        var disconnectStatusLabelTip = true

        var playButtonText = "Play"
        var playButtonTip = true
        var recordButtonText = "Record"
        var recordButtonTip = false
        var bluetoothButtonTip = true
        var searchButtonTip = true
        var muteButtonTip = true
        var viewCountButtonTip = true

        var hitStatusLabelText = "Ready to Start"
        var hitStatusLabelTextColor = 0

        var hitStatusLabelDrawDot = true
        var savvyOverrideButtonTip = true
        var savvyOverideButtonText = "Enable Savvy"
        var savvyOverideSliderColor = 0
        var savvyOverideSliderPosition = 0.0f
        var savvyOverideSliderPercentLabel = "Percent"
        var savvyOverideSliderPercentFull = 100.0f
        var loadButtonTip = true
        var saveButtonTip = true
        var recordsButtonTip = true
        var hitStatusLabelTip = true
        var savvyOverrideSliderTip = true
        var signalStrengthProgressTip = true
        var signalStrengthProgressSegmentProgress = 0.0f
        var muteStatusLabelTip = true

        var mapViewTip = false
        var mapChartTip = false
        var mapDataPickerTip = false
        var mapModeStartTip = false

        var scanRetryCount = 0

        var scanRetryShutdownOnLimit = false

        var speedStatusLabelText = "MPH?"
        var speedStatusLabelColor = 0
        var speedStatusLabelTip = true

        fun directionString(alertDirection : Int): String {
            // The raw Int is matched against direction ordinals, so reordering the direction enum
            // changes these labels. Any value outside the three gives "Bad".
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

        fun bandsToString( bands :List<Alert>) : String {
            //return a string of bands and laser
            var bandsString = ""
            for (x in 0 until bands.size ) {
                bandsString = bandsString + (Location.BandPub(bands[x].band.ordinal)) + " "
            }
            // On an empty list, dropLast on "" still yields "", so no bands gives an empty string.
            return bandsString.dropLast(1) // drop trailing space
        }

        fun muteBandsToString( bands :List<Alert>) : String {
            //return a string of bands with reason prepended
            var bandsString = ""

            // Starting from unknown means a first band whose reason is unknown gets no prefix at
            // all, rather than "Error:".
            var lastMuteReason = Location.HitType.unknown

            // An empty list returns early with an empty string.
            if(bands.isEmpty())
            {
                return ""
            }
            else

                for ( x in 0 until bands.size) {

                    var reason = ""

                    // A prefix is written only when the mute reason differs from the previous
                    // band's, so a run with the same reason shares one label. For example,
                    // autoMute, autoMute, userMute gives "Auto:A B User:C". autoMute followed by
                    // autoSnooze prints "Auto:" twice because the reasons still differ.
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

    /**
     * Reading any lateinit property before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var disconnectStatusLabelTextColor : Color
    lateinit var actionBar : ActionBar

    /**
     * Order matters if states are compared or stepped by ordinal. As noted below, new states go
     * before AllDone so it stays last.
     */
    enum class CheckStates {
        ResetDisplay , //0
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
        AllDone
        //new states before allDone
    }

    /**
     * Carriage return plus line feed, so text written with it has Windows-style line endings.
     */
    val EOL = "\r\n"

    lateinit var numberFormatter: NumberFormat

}
