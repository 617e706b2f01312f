package com.brarolia.V1Driver

import android.app.Application
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.media.AudioManager
import android.os.Build
import com.brarolia.V1Driver.ESPLibrary.constants.Devices
import com.brarolia.V1Driver.Settings.Companion.sharedInstance
import com.brarolia.V1Driver.Settings.Companion.vprint
import kotlin.properties.Delegates

class V1DriverApp : Application(), AudioManager.OnAudioFocusChangeListener {

/**
 * Startup query sequence. Each query moves Ask to Start, and advancing past Start needs its Done
 * state to be set.
 */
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
    AllDone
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

fun gpsAndTimerShutdown(who: String) {
    vprint(lastData, "$connectedStatus $disconnectedStatus",who)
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
            V1DForegroundService.setBluetoothConnectionState(V1DForegroundService.ConnectStates.Shutdown)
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
            V1DForegroundService.setBluetoothConnectionState(V1DForegroundService.ConnectStates.Shutdown)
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
            V1DForegroundService.setBluetoothConnectionState(V1DForegroundService.ConnectStates.Shutdown)
        }
        // This branch returns early, so the client callbacks below are kept and
        // mValentineClientShutdown is not set.
        ConnectedType.bt_trig -> {
            // No Connection - A2DP or BackOff state, turn off GPS
            lastData = "GPS Off trig"
            GPSShutdown()
            V1DForegroundService.startForegroundNotification(false,
                    applicationContext,
                NotificationType.trig,
                lastData,
                "V1 Sleep Scan",Color.GREEN)
            V1DForegroundService.setBluetoothConnectionState(V1DForegroundService.ConnectStates.Shutdown)
            if (usingTriggerService) {
                V1DTriggerService.startActionService(applicationContext)
                vprint("V1DTriggerService.startActionService")
            }
            // restart when the retry limit caused the shutdown
            if (scanRetryShutdownOnLimit)
                // Scheduled only when the retry limit caused this shutdown; other trigger waits
                // are not restarted here.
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
    // Every branch except bt_trig ends here: client callbacks are dropped and the connection
    // references cleared. In the default branch this runs after autoConnect has been called.
    if (mValentineClient != null)
        mValentineClient!!.clearAllCallbacks()
    mValentineClientShutdown = true
    mConnectionType = null
    mDevice = null
    System.gc()
}

companion object {
var timerTickAlert: Int = 0

var timerTick: Int = 0
var timerTickEvent: Int = 0
var timerTickData: Int = 0
var timerTickSunset: Int = 0
private var timerTickChecks: Int = 0
var timerTickMap: Int = 0
}

fun handleV1Lost(reason: String) {
    lastData = reason
    m_handler.removeCallbacks(m_dataDisplayTimeoutTask)
    m_handler.removeCallbacks(m_dataAlertTimeoutTask)
    // While a connect is in progress, only these five timeout, battery and bad-V1 states go on to
    // the rework below. Any other state just refreshes and returns.
    if (isConnecting() && (disconnectedStatus != ConnectedType.bt_time && disconnectedStatus != ConnectedType.bt_batt && disconnectedStatus != ConnectedType.v1_time && disconnectedStatus != ConnectedType.v1_bad && disconnectedStatus != ConnectedType.v1_wait)){
        vprint("$reason - Already Connecting, No Action", "$connectedStatus $disconnectedStatus $scanRetryCount")
        refreshStatus(false)
        return
    }
    if (disconnectedStatus == ConnectedType.bt_batt) {
        //"Wait for Low Batt"
        connectedStatus = ConnectedType.bt_trig
        vprint("$reason - Low Battery", "$connectedStatus $disconnectedStatus $scanRetryCount")
    } else {
        // scanRetryCount only grows in the last branch, so with a max of N the loss after the
        // count reaches N+1 gives up. It then either waits for a trigger or goes offline,
        // depending on activeTrigger().
        if (scanRetryCount > sharedInstance.bluetoothScanRetryMax && sharedInstance.activeTrigger()) {
            // No Connection, wait for trigger
            connectedStatus = ConnectedType.bt_trig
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
    // Counters restart from zero so the next connection begins its display and alert timing fresh.
    destination = 0
    timerTick = 0
    timerTickAlert = 0

    refreshStatus(false)
    shutdownV1Data("handleV1Lost "+lastData)
}

var recentGPSLocationSegments: List<Pair<Location, Location>> = listOf()
/**
 * Each segment is weighted by how far its fix lies past a point 5 s back. A fix taken now weighs
 * 5e9 ns, and one 4.5 s old weighs 0.5e9 ns. Fixes 0 s and 2 s old with speeds 10 and 20 m/s give
 * (10*5 + 20*3) / 8 = 13.75 m/s.
 */
fun applyWeightedMovingAverageSpeed(location: Location, previous: Location): Double {
    recentGPSLocationSegments += Pair(location, previous)
    val cutoff = location.elapsedRealtimeNanos - 4_500_000_000
    val divide = location.elapsedRealtimeNanos - 5_000_000_000
    // Segments whose newer fix is 4.5 s or older are dropped. The pair just added always survives,
    // so totalTimeNS is at least 5e9 and the division never sees zero.
    recentGPSLocationSegments = recentGPSLocationSegments.filter { it.first.elapsedRealtimeNanos > cutoff }
    val totalTimeNS = recentGPSLocationSegments.map { it.first.elapsedRealtimeNanos - divide }.sum()
    val result = (recentGPSLocationSegments.map { speedFromGPS(it.first, it.second) * (it.first.elapsedRealtimeNanos - divide)}).sum() / totalTimeNS
    return result
}
fun speedFromGPS(location: Location, previous: Location): Double {
    // Result is in metres per second. If both fixes share a timestamp, the divisor is zero and the
    // Double result is Infinity or NaN.
    return location.distanceTo(previous) / ((location.elapsedRealtimeNanos - previous.elapsedRealtimeNanos).toDouble() / 1_000_000_000)
}


fun timerAction() {
    // advance each tick counter
    timerTick += 1
    timerTickAlert += 1
    timerTickData += 1
    timerTickEvent += 1
    timerTickMap += 1

    timerTickSunset += 1
    timerTickChecks += 1

    // The display refresh and the check steps run on every third tick, since the counter resets
    // once it passes 2.
    if (timerTickEvent > 2) {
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
                if ((serialCheckStatesDone != CheckStates.AllDone) && timerTickChecks > 5) {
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
                        // With V1 settings checks off, the serial and version queries are skipped
                        // entirely.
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
    if (timerTickData > 2) {
        lastData = ""
        lastVisit = ""
        timerTickData = 0
    }
    // update for new GPS based day/night
    if (timerTickSunset > 60) {
        checkSunset(true)
        timerTickSunset = 0
    }
}

fun activateWatch() {
}

fun blueToothDisconnect() {
}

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

class ObservableLocation {
    var location: Location by Delegates.observable(Location("locationObserverInit")) { _, oldValue, newValue ->
        if (newValue != oldValue) {
            locationObservers.forEach { observer ->
                observer(newValue)
            }
        }
    }
    val locationObservers = mutableListOf<(Location) -> Unit>()
}

val locationManagerExample : LocationListener
val locationManager : LocationListener
}
