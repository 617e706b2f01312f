package com.brarolia.V1Driver

import android.app.Application
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import com.google.android.gms.maps.model.LatLng
import java.util.ArrayList

class V1DriverApp : Application(), AudioManager.OnAudioFocusChangeListener {

    /**
     * An empty testHits list means the hits are queried nearby. Returns true only if some location
     * moved from unVisitedUnConfirmed to visitedUnConfirmed.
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

                        // An out-of-range state makes values() throw, which the catch below
                        // swallows, ending the whole search with the results gathered so far.
                        when (Location.HitType.values()[location.state]) {

                            Location.HitType.savvySet -> {

                                carSetHit = true

                                location.AlongHeading(currentDirection, Settings.sharedInstance.minDirectionHit)

                                // The location's speed is applied only when not learning, and only
                                // if the slider is at its default or an earlier set zone already
                                // moved it.
                                if ((!Settings.sharedInstance.savvyGPSLearnOn) && (Settings.sharedInstance.isSavvyDefaultSpeed(savvyOverideSliderPosition) || (lastSavvySet != null))) {

                                    savvyOverideSliderPosition = location.savvySetSpeed.toFloat()
                                    lastSavvySet = timeNow()
                                }
                            }

                            Location.HitType.poi -> {

                                if (Settings.sharedInstance.voiceOn || Settings.sharedInstance.notifyOnPOIOn) {

                                    // Exact match on coordinates and message, so a POI already
                                    // announced stays silent while it is in recentLocations.
                                    if (recentLocations.filter {
                                                (it.longitude == location.longitude) && (it.latitude == location.latitude) &&
                                                        (it.message == location.message)
                                            }.isEmpty()) {

                                        val target = android.location.Location("")
                                        target.latitude = currentCoordinate.latitude
                                        target.longitude = currentCoordinate.longitude

                                        // A radius of 0.1 or less counts as unset and falls back
                                        // to minMetersHit.
                                        val radius =
                                                if (location.radius > 0.1) location.radius else Settings.sharedInstance.minMetersHit

                                        if (location.NearDistance(target, radius)) {

                                            // Ongoing speech or a voice that is already playing ends the search
                                            if ((speechEngine == null) || !(speechEngine as TextToSpeech).isSpeaking) {

                                                if ((audioPlayerState != PlayerStateType.voicePlayingStarted) && (audioPlayerState != PlayerStateType.startUpVoicePlayingStarted) && (audioPlayerState != PlayerStateType.poiVoicePlayingStarted)) {

                                                    var notifyPOI = "Warning Ahead"
                                                    if (location.messageStr.isNotEmpty()) {
                                                        notifyPOI = location.messageStr
                                                    }

                                                    // Scaled by 3.6 from m/s to km/h: at 20 m/s (72
                                                    // km/h) a POI with speed 80 stays silent, and this
                                                    // ends the scan. A speed of 0.1 or less means no
                                                    // threshold.
                                                    if ((location.speed > 0.1) && ((currentSpeed * 3.6) < location.speed)) {
                                                        // Inside this when, break leaves the for loop, so
                                                        // the remaining locations, and the coverage step for
                                                        // this one, are skipped for this pass.
                                                        break
                                                    }
                                                    // Only spaces and tabs are trimmed. A messageStr of
                                                    // only blanks becomes empty and ends the scan
                                                    // instead of falling back to "Warning Ahead".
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

                                                    // An occurance above zero is a countdown, and
                                                    // reaching zero deletes the row before it is added
                                                    // to recentLocations. Zero or below never counts
                                                    // down, so the POI repeats.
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

                                    Location.VisitType.unVisitedUnConfirmed -> {

                                        // During playback, visits are promoted only when
                                        // debugPlaybackOn is set.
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

            // With no set zone hit, learn mode records the current spot with a non-default slider
            // speed as a one-occurrence savvySet row. Otherwise the slider returns to
            // minSpeedAlert after leaving a zone.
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
            // The coverage list is replaced even when no mute entries were found, leaving it
            // empty.
            muteButtonUpdateCoverage = onMutePOI.map { Pair<Int, Double>(it.first, it.second) }.toMutableList()
        }
        return (visited)
    }

    fun shutdownV1Data(who: String) {

        Settings.vprint("shutdownV1Data by", who)

        // Pending display, alert, shutdown and scan callbacks are removed first so none fires
        // during teardown.
        displayDataActive = false
        m_handler.removeCallbacks(m_dataDisplayTimeoutTask)
        m_handler.removeCallbacks(m_dataAlertTimeoutTask)
        m_handler.removeCallbacks(m_dataTimeoutShutdown)
        m_handler.removeCallbacks(m_bluetoothScanTimeoutTask)

        // These statuses already record why the link went down and must not be overwritten with
        // bt_OffLine.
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

        // Speaks only when scanRetryCount is exactly 1, so repeated retries do not repeat the
        // announcement.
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

            if (mValentineClient!!.isConnected && (disconnectedStatus == ConnectedType.userOff)) {

                mValentineClient!!.mute(false)
                lastDisplayDark = null
                setV1Display()
                mValentineClient!!.sendAlertData(false)
            }
            mValentineClient!!.clearAllCallbacks()

            // The pending-intent scan is kept only when the shutdown came from bt_trig while
            // pending intents are in use.
            if ( (connectedStatus != ConnectedType.bt_trig) || ! usingPendingIntents)
                    cancelPendingIntentScan("shutdownV1Data")

            // Debug mask bit 0x2000 forces the long timeout even when the client is not connected.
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
            // Reposted with a fresh delay after the removal above, so it fires timeout seconds
            // later whatever ShutdownAsync does. For example, 30 s gives 30000 ms.
            m_handler.postDelayed(m_dataTimeoutShutdown, timeout.toLong() * 1000)
            mValentineClient!!.ShutdownAsync("gpsAndTimerShutdownShutdownAsync", this)
        } else  gpsAndTimerShutdown("shutdownV1Data mValentineClient == null $who")
    }

    /**
     * Same name as the string handed to ShutdownAsync along with this; keep the two in step.
     */
    fun gpsAndTimerShutdownShutdownAsync() {

        gpsAndTimerShutdown("ShutdownAsync")
    }

    enum class PlayerStateType {
        brap,
        voice,
        voicePlaying,
        voicePlayingStarted,
        silence,
        stop,
        stopFull,
        stopFullVoice,
        startUpVoice,
        startUpVoicePlaying,
        startUpVoicePlayingStarted,
        poiVoice,
        poiVoicePlaying,
        poiVoicePlayingStarted,
        startUp,
        startUpPlaying,
        off,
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
        userExp,
    }

    enum class RecorderMode {
        stop,
        play,
        record,
        pause,
    }

}
