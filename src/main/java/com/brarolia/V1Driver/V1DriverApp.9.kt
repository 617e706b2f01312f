package com.brarolia.V1Driver

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.view.View
import com.brarolia.V1Driver.Location.HitType.notifyMute
import com.brarolia.V1Driver.Location.HitType.userSnooze
import com.brarolia.V1Driver.RecorderEvent.EventType.stringEvent
import com.brarolia.V1Driver.RecorderEvent.StringSerialiable
import com.brarolia.V1Driver.Settings.Companion.vprint
import com.brarolia.V1Driver.V1DriverApp.ConnectedType.*
import com.brarolia.V1Driver.V1DriverApp.RecorderMode.*
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Timer
import java.util.TimerTask

class V1DriverApp() : AudioManager.OnAudioFocusChangeListener, Application() {

    private var usingPendingIntents = false
    private val m_dataAlertTimeoutTask: Runnable

    enum class RecorderMode {
        stop, play, record, pause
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


    /**
     * Snoozes the current alerts before turning smart mute on.
     */
    fun muteButtonDoubleClick() {
        activateSnooze(userSnooze)
        smartMuteOn()
        refreshStatus(false)
    }

    fun activateSnooze(reason: Location.HitType) {
        var toMute: List<Alert> = alertCache.GetSmoothedAlert()
        // With no current alerts, the alerts from the last snooze are muted again; if both are
        // empty, snoozed() is not called.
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

    val isUserOff: Boolean
        get() {
            // bt_trig counts as both user-off and connecting, but not for isConnectingBattery.
            return connectedStatus == userOff || connectedStatus == bt_trig || connectedStatus == userExp || connectedStatus == bt_OffLine
        }

    val isConnected: Boolean
        get() {
            return connectedStatus == v1_Online
        }
    val isConnecting: Boolean
        get() {
            return connectedStatus == v1_Online || connectedStatus == bt_Trying || connectedStatus == bt_trig
        }
    val isConnectingBattery: Boolean
        get() {
           return connectedStatus == v1_Online || connectedStatus == bt_Trying
        }

    fun promptBluetoothShutdown(message: String?) {
        // For v1_Online and bt_trig this shuts the connection down; for bt_Trying it aborts the
        // scan.
        if (isConnecting){
            blueToothButtonClicked(false)
            alertOK("Bluetooth Off", "Bluetooth connection shutdown during " + message + ".\r\n\r\nRestart bluetooth after completion")
        }
    }

    fun startPlayer() {
        if (recorder.count() > 0) {
            recorderOn = play
            // Duration is last minus first event time, which needs the non-empty check above.
            recordsTimeWidthObserver.recorder = Pair(recorder.safeClone(), recorder.last()._time - recorder.first()._time)
            recorderIndex = 0
            recorderPlayTime = timeNow()

            recorderTimer = java.util.Timer()
            // The first tick comes after 1 second, then every second, and recorderTimerAction runs
            // on the Timer's own thread, not the main thread.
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
            // Playback starts with no recent locations.
            recentLocations =
                mutableListOf()
        }
    }

    fun clearRecorder() {
        recorder.reset(mutableListOf())
    }

    fun startRecorder(userInitiated: Boolean) {
        if (recorderOn == record) return
        // Only user-initiated starts are refused while V1 is offline; automatic starts and
        // debugGPSAlwaysOn bypass this.
        if (connectedStatus != v1_Online && !Settings.sharedInstance.debugGPSAlwaysOn && userInitiated) {
            alertOK("Nothing to record", "Nothing to record unless V1 is connected")
            return
        }
        // Cancels playback ticks so they do not keep running during recording.
        recorderTimer?.let {
            it.cancel()
            recorderTimer = null
        }
        recorderOn = record
        recordButtonText = "Stop"
        playButtonText = "Play"
        updateRecorderColors()
    }

    fun stopRecorder(userInitiated: Boolean) {
        // Only the alert depends on the current mode; the full stop sequence always runs.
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
        // Drops any pending data alert timeout so it cannot fire after stopping.
        m_handler.removeCallbacks(m_dataAlertTimeoutTask)
        updateRecorderColors()
    }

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
     * Returns true only when playback was started; pause does nothing and returns false.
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
        // Pause mode does nothing here.
        when (recorderOn) {
            stop, play -> {
                startRecorder(true)
            }
            record -> {
                stopRecorder(false)
            }
        }
    }

