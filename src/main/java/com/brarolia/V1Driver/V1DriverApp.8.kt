package com.brarolia.V1Driver

import android.app.Application
import android.media.AudioManager
import android.os.Handler
import com.brarolia.V1Driver.ESPLibrary.ValentineClient
import java.util.Date

class V1DriverApp : Application(), AudioManager.OnAudioFocusChangeListener {

    enum class RecorderMode {
        stop, play, record, pause
    }

    enum class PlayerStateType {
        brap, voice, voicePlaying, voicePlayingStarted, silence, stop, stopFull, stopFullVoice, startUpVoice, startUpVoicePlaying, startUpVoicePlayingStarted, poiVoice, poiVoicePlaying, poiVoicePlayingStarted, startUp, startUpPlaying, off
    }

    enum class ConnectedType {
        bt_Online, v1_Online, bt_Trying, bt_OffLine, userOff, userOn, notFound, powerOff, v1_Lost, excluded, v1_Trying, bt_Init, bt_Pre, bt_Found, bt_trig, bt_retry, v1_time, bt_time, v1_bad, bt_fail, v1_wait, bt_batt, userExp
    }

    private var mValentineClient: ValentineClient? = null

    companion object {
        var recorderOn = RecorderMode.stop

        // view to alert status
        private var lastAlertStartTime: Double? = null
        private var lastAlertKMuteStartTime: Double? = null
        private var lastAlertTime = 0.0

        // auto mute logic
        private var lastAutoMuteTime: Double? = null
        private var lastSoundActive: Double? = null

        // hard savvy
        private var lastHardSavvy = timeNow()

        var signalStrengthProgressSegmentProgress = 0f
        // hitStatusLabel and muteStatusLabel Custom Icon State
        private var hitStatusLabelRising = 0.0
        private var hitStatusLabelDrawDot = false
        private var priorityAlert: Alert? = null
        private var audioPlayerAlert: Alert? = null

        var alertCache = AlertCache()

        private var lastRSSIValue = 0.0
        private var lastVoltageValue = 0.0
        private var lastPoorRSSI = false
        private var lastPoorVoltage = false

        // status label state
        private var connectStatusLabelText = ""
        private var disconnectStatusLabelText = ""
        private var disconnectStatusLabelColor = 0
        private var dataStatusLabelText = ""
        private var gpsStatusLabelText = ""
        private var gpsStatusLabelTextColor = 0
        private var hitStatusLabelText = ""
        private var hitStatusLabelTextColor = 0
        private var hitStatusLabelRisingColor = 0
        private var muteStatusLabelTextColor = 0
        private var muteStatusLabelRisingColor = 0
        private var speedStatusLabelText = ""
        private var speedStatusLabelColor = 0
        private var savvyOverideSliderColor = 0
        private var savvyOverideSliderPercentFull = 0f
        private var savvyOverideSliderPercentLabel = ""

        private var connectedStatus = ConnectedType.bt_Init
        private var disconnectedStatus = ConnectedType.bt_Init
        private var audioPlayerState = PlayerStateType.stop
        private var currentCarPlayEnable = false
        private var currentSpeed = 0.0
        private var currentSpeedGPSOnly = false
        private var currentAccuracy = 0.0
        private var lastLocation: android.location.Location? = null
        private var lastLocationUpdate = 0.0
        private var worstLocationUpdate = 0.0
        private var delayTripTime = 0.0
        private var locationManagerHighAccuracy = false
        private var lastData = ""
        private var lastVisit = ""
        private var lastPOILatchSplitFlag = false
        private var savvyHardwareOverrideSet = false
        private var snooze = false
        private var v1Muted = false
        private var voiceSpeakAutomutedActive = false
        private var mUiHandler: Handler? = null

        private var recorder = RecorderLockable()
        private var recorderIndex = 0
        private var recorderTimeStamp = 0.0
        private var timerTickMap = 0

        private val refreshObserver = ObservableRefresh()
        private val recordsObserver = ObservableRecords()
        private val recordsTimeWidthObserver = ObservableRecordsDouble()
        private val alertsObserver = ObservableAlerts()

        private var textColor = 0
        private var alertColor = 0
        private var fallingColor = 0
        private var textBackgroundColor = 0
        private var tintColor = 0
    }

