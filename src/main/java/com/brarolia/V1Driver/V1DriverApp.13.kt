package com.brarolia.V1Driver

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import com.brarolia.V1Driver.ESPLibrary.ValentineClient
import com.brarolia.V1Driver.ESPLibrary.data.UserSettings

class V1DriverApp :
        Application(),
    AudioManager.OnAudioFocusChangeListener
{
    companion object {
        var mUiHandler: Handler? = null
        private var currentUserBytes: UserSettings = UserSettings()
        var alertCache: AlertCache = AlertCache()
        private var instance: V1DriverApp? = null
        var audioPlayer: MediaPlayer? = null
        var audioPlayerState = PlayerStateType.stopFull
        var muteEnabled: Boolean? = null
        private var muteCount = 0
        private var lastMute: Double = 0.0
        var v1Muted = false
        var v1KMuted = false
        var delayAlertStart: Double = 0.0
        var lastAlertKMuteStartTime: Double? = null
        var lastSnoozeAlerts = listOf<Alert>()
        var lastAutoMuteTime: Double? = null
        var lastSoundActive: Double? = null
        var muteBand = listOf<Alert>()
        var lastQuietTime: Double = 0.0
    }

    var speechEngine: TextToSpeech? = null
    var speechInitialized: Boolean = false
    lateinit var mAudioManager: AudioManager
    private var mSpeakerOnlyOn = false
    var mValentineClient: ValentineClient? = null

    var audioInitialized = false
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

        // Uses the voice-call stream when speaker-only is set, or when speaker-auto is on with no
        // music playing and not in car UI mode. Otherwise it uses the music stream.
        val bandModeInt = when (Settings.sharedInstance.speakerOnlyOn || (
                Settings.sharedInstance.speakerAutoOn && !mAudioManager.isMusicActive && !isCarUiMode(this)
                )) {
            false -> AudioManager.STREAM_MUSIC
            true -> AudioManager.STREAM_VOICE_CALL
        }

        val audioAttributes = AudioAttributes.Builder()
        audioAttributes.setLegacyStreamType(bandModeInt)
        try {
            audioPlayer?.setAudioAttributes(audioAttributes.build())
        } catch (exception: IllegalStateException) {
            Settings.vprint("setAudioAttributes IllegalStateException", exception.toString())

            return
        }
        audioPlayer?.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(player: MediaPlayer) {

                if (audioPlayer != null) {
                    try {

                        // Primes the player by starting, setting volume and pausing. The volume is
                        // soundVolume/10, so 7 gives 0.7.
                        audioPlayer?.start()
                        audioPlayer?.setVolume(Settings.sharedInstance.soundVolume / 10f,
                                Settings.sharedInstance.soundVolume / 10f)
                        audioPlayer?.pause()
                    } catch (exception: IllegalStateException) {
                        Settings.vprint("setOnPreparedListener IllegalStateException",
                                exception.toString())
                    }
                    // Marked initialized even if priming threw. audioInitialized is set only once
                    // preparation completes.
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
        off
    }

    fun smartMuteOn(): Boolean {
        if (audioPlayerState == PlayerStateType.brap) {
            audioPlayerState = PlayerStateType.stop
            if (Settings.sharedInstance.debugMask and 2 != 0) {
                Settings.vprint("autoPlayerState:" + audioPlayerState.toString())
            }
            updateAudioAlert("smartMuteOn")
        }
        // Returns early when the V1 is already muted. The exception is a V1 that is only K-muted
        // while our own mute is not enabled, which still gets the mute sent.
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
        // muteEnabled and muteCount are updated even when no client is connected.
        muteEnabled = true
        muteCount++
        return true
    }

    fun safeToSendMute(): Boolean {
        val now = Companion.timeNow()
        // Rate-limits mute commands to one per 2.0. With lastMute 10.0, a call at 11.5 returns
        // false and at 12.0 returns true. The stamp is taken only when the call returns true.
        if (lastMute + 2.0 > now) return false
        lastMute = now
        return true
    }

    fun smartMuteOff(urgent: Boolean) {
        if (audioPlayerState == PlayerStateType.stopFull) {
            audioPlayerState = PlayerStateType.stop
            if (Settings.sharedInstance.debugMask and 2 != 0) {
                Settings.vprint("autoPlayerState:" + audioPlayerState.toString())
            }
        }

        if (v1Muted) {
            // A false muteEnabled means the mute did not come from here, so only local playback is
            // stopped.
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
                    // The unmute command is sent only when urgent, when BG K muting is off, or
                    // when debug bit 0x100000 is set. The local mute state below is cleared either
                    // way.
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
            // Tri-state: null means no mute decision has been made yet. Here null becomes false,
            // and true is left as is.
            if (muteEnabled == null) muteEnabled = false
        }
    }

    fun safeToAudioAlert(alert: Alert): Boolean {
        if (alert.band != band.k) return true
        // K alerts stronger than 3 are audible at once when initial unmute at 4 lights is set.
        if (currentUserBytes.getKInitialUnmute4LightsAsBoolean() && alert.strength > 3) return true
        if (currentUserBytes.getFeatureBGKMutingAsBoolean()) {
            var muteStart: Boolean
            val now = Companion.timeNow()

            // With BG K muting on, the first K alert starts the delay and stays silent.
            // lastAlertKMuteStartTime is never reset here. With start 100.0 and delayAlertStart
            // 4.0, the result is false at 103.9 and true at 104.0.
            if (lastAlertKMuteStartTime == null) {  //first Time
                lastAlertKMuteStartTime = now
                muteStart = false
            } else {
                muteStart = now >= lastAlertKMuteStartTime!! + delayAlertStart
            }
            return (muteStart)
        } else return (true);
    }


    fun autoMuteSkipCheck(): Boolean {
        var foundForbidden = false
        val alerts = alertCache.GetSmoothedAlert()
        for (entry in alerts) {
            // Any smoothed alert in a band not enabled for auto-mute disarms the timer and skips
            // auto-mute. An empty list does not skip.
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

    fun autoMuteCheck(alerts: List<Alert>): Boolean {
        if (autoMuteSkipCheck()) return false

        // If every entry in muteBand is a userMute, the manual mute takes over and the auto-mute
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
        // The first call only arms the timer and returns false.
        if (lastAutoMuteTime == null) {
            lastAutoMuteTime = now
        } else {
            val kMuteTime =
                    if (currentUserBytes.getFeatureBGKMutingAsBoolean())
                        currentUserBytes.getKMuteTimer().toDouble() else 0.0
            // Fires once automuteTime plus the K mute timer has passed since arming. Armed at 100
            // with automuteTime 5 and timer 3, it fires at 108.
            if (now >= lastAutoMuteTime!! + Settings.sharedInstance.automuteTime + kMuteTime) {
                var automute = true // in case no alerts

                // automute stays true only if every alert is K or laser. An empty list leaves it
                // true.
                for (activeSmoothEntry in alerts.indices) {
                    when (alerts[activeSmoothEntry].band) {
                        band.k, band.laser -> {}
                        else -> automute = false
                    }
                    // An alert whose frequency is not among the snoozed ones restarts the timer
                    // and replaces the snooze list.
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
                    // Only the plain mute path disarms the timer. The snooze path leaves it set.
                    lastAutoMuteTime = null
                }
                return (true)
            }
        }
        return (false)
    }

    fun smartMuteOffFiltered(alerts: List<Alert>) {
        if (muteBand.size > 0) {
            for (activeTracking in 0 until alerts.size) {
                // smartMuteOff runs once for each alert outside muteBand, so it can be called
                // several times per pass.
                if (!matchFrequency(muteBand, alerts[activeTracking])) {
                    smartMuteOff(true)
                }
            }
            autoMuteCheck(alerts)
        } else {
            // Unmutes only when auto-mute did not just apply.
            if (!autoMuteCheck(alerts)) smartMuteOff(true)
        }
    }


    fun notify(
        message: String,
        priority: Boolean,
        category: NotificationType,
        enableSound: Boolean,
    ): Boolean {
        // Throttles non-priority messages to one per 5 time units. lastQuietTime is restamped on
        // every call, even suppressed ones, so calls 4 apart (10.0, 14.0, 18.0) keep suppressing
        // each other. A priority message always goes through.
        val now = lastQuietTime + 5.0
        lastQuietTime = Companion.timeNow()
        if (lastQuietTime >= now || priority) {
            Settings.vprint(message, category.toString(), enableSound.toString())
            // Posted to the UI thread. If mUiHandler is null, nothing is shown, yet true is still
            // returned.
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
        targetAudio(message)

    }

    fun speechReal(message: String) {

        if (speechInitialized && speechEngine != null) {
            // The utterance id is the same for every call on this instance. QUEUE_FLUSH drops any
            // speech in progress.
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

            // The rate setting is divided by 5, so 5 gives the normal rate of 1.0.
            speechEngine!!.setSpeechRate(Settings.sharedInstance.voiceSpeakRate / 5f)
            speechEngine!!.speak(message, TextToSpeech.QUEUE_FLUSH, bundle, utterID)
            lastSoundActive = Companion.timeNow()
            Settings.vprint("Speaking ", message)
        } else {
            Settings.vprint("Speech Called when Speech Engine not Ready")
        }
    }

    fun speechAlert(alert: Alert, priority: Boolean) {
        var toSpeak = Location.BandPubSpeech(alert)

        if (Settings.sharedInstance.voiceSpeakFrequency && alert.band != band.laser) {
            toSpeak += alert.FrequencyText(Settings.sharedInstance.voiceFrequencyPrecisionFormat) + " "
        }
        if (Settings.sharedInstance.voiceSpeakDirection) {
            toSpeak += directionString(alert.direction) + " "
        }
        if (Settings.sharedInstance.voiceSpeakBogeyCount) {
            val count = alertCache.getCountSmoothAlert()
            // The bogey count is spoken only when more than one is present.
            if (count > 1) {
                toSpeak += " $count Bogies "
            }
        }
        speech(toSpeak)
    }

    fun matchBand(alerts: List<Alert>, bandToMatch: Alert): Boolean {
        for (i in 0 until alerts.size) {
            if (alerts[i].band == bandToMatch.band) {
                return true
            }
        }
        return false
    }

    fun matchFrequency(
        alerts: List<Alert>,
        freqToMatch: Alert,
    ): Boolean {
        for (i in 0 until alerts.size) {
            // A match needs the same band and a frequency within minHertzAutoMute. An empty list
            // never matches.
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
}