    fun saveButtonClicked(
            @Suppress("UNUSED_PARAMETER")
            view: View
    ) {
        if (recorder.count() == 0) {
            alertOK("Nothing to save", "Nothing to save as there is nothing recorded")
            return
        }
        var outputStream: ObjectOutputStream? = null
        // Only the file name is used, so the recording lands in the app's private files directory
        // whatever path logPath returns; openFileOutput rejects names containing path separators.
        val saveLocationUrl: File = File(Settings.sharedInstance.logPath("V1Driver.recording"))
        try {
            val outPut = applicationContext.openFileOutput(saveLocationUrl.name, MODE_PRIVATE)
            outputStream = ObjectOutputStream(outPut)
            // Iterates safeClone() rather than the live recorder.
            for (v in recorder.safeClone()){
                outputStream.writeObject(v)
            }
            // End marker with _time 0.0; the loader relies on it to stop without running into end
            // of stream.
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

    private fun copyAssetToTemp(file: File): File? {
        val context = applicationContext
        // The asset is copied into private files under the same name so loadRecorder can open it
        // with openFileInput; only the name of the returned File is used.
        val assetOpener = assets.open(file.name)
        val outPut = context.openFileOutput(file.name, MODE_PRIVATE)
        outPut.write(assetOpener.readBytes())
        outPut.close()
        return File(file.name)
    }

    fun loadRecorderDemo(): Int {
        val demoFileLocation = copyAssetToTemp(File("V1DriverDemo.recording"))
        // copyAssetToTemp never returns null; a missing asset throws from assets.open instead.
        return loadRecorder(demoFileLocation!!)
    }

    fun loadRecorder(filePathURL: File): Int {
        var inputStream: ObjectInputStream? = null
        var count = 0
        val lreader = mutableListOf<RecorderEvent>()
        try {
            val loadFileReader = ObjectInputStream(applicationContext.openFileInput(filePathURL.name))
            inputStream = loadFileReader
            while (true) {
                val cell = loadFileReader.readObject() as RecorderEvent
                // Loading stops at the first event whose _time is 0.0, so a recorded event at time
                // 0.0 ends the load there and nothing after it is read.
                if (cell._time == 0.0)break
                lreader.add(cell)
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
        // An empty or failed load keeps the current recording and recorder mode untouched and
        // returns 0.
        if (lreader.size > 0) {
            // Playback or recording is stopped before the list is replaced, so the playback timer
            // never walks the new list with an old index.
            stopRecorder(false)
            count = lreader.size
            recorder.reset(lreader)
            val recs = recorder.safeClone()
            recordsObserver.recorder = Pair(recs, true)
            recordsTimeWidthObserver.recorder = Pair(recs, recorder.last()._time - recorder.first()._time)
        }
        return count
    }

    fun loadRecorder(userInitiated: Boolean) {
        var result = 0
        val loadLocationUrl: File = File(Settings.sharedInstance.logPath("V1Driver.recording"))
        // User loads read the saved recording; otherwise the bundled demo is loaded.
        if (userInitiated) result = loadRecorder(loadLocationUrl)
        else result = loadRecorderDemo()
        if (result > 0) {
            if (userInitiated) {
                // Success is announced only for user loads, but failure is announced for both.
                alertOK("Load Success", recorder.count().toString() + " Events Loaded")
            }
        } else {
            alertOK("Load Failed", "0 Events Loaded")
        }
    }


    fun muteAction() {
        val nowTimeDouble = timeNow()
        commonMute(notifyMute, nowTimeDouble)
    }

    fun savvyOverrideSliderStopTrackingTouch() {
        // set to rounded number
        if (Settings.sharedInstance.roundSpeedAlert > 1) {
            val weight = Settings.sharedInstance.roundSpeedAlert
            // Rounds to the nearest multiple of weight, e.g. weight 10 and position 47 gives
            // (47+5)/10 = 5.2, truncated to 5, so 50; position 44 gives 40.
            val incr = ((savvyOverideSliderPosition + weight / 2) / weight).toInt()
            savvyOverideSliderPosition = (incr * weight).toFloat()
        }
    }

    fun savvyOverrideSliderClicked() {
        lastSavvySet = null
    }

    fun disconnectStatusLabelClicked() {
        // Only a bt_trig state with an active trigger starts a connection; worstLocationUpdate is
        // reset on every click.
        if (connectedStatus == bt_trig && Settings.sharedInstance.activeTrigger()) {
            V1DForegroundService.wasBound = false
            V1DForegroundService.updateForegroundNotification(applicationContext, NotificationType.bt, "V1 Startup", Color.RED)
            autoConnectTrigger("User Trigger")
        }
        worstLocationUpdate = 0.0
    }


    fun onForegroundAutoConnect() {
        // Skipped when pending intents drive the connection.
        if (connectedStatus == bt_trig && Settings.sharedInstance.backgroundBluetoothForegroundEnable && !usingPendingIntents) {
            autoConnectTrigger("Foreground Trigger")
        }
    }


    fun blueToothButtonClicked(shutdown: Boolean) {
        val s = "Manual Bluetooth Click " + connectedStatus.toString() + " " + disconnectedStatus
        vprint(s)
        when(connectedStatus) {
            bt_Trying,bt_Online,v1_Lost -> {
                // Pushing the count past the maximum makes the next retry check abort the scan
                // instead of retrying.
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
                    // Backdates the disconnect time by 5 in timeNow units.
                    lastDisconnectTime = timeNow() - 5
                    scanRetryCount = 0
                    scanRetryShutdownOnLimit = Settings.sharedInstance.backgroundBluetoothShutdownTriggerEnable
                    connect("User")
                }
            }
            // Both status fields are set to userOff before shutdown, so the next refresh sees the
            // user-off state.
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
        timerTickSunset = 60
    }

    fun reloadColors(context: Context) {
        // An unknown theme name leaves the theme and the text and background colors unchanged; the
        // accent colors below are always reloaded.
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

}

/**
 * Must be set before stopRecorder runs, since it removes callbacks from this handler.
 */
private lateinit var m_handler : Handler
private var lastDisconnectTime = 0.0
private var scanRetryCount = 0
private var scanRetryShutdownOnLimit = false
private lateinit var disconnectedStatus : V1DriverApp.ConnectedType
private var recorderTimer : java.util.Timer? = null
private var muteStatusLabelUpdateCursor: Double? = null
private var recorderOn = V1DriverApp.RecorderMode.stop
private var savvyOverideSliderPosition = 0F
private var recorderPlayTime = 0.0
private var recorderIndex = 0
private var hideRecorderControls: Boolean? = false
private var lastSavvySet : Double? = null
private lateinit var recordButtonText: String
private lateinit var playButtonText: String
private lateinit var  recentLocations: MutableList<Location>
/**
 * Starts at the largest value until the status label click resets it to 0.
 */
private var worstLocationUpdate = Double.MAX_VALUE
private var timerTickSunset = 60
private lateinit var lastData: String
private var destination : Byte? = 0
private var textColor: Int = Color.WHITE
private var alertColor: Int = Color.BLACK
private var backgroundColor: Int = Color.DKGRAY
private var fallingColor: Int = Color.RED
private var textBackgroundColor: Int = Color.DKGRAY
private var tintColor: Int = Color.WHITE
private var tintColorDim: Int = Color.GRAY
private lateinit var refreshObserver: V1DriverApp.ObservableRefresh
private lateinit var timerObserver: V1DriverApp.ObservableDouble
private lateinit var recordsObserver: V1DriverApp .ObservableRecords
private lateinit var recordsTimeWidthObserver: V1DriverApp.ObservableRecordsDouble
private lateinit var connectedStatus: V1DriverApp.ConnectedType
private lateinit var recorder: RecorderLockable
private lateinit var alertCache: AlertCache
private var UIApplicationSharedIsIdleTimerDisabled: Boolean? = null
private var lastSnoozeAlerts = mutableListOf<Alert>() // up till snoozed
