package com.brarolia.V1Driver

import android.annotation.TargetApi
import android.app.Application
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import com.google.android.gms.maps.model.LatLng
import com.brarolia.V1Driver.ESPLibrary.ValentineClient
import com.brarolia.V1Driver.ESPLibrary.data.AlertData
import com.brarolia.V1Driver.ESPLibrary.data.UserSettings
import java.util.Date

class V1DriverApp : Application(), AudioManager.OnAudioFocusChangeListener {
    private var mValentineClient: ValentineClient? = null
    private var speechInitialized: Boolean = false
    private val m_dataAlertTimeoutTask: Runnable = Runnable { }
    val locationManager: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {}
    }

    enum class CheckStates {
        ResetDisplay, UserAsk, UserStart, UserDone, SerialAsk, SerialStart, SerialDone, V1VersionAsk, V1VersionStart, V1VersionDone,
        LEVersionAsk, LEVersionStart, LEVersionDone, AllDone
    }

    enum class PlayerStateType {
        brap, voice, voicePlaying, voicePlayingStarted, silence, stop, stopFull, stopFullVoice, startUpVoice, startUpVoicePlaying,
        startUpVoicePlayingStarted, poiVoice, poiVoicePlaying, poiVoicePlayingStarted, startUp, startUpPlaying, off
    }

    enum class ConnectedType {
        bt_Online, v1_Online, bt_Trying, bt_OffLine, userOff, userOn, notFound, powerOff, v1_Lost, excluded, v1_Trying, bt_Init, bt_Pre, bt_Found, bt_trig,
        bt_retry, v1_time, bt_time, v1_bad, bt_fail, v1_wait, bt_batt, userExp
    }

    companion object {
        var UIApplicationSharedIsIdleTimerDisabled: Boolean? = null
        lateinit var currentCoordinate: LatLng
        var dataStatusLabelText: String = ""
        var dataStatusLabelTextColor: Int = 0
        var destination: Byte? = null
        var instance: V1DriverApp? = null
            private set
        var lastData: String = ""
        var lastPOILatchSplitFlag: Boolean = false
        var lastPOILatchString: String = ""
        var lastPOILatchTime: Double? = null
        var lastVisit: String = ""
        var notifyStartupConnected: Boolean = false
        var notifyVibrateConnected: Boolean = false
        var recorderIndex: Int = 0
        var recorderPlayTime: Double = 0.0
        var recorderProgressNext: Float? = null
        var recorderTimeStamp: Double = 0.0
        var savvyHardwareOverrideSet: Boolean = false
        private var snooze: Boolean = false
        var timerTick: Int = 0
        var timerTickAlert: Int = 0
        val timerObserver: ObservableDouble = ObservableDouble()
        var currentAccuracy: Double = 0.0
        var connectedStatus: ConnectedType = ConnectedType.bt_OffLine
        var lastHitTime: Double = 0.0
        var audioPlayerState: PlayerStateType = PlayerStateType.off
        var alertCache: AlertCache = AlertCache()
        var currentUserBytes: UserSettings = UserSettings()
        var lastSnoozeAlerts: List<Alert> = ArrayList()
        var lastConnectTime: Double = 0.0
        var lastDisconnectTime: Double = 0.0
        var muteBand: List<Alert> = ArrayList()
        var recorder: RecorderLockable = RecorderLockable()
        private var textColor: Int = 0
        private var alertColor: Int = 0
        var serialCheckStatesDone: CheckStates = CheckStates.ResetDisplay
        /**
         * Posts to the main looper, so the alert timeout task runs on the UI thread.
         */
        private val m_handler = Handler(Looper.getMainLooper())
    }


    // -----------------------------------------------------------------------------------------------------------
    // --------------------------------------------------- Main Logic
    // -----------------------------------------------------------------------------------------------------------

    fun resetDisplay(always: Boolean, urgent: Boolean) {
        val now = timeNow()
        // Runs at most once every two seconds unless `always` is set. `lastHitTime` is updated
        // only inside this block, so calls that are skipped do not push the next run back.
        if (now >= lastHitTime + 2.0 || always) {
            val smoothed = alertCache.GetSmoothedAlert()
            // Keep the latest smoothed alerts for the snooze check. When nothing is smoothed, the
            // remembered list is cleared as soon as any one of its alerts is older than
            // `snoozemuteTime`.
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
            // Clearing happens under the cache's own lock so it cannot interleave with other code
            // that locks the same cache.
            synchronized(alertCache) {
                alertCache.Clear()
            }
            lastData = ""
            lastVisit = ""
            refreshStatus(false)
            // The snooze state is computed after the cache is cleared and the status refreshed, so
            // `resetMuteButton` sees the updated state.
            snooze = snoozed()
            resetMuteButton(snooze, urgent)
            lastHitTime = now
            // Battery voltage is requested only while connected. The reply arrives later through
            // the named callback.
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
        // With no usable fix (infinite or NaN accuracy), or with the debug display off, only the
        // colour is reset. The label text keeps its previous value.
        if (!Settings.sharedInstance.debugPOIDistanceOn || currentAccuracy.isInfinite() || currentAccuracy.isNaN()) {
            dataStatusLabelTextColor = textColor
            return
        }
        val curLatLng = Location("")
        curLatLng.latitude = currentCoordinate.latitude
        curLatLng.longitude = currentCoordinate.longitude
        var msg = TestPOI(curLatLng)
        var c = textColor
        // Latching applies only when a positive delay is configured. A latch lasts
        // `debugPOIDistanceDelay` seconds from `lastPOILatchTime` and is then cleared.
        if (Settings.sharedInstance.debugPOIDistanceDelay > 0) {
            if (lastPOILatchTime != null && now >= lastPOILatchTime!! + Settings.sharedInstance.debugPOIDistanceDelay) {
                lastPOILatchTime = null
                lastPOILatchSplitFlag = false
            }
            // While the split flag is set, the first pass stores the current message and time.
            // Later passes show that stored message in the alert colour instead of a fresh result.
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
        get() = timeNow() < lastDisconnectTime + 5.0

    fun autoConnect(whom: String) {
        if (Settings.sharedInstance.backgroundBluetoothRetryEnable) {
            connect(whom)
        } else {
            // With background retry disabled, the service is marked as shut down instead of
            // reconnecting.
            V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.Shutdown
        }
    }

    fun didReceiveSerialNumber(serial: String) {
        Settings.vprint(serial)
        // The setting is written only when the serial actually changes.
        if (Settings.sharedInstance.serial != serial) {
            Settings.sharedInstance.serial = serial
        }
        timerTick = 0

        // An urgent reset is requested here but is still subject to the two-second throttle.
        resetDisplay(false, true)
        serialCheckStatesDone = CheckStates.SerialDone
    }

    fun didReceiveUserBytes(_userSettings: UserSettings) {
        // Fields are copied into the existing `currentUserBytes` object rather than replacing it,
        // so code holding that reference sees the new values.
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
        // New user bytes clear any earlier override flag before the state moves on to `UserDone`.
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
        // A connect within five seconds of a disconnect counts as a reconnection. Both flags are
        // set so the startup vibration and sound are skipped.
        if (connected && isRecentlyDisconnected) {
            //back from a connection loss a few seconds ago
            Settings.vprint("Reconnected")
            reconnectionNotify()
            notifyVibrateConnected = true
            notifyStartupConnected = true
            return
        }
        // Vibrate only once per connection. `notifyDisconnected` clears the flag again.
        if (!notifyVibrateConnected) {
            //v1 became active
            if (Settings.sharedInstance.vibrateConnectedOn) {
                Companion.vibrateNow(this, 300L)
            }
            if (Settings.sharedInstance.notifyOnConnectOn) {
            }
            notifyVibrateConnected = true
        }
        if (!notifyStartupConnected && connectedStatus == ConnectedType.v1_Online) {
            if (Settings.sharedInstance.startUpSoundConnectedOn) {
                //wait for the speech synthesizer to be ready
                if (Settings.sharedInstance.voiceOn && !speechInitialized) return
                //don't play sound if we just connected again
                if (timeNow() >= (lastConnectTime + Settings.sharedInstance.soundCheckDelay)) {
                    if (Settings.sharedInstance.soundOn || Settings.sharedInstance.voiceOn) {
                        // Voice takes precedence when both voice and sound are enabled.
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
                    // Set only after `soundCheckDelay` has elapsed since `lastConnectTime`.
                    // Earlier calls leave it false, so a later call can still play the sound.
                    notifyStartupConnected = true
                }
            }
        }
    }

    fun notifyDisconnected() {
        if (notifyVibrateConnected) {
            if (Settings.sharedInstance.vibrateConnectedOn) {
            }
            if (Settings.sharedInstance.notifyOnConnectOn) {
            }
            // Resetting both flags lets the next connection vibrate and play the startup sound
            // again.
            notifyVibrateConnected = false
            notifyStartupConnected = false
        }

    }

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
        // Playback stops on reaching the last event, not one past it.
        if (recorderIndex >= recorder.count() - 1) {
            UIApplicationSharedIsIdleTimerDisabled = false
            stopRecorder(false) // just reached end of file
            return
        }
        val nu = timeNow()
        val rcl = recorder.safeClone()
        // `recorderProgressNext` is a fraction of the recording's length used to seek. For
        // example, with a duration of 100 s, a fraction of 0.25 and now = 1000, `recorderPlayTime`
        // becomes 975. Playback then resumes at the first event at least 25 s into the recording.
        // `toLong()` truncates the offset to whole units.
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
            timerObserver.setCursor((rcl[i]._time - rcl.first()._time))
            // Each replayed event restarts the alert-data timeout, so it fires only after
            // `timeoutAlertDataSecs` pass with no replayed events.
            m_handler.removeCallbacks(m_dataAlertTimeoutTask)
            m_handler.postDelayed(m_dataAlertTimeoutTask, Settings.sharedInstance.timeoutAlertDataSecs * 1000L)
            if (rcl[i]._eventType == RecorderEvent.EventType.locationEvent) {
                (rcl[i]._object as? RecorderEvent.LocationSerializable)?.let {
                    locationManager.onLocationChanged(it.androidLocation())
                }
            } else if (rcl[i]._eventType == RecorderEvent.EventType.alertEvent) {
                // Debug mask bit 32 suppresses replaying recorded alerts. Location events are
                // still replayed.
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
        // The regular timer action runs only when `destination` is null.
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
        for (i in alerts.indices) {
            // This writes `muted` into the caller's alert objects as a side effect.
            alerts[i].muted = matchBand(muteBand, alerts[i])
        }
        // The sort is ascending, so unmuted alerts (false) come before muted ones. Ties are broken
        // by lower priority value, then lower age. The returned list is new, and the input order
        // is unchanged.
        return alerts.sortedWith(compareBy({ it.muted }, { it.priority }, { it.age })).toMutableList()
    }

    @TargetApi(26)
    fun vibrateNow(repeat: Int) {
        // Waveform entries alternate off and on in milliseconds, starting with 0 ms of silence.
        // Amplitude 0 is off and 255 is full strength. Both arrays must have the same length.
        val timings = longArrayOf(0, 400, 800, 600, 800, 800, 800, 1000)
        val amplitudes = intArrayOf(0, 255, 0, 255, 0, 255, 0, 255)
        // On devices without amplitude control nothing vibrates. `repeat` is the index in
        // `timings` to loop from, or -1 to play once.
        if ((getSystemService(VIBRATOR_SERVICE) as Vibrator).hasAmplitudeControl()) {
            //  combine timings and amplitudes
            val vibe: VibrationEffect = VibrationEffect.createWaveform(timings, amplitudes, repeat)

            // Play vibration with specific vibe effect
            (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(vibe)
        }
    }
}