    // Rebuilds the connection, speed, alert and GPS status labels and records the signal level while recording.
    fun refreshStatus(notifyme: Boolean) {

        val alertsFilterArray = alertCache.GetSmoothedAlert()
        // top left connectivity status
        connectedStatus?.let {
            // build connect status string

            var carPlay = ""

            if (connectedStatus == ConnectedType.v1_Online) {
                if (currentCarPlayEnable) {
                    carPlay = if (currentSpeedGPSOnly) "-AA" else "-aa"
                }
            }

            // Underscores become dashes, e.g. "v1-Online". When online with CarPlay enabled, "-AA"
            // is added for GPS-only speed and "-aa" otherwise.
            val newConnectStatus = connectedStatus.name.replace('_', '-') + carPlay
            connectStatusLabelText = newConnectStatus;

            val timeNow = timeNow()

            // While offline, the label shows the disconnect reason if it differs from the current
            // status. Otherwise it shows RSSI and voltage.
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
                    if (lastRSSIValue < Settings.sharedInstance.warnThresholdRSSI) {
                        poor = true
                        line2Color = alertColor
                    }

                    // notify if changed to from poor to not poor
                    if (Settings.sharedInstance.notifyOnRSSIStatusOn && lastPoorRSSI != poor) {
                        // An RSSI of -10 or above is treated as no reading. lastPoorRSSI is left
                        // unchanged then, so the change is still reported once a real value
                        // arrives.
                        if (lastRSSIValue < -10) { //ignore if unknown/0
                            notify("Bluetooth strength " + (if (poor) "Poor " else "Good ") + line1 + " " + Date(), true, NotificationType.message, true)
                            lastPoorRSSI = poor
                        }
                    }

                    if (Settings.sharedInstance.voltageOn) {
                        line1 += " "
                    }
                }

                // Voltage is only checked when RSSI is not already poor. A poor voltage clears the
                // RSSI text, so only the voltage is shown, in the alert color.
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
                        // A voltage of 5.0 or below counts as unknown. lastPoorVoltage is not
                        // updated, so the change is retried on a later refresh.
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
            // Speed is in m/s; times 3.6 gives km/h, and dividing by 160.93 km/h (100 mph) makes
            // the fraction full. For example, 20 m/s is 72 km/h, or 0.447. Nothing clamps it, so
            // speeds above 160.93 km/h give more than 1.0.
            savvyOverideSliderPercentFull = (currentSpeed * 3.6f).toFloat() / 160.93f
            // This copies the speed text from the previous refresh, because speedStatusLabelText
            // is only rebuilt further down.
            savvyOverideSliderPercentLabel = speedStatusLabelText

            var line1 = " "

            if (savvyHardwareOverrideSet) {
                // The hardware override swaps in GPS speed only outside playback and at least 4s
                // after lastHardSavvy. It also asks a connected V1 for vehicle speed, and "*"
                // marks the result.
                if ((recorderOn != RecorderMode.play) && (timeNow >= lastHardSavvy + 4.0)) {   // 4s grace
                    currentSpeed = lastLocation!!.speed.toDouble()
                    mValentineClient?.let {
                        if (it.isConnected()) {
                            it.getVehicleSpeed(this, "didReceiveVehicleSpeed")
                        }
                    }
                    line1 = "*"
                }
            }

            // Converts m/s to km/h and then applies the user's unit factor. For example, 25 m/s is
            // 90 before conversion.
            var temp = String.format("%.0f", currentSpeed * 3.6 * Settings.sharedInstance.speedConversionToMetric)
            speedStatusLabelText = " " + temp + line1

            var htext = ""
            var mtext = ""
            var poiDist = "-"
            var poiint = "Quiet"
            val signalColor: Int

            // no alert
            if (alertsFilterArray.size == 0) {
                if ((audioPlayerState != PlayerStateType.stop) && (audioPlayerState != PlayerStateType.stopFull) && (audioPlayerState != PlayerStateType.off)) {

                    // Startup and POI voice sequences are left in their current state so they can
                    // finish even with no alerts; every other active state drops to stop.
                    if ((audioPlayerState != PlayerStateType.startUp) && (audioPlayerState != PlayerStateType.startUpPlaying) && (audioPlayerState != PlayerStateType.startUpVoice) && (audioPlayerState != PlayerStateType.startUpPlaying) && (audioPlayerState != PlayerStateType.startUpVoicePlaying) && (audioPlayerState != PlayerStateType.startUpVoicePlayingStarted) && (audioPlayerState != PlayerStateType.poiVoicePlaying) && (audioPlayerState != PlayerStateType.poiVoicePlayingStarted)) {
                        audioPlayerState = PlayerStateType.stop
                        if ((Settings.sharedInstance.debugMask and 2) != 0) {
                            Settings.vprint("autoPlayerState:" + audioPlayerState.toString())
                        }
                    }
                    updateAudioAlert("refreshStatus idle")
                }

                // stopFull and stopFullVoice are only released to stop once no alerts remain.
                if (audioPlayerState == PlayerStateType.stopFull || audioPlayerState == PlayerStateType.stopFullVoice) {
                    audioPlayerState = PlayerStateType.stop
                    if ((Settings.sharedInstance.debugMask and 2) != 0) {
                        Settings.vprint("autoPlayerState:" + audioPlayerState.toString())
                    }
                }

                //since only the app to reset, reset it if it is somehow running too long.
                if ((lastSoundActive != null) && (timeNow > lastSoundActive!! + 5.0 + Settings.sharedInstance.voiceSpeakDelay + Settings.sharedInstance.voiceSpeakPostDelay)) {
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

                if (lastAutoMuteTime != null) {
                    // Auto-mute stays latched until automuteTime has passed since the last alert,
                    // but only when automute snooze is on.
                    val snoozeEndTime = lastAlertTime + Settings.sharedInstance.automuteTime
                    if (!Settings.sharedInstance.automuteSnoozeOn || (timeNow > snoozeEndTime)) {
                        lastAutoMuteTime = null
                    }
                }

                // Clearing these means the next alert starts a new episode, which sets
                // lastPOILatchSplitFlag again.
                lastAlertStartTime = null
                lastAlertKMuteStartTime = null

                if (Settings.sharedInstance.voiceOn) {
                    // The state is set to poiVoicePlayingStarted so that the idle branch above
                    // will not force it back to stop while "All Clear" is being spoken.
                    if (Settings.sharedInstance.voiceSpeakAllClear && voiceSpeakAutomutedActive) {
                        voiceSpeakAutomutedActive = false
                        audioPlayerState = PlayerStateType.poiVoicePlayingStarted
                        speech("All Clear")
                    }
                }

                // The observer and the foreground notification are cleared only when they still
                // hold alerts, so idle refreshes do not post repeatedly.
                if (alertsObserver.alerts.second != 0) {
                    alertsObserver.alerts = Pair<MutableList<Alert>, Int>(mutableListOf(), 0)
                    mUiHandler?.post { V1DForegroundService.updateNotification(Pair<MutableList<Alert>, Int>(mutableListOf(), 0), applicationContext) }
                }
            } else {
                val prioritizedAlerts = getPrioritizedAlert(alertsFilterArray)
                priorityAlert = prioritizedAlerts[0]

                // set latest alert time
                lastAlertTime = timeNow

                if (lastAlertStartTime == null) {
                    //cancel away any latched away sounds
                    lastPOILatchSplitFlag = true
                    lastAlertStartTime = timeNow
                }

                poiDist = priorityAlert!!.hit.name
                htext = " " + priorityAlert!!.FrequencyText()
                mtext = "   " + bandsToString(listOf(priorityAlert!!))
                val c = alertCache.countSmoothAlert
                // The count covers the smoothed alerts beyond the priority one, e.g. 3 alerts
                // shows " + 2".
                val cx = if (c > 1) " + " + (c - 1).toString() else ""
                poiint = cx

                // This goes ahead if sound is on with the player stopped, or voice is on, or the
                // band is set to notify. It is skipped only when none of these hold.
                if (notifyme) {
                    if (!((!Settings.sharedInstance.soundOn || audioPlayerState != PlayerStateType.stop)
                                    && !Settings.sharedInstance.voiceOn && !Settings.sharedInstance.activeNotifyBand(priorityAlert!!.band))) {
                        // While the V1 is muted, alerts still sound during playback, so recordings
                        // can be reviewed with audio.
                        if (!v1Muted || recorderOn == RecorderMode.play) {
                            if (safeToAudioAlert(priorityAlert!!)) {
                                // If voice will announce this band, the player enters voice
                                // instead of starting a brap. The same flag makes the notification
                                // below pass false for its last argument.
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
                // Signal strength is scaled over 8, so a normal of 4 fills half the segment.
                signalStrengthProgressSegmentProgress = (priorityAlert!!.normal / 8.0).toFloat()

                hitStatusLabelRising = priorityAlert!!.rising

                when (priorityAlert!!.hit) {
                    // Muted, locked and out-of-box hits are drawn in plain text colors instead of
                    // the alert color.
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
                recorder.add(RecorderEvent(timeNow, RecorderEvent.EventType.strengthEvent, RecorderEvent.SignalLevelSerializable(signalColor, signalStrengthProgressSegmentProgress)))
                // The DVR window is in minutes, so a window of 5 gives 300s.
                recordsTimeWidthObserver.setRecorder(Pair(recorder.safeClone(), Settings.sharedInstance.dvrWindow * 60.0))

                if (timerTickMap > 5) {            //5s blocks, make sure you call this before clone so alerts in it
                    isPoorGPSAccuracy(true)
                    recordsObserver.setRecorder(Pair(recorder.safeClone(), false))
                    timerTickMap = 0
                }
            }

            hitStatusLabelText = mtext + htext + poiint

            // When lastData is present, the hit name is dropped from the data label.
            poiDist = if (lastData != "") "" else poiDist
            dataStatusLabelText = "$poiDist $lastData$lastVisit"
            refreshPOIDistance(timeNow)

            var tempText = ""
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

                // worstLocationUpdate only ever grows here. It keeps the longest gap since the
                // last location update.
                val gap = timeNow - lastLocationUpdate

                worstLocationUpdate = Math.max(worstLocationUpdate, gap)

                tempText = String.format(" %.1f", delayTripTime) + String.format(" %.1f", worstLocationUpdate)
            }

            when (recorderOn) {
                RecorderMode.play -> {
                    // During playback the connect label shows the recorded timestamp instead of
                    // the live status.
                    connectStatusLabelText = Location.TimeStr(recorderTimeStamp)
                }
                RecorderMode.record -> {    // don't display record
                }
                else -> {
                }
            }

            // gps status bar
            val poor = isPoorGPSAccuracy(false)

            // A non-finite accuracy is shown as a symbol rather than a number.
            val currentAccuracyUnit = if (currentAccuracy.isFinite()) String.format("%.0f", currentAccuracy * Settings.sharedInstance.distanceConversionToMetric) else if (currentAccuracy.isFinite()) "\u221e" else "\u231b"
            tempText = "GPS Accuracy " + currentAccuracyUnit + " " + Settings.sharedInstance.distanceConversionToMetricUnit + tempText

            // This logs only when both debug bits 1 and 2 are set and high-accuracy location is
            // active.
            if ((Settings.sharedInstance.debugMask and 3) == 3 && locationManagerHighAccuracy) {
                Settings.vprint(tempText)
            }

            gpsStatusLabelText = tempText
            gpsStatusLabelTextColor = if (poor) alertColor else textColor

            // indicate observer change
            refreshObserver.setFlag(notifyme)
        }
    }
}
