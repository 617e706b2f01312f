package com.brarolia.V1Driver

import android.app.Application
import android.media.AudioManager
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech

class V1DriverApp: Application(), AudioManager.OnAudioFocusChangeListener {
    companion object {
        private lateinit var audioPlayerState: PlayerStateType;
        private  var lockEnabled:Boolean = false
        private  var snooze = false
        private lateinit var alertCache:AlertCache
        private  var lastSnoozeAlerts: MutableList<Alert> = arrayListOf()
        private  var muteBand: MutableList<Alert> = arrayListOf()
        private  var muteButtonUpdateMute: MutableList<Alert>? = null
        private  var audioPlayer: MediaPlayer? = null
        private  var audioPlayerStart: Double = 0.0
        private  var audioPlayerAlert: Alert? = null
        private  var startTime: Double = 0.0
        private  var priorityAlert: Alert? = null
        private  var lastSoundActive: Double? = null
        private  var voiceSpeakAutomutedActive = false // Flags indicating whether voice speak automuted is active
    }


    enum class PlayerStateType
    {
        brap,
        voice,
        voicePlaying,
        voicePlayingStarted,
        silence,
        stop,
        stopFull,
        stopFullVoice,
        startUpVoice, // startup voice
        startUpVoicePlaying,
        startUpVoicePlayingStarted,
        poiVoice,
        poiVoicePlaying,
        poiVoicePlayingStarted,
        startUp,
        startUpPlaying,
        off
    };
    private  var audioInitialized = false
    private  var mPlaybackNowAuthorized = false // Flag indicating whether we have been authorized to play
    private  var speechEngine: TextToSpeech? = null // TTS object

    /**
     * When all is false and debug bit 0x200 is set, ongoing speech is left running. The early
     * return also leaves audioPlayerState unchanged.
     */
    fun shutdownAudio(all: Boolean) {
        if (Settings.sharedInstance.voiceOn && speechEngine != null) {
            if (speechEngine!!.isSpeaking) {
                if (all) {
                    speechEngine!!.stop();
                } else if (Settings.sharedInstance.debugMask and 0x200 != 0) {
                    return;
                }
            }
        }
        if (Settings.sharedInstance.soundOn) {
            ensureAudioPlayerShutdown();
        }
        audioPlayerState = PlayerStateType.stop;
        if (Settings.sharedInstance.debugMask and 2 != 0)
            Settings.vprint("autoPlayerState:" + audioPlayerState.toString());
        if (Settings.sharedInstance.soundOn) {
            try {
                unTargetAudio();
                lastSoundActive = null;
                if (Settings.sharedInstance.debugMask and 2 != 0)
                    Settings.vprint("setActive false");
            } catch (e: Exception) {
                Settings.vprint("Could not Deactivate " + e.toString());
            }

        }
    }

    fun resetAudioAlert() {
        shutdownAudio(true);
        // off means neither voice nor sound is enabled, and updateAudioAlert then does nothing.
        audioPlayerState = if (!Settings.sharedInstance.voiceOn && !Settings.sharedInstance.soundOn) PlayerStateType.off else PlayerStateType.stop
    }

    /**
     * Moves each *Started state to its *Playing state once speech is reported, and stamps the time
     * of activity.
     */
    fun speechSynthesizer(whom: String) {
        when (audioPlayerState) {
            PlayerStateType.voicePlayingStarted -> audioPlayerState = PlayerStateType.voicePlaying
            PlayerStateType.startUpVoicePlayingStarted -> audioPlayerState = PlayerStateType.startUpVoicePlaying
            PlayerStateType.poiVoicePlayingStarted -> audioPlayerState = PlayerStateType.poiVoicePlaying
            else -> {
            }
        }
        lastSoundActive = timeNow();
        Settings.vprint("autoPlayerState: from $whom ${audioPlayerState.toString()}")
    }

    fun  updateAudioAlert(whom:String)
    {
        if (Settings.sharedInstance.voiceOn)
        {
            if (audioPlayerState == PlayerStateType.stopFullVoice)
            {
                // A finished voice-only alert is reopened only for a different band that is
                // enabled for voice.
                if (priorityAlert != null && audioPlayerAlert != null)
                {
                // Interrupt stopped voice on a band change
                if (priorityAlert!!.band != audioPlayerAlert!!.band)
                {
                    if (Settings.sharedInstance.activeVoiceBand(priorityAlert!!.band)) {
                        audioPlayerState = PlayerStateType.voice;
                        if (Settings.sharedInstance.debugMask and 2 != 0)
                            Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                    }
                }
                }
            }
        }

        // These states are terminal for this method. Only a reset, the band-change check above, or
        // another caller moves them on.
        if (audioPlayerState == PlayerStateType.stopFull || audioPlayerState == PlayerStateType.stopFullVoice || audioPlayerState == PlayerStateType.off)
            return;
        // stop shuts audio down once and moves to stopFull, so later calls return early.
        if (audioPlayerState == PlayerStateType.stop)
        {
            shutdownAudio(false);
            audioPlayerState = PlayerStateType.stopFull;
            if (Settings.sharedInstance.debugMask and 2 != 0)
                Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
            return;
        }
        // Don't restart while a same-band alert of no greater strength is still within its play time
        val timeNow = timeNow();
        try
        {
            if (this.audioPlayerAlert != null && priorityAlert != null)
            {
                val band = priorityAlert!!.band;
                // A stronger alert or a band change restarts playback even inside the window.
                if (band == audioPlayerAlert!!.band && priorityAlert!!.strength <= this.audioPlayerAlert!!.strength && timeNow < this.audioPlayerStart)
                    return;
            }
        } catch (e: NullPointerException) {
                // Prior alert is empty
        }
        // If we're playing a Startup let it finish out its time
        if (audioPlayerState == PlayerStateType.startUpPlaying)
        {
            if (timeNow > audioPlayerStart) {
                shutdownAudio(true);
                audioPlayerState = PlayerStateType.stopFull;
                if (Settings.sharedInstance.debugMask and 2 != 0)
                    Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
            }
            return;
        }
        // Recorded before any branch, so the next call compares against this alert.
        audioPlayerAlert = priorityAlert;
        if (Settings.sharedInstance.voiceOn) // If we are in a quiet(voice) cycle
        {
            if (audioPlayerState == PlayerStateType.voice) {
                audioPlayerState = PlayerStateType.voicePlayingStarted;
                if (Settings.sharedInstance.debugMask and 2 != 0)
                    Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                speechAlert(priorityAlert!!, false);
                return;
            }
            if (audioPlayerState == PlayerStateType.startUpVoice) {
                audioPlayerState = PlayerStateType.startUpVoicePlayingStarted;
                if (Settings.sharedInstance.debugMask and 2 != 0)
                    Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                speech("V 1 Driver");
                return;
            }
            // If input is coming from voice synthesizer
            if (speechEngine != null && speechEngine!!.isSpeaking)
            {
                if (Settings.sharedInstance.debugMask and 2 != 0)
                    Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                return;
            }
            // Speech has been queued but speechSynthesizer has not yet reported it. Wait rather
            // than start the player over it.
            if (audioPlayerState == PlayerStateType.voicePlayingStarted || audioPlayerState == PlayerStateType.startUpVoicePlayingStarted || audioPlayerState == PlayerStateType.poiVoicePlayingStarted)
            {
                if (Settings.sharedInstance.debugMask and 2 != 0)
                    Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                return;
            }
            if (Settings.sharedInstance.soundOn)
            {
                // If we are in a quiet(voice) cycle with sound on we will un pause a startup cycle without voice
                if (audioPlayerState == PlayerStateType.startUpVoicePlaying) {
                    audioPlayerState = PlayerStateType.startUp;
                    if (Settings.sharedInstance.debugMask and 2 != 0)
                        Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                    // Fall into normal brap start
                }
                else if (audioPlayerState == PlayerStateType.voicePlaying) {
                    audioPlayerState = PlayerStateType.brap;
                    if (Settings.sharedInstance.debugMask and 2 != 0)
                        Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                    // Fall into normal brap start
                } else {
                    // A finished POI or automute announcement with sound on ends the cycle instead
                    // of playing the clip.
                    if (audioPlayerState == PlayerStateType.poiVoicePlaying) {
                        shutdownAudio(true);
                        audioPlayerState = PlayerStateType.stop;
                        if (Settings.sharedInstance.debugMask and 2 != 0)
                            Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                        return;
                    }
                }
            }
            else
            {
                // In voice-only mode a finished announcement ends in stopFullVoice rather than
                // replaying.
                if (audioPlayerState == PlayerStateType.startUpVoicePlaying || audioPlayerState == PlayerStateType.voicePlaying || audioPlayerState == PlayerStateType.poiVoicePlaying) {
                    shutdownAudio(true);
                    audioPlayerState = PlayerStateType.stopFullVoice; // Voice has stopped; a band change can interrupt it
                    if (Settings.sharedInstance.debugMask and 2 != 0)
                        Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                    return;
                }
            }
        }
        // The first call only creates the player. Playback starts on a later call once
        // audioInitialized and mPlaybackNowAuthorized are both set.
        if (audioPlayer == null)
        {
            ensureAudioPlayer();
            return;
        }
        if (audioInitialized && mPlaybackNowAuthorized)
        {
            var factor = 1.0;
            startTime = 100.0; // Default start position
            // Startup keeps badBand, so it plays from 132 s and skips the strength offset.
            var currentBand = band.badBand;
            if (audioPlayerState == PlayerStateType.startUp)
            {
                audioPlayerState = PlayerStateType.startUpPlaying;
                if (Settings.sharedInstance.debugMask and 2 != 0)
                    Settings.vprint("autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
                // Startup gets a 6-unit play window (1.5 × 4) instead of the usual 4.
                factor = 1.5;
            }
            else
            {
                currentBand = priorityAlert!!.band;
            }
            // The clip is read in 4-second slots: K starts at 0 s, Ka at 32 s, X and Ku share 64
            // s, laser at 128 s and badBand at 132 s.
            when (currentBand) {
                band.k -> startTime = 0.0;
                band.ka -> startTime = 4.0 * 8;
                band.x -> startTime = 4.0 * 16;
                band.ku -> startTime = 4.0 * 16;
                band.laser -> startTime = 4.0 * 32;
                band.badBand -> startTime = 4.0 * 33;
                else -> {
                }
            }

            // Offset the start position by alert strength
            if (currentBand != band.laser && currentBand != band.badBand)
            {
                // Each strength step moves one slot further in. For example, Ka at strength 3
                // starts at 32 + 8 = 40 s, and seekTo gets 40000 ms.
                startTime += 4.0 * (priorityAlert!!.strength - 1)
            }
            if (Settings.sharedInstance.debugMask and 2 != 0)
                Settings.vprint("Brap autoPlayerState:" + audioPlayerState.toString() + " by " + whom)
            try {
                // Pausing before the seek makes the restart begin at the new offset. Any
                // IllegalStateException ends this pass without setting lastSoundActive.
                audioPlayer?.pause()
            }catch (e:IllegalStateException){
                Settings.vprint("Failed to Pause audioPlayer", e.toString() + " by " + whom)
                return
            }
            // audioPlayerStart marks the end of the play window, not the start. Same-band alerts
            // of no greater strength are ignored until timeNow passes it.
            audioPlayerStart = timeNow + (factor * 4.0).toLong();
            try {
                audioPlayer?.seekTo((1000.0 * startTime).toInt())
            }catch(e:IllegalStateException){
                Settings.vprint("Failed to SeekTo audioPlayer", e.toString() + " by " + whom)
                return
            }

            try {
                audioPlayer?.start()
            }catch(e:IllegalStateException){
                Settings.vprint("Failed to Start audioPlayer", e.toString() + " by " + whom)
                return
            }

            lastSoundActive = timeNow;
        }
    }

    fun muteButtonSingleClick() {
        // While locked, a press only resets the mute button.
        if (lockEnabled)
        {
            resetMuteButton(true, true)
            return
        }
        val timeNow = timeNow()

        // A press during snooze clears all mutes and the snooze. Otherwise it mutes the current
        // alerts.
        if (snoozed()) {
            muteBand = arrayListOf()
            lastSnoozeAlerts = arrayListOf()
            snoozed()
            snooze = false
            clearAlert(snooze)
            resetMuteButton(false, true)
            refreshStatus(false)
        } else {
            commonMute(Location.HitType.userMute, timeNow)
        }
    }
        fun commonMute(reason: Location.HitType, now: Double) {
            val MuteAlerts =  alertCache.GetSmoothedAlert();
            // With no smoothed alerts, nothing is muted and the status is not refreshed.
            if (MuteAlerts.size == 0) {
                return;
            }
            addNewMutes(MuteAlerts, reason, now);
            // This is the same list object as muteBand, so later additions to muteBand show up
            // here too.
            muteButtonUpdateMute = muteBand
            smartMuteOn();
            refreshStatus(false);
        }

        fun  addNewMutes(alerts:List<Alert>, reason:Location.HitType, now:Double)
        {
            var speechString = ""
            for (i in 0 until alerts.size)
            {
                // Alerts whose frequency is already muted are skipped, so a repeated press does
                // not add duplicates.
                if (!matchFrequency(muteBand, alerts[i]))
                {  // Only mute alerts whose frequency is not muted yet
                    when (reason)
                    {
                        Location.HitType.autoMute->
                        { // Stop at a band that is not an active automute band
                            // A band outside automute ends the whole loop. Later alerts stay
                            // unmuted and no announcement is spoken.
                            if (!(Settings.sharedInstance.activeAutoMuteBand(alerts[i].band)))
                                return
                            if (Settings.sharedInstance.voiceSpeakAutomuted && Settings.sharedInstance.voiceOn) // If VoiceAutoMute announce it
                            {
                                // Each match overwrites the text, so only the last automuted alert
                                // is announced.
                                speechString  =  (Location.BandPubSpeech(alerts[i]) + "Automuted");
                            }
                            voiceSpeakAutomutedActive = true;
                        }
                        Location.HitType.autoSnooze->
                        { // Stop at a band that is not an active automute band
                            if (!(Settings.sharedInstance.activeAutoMuteBand(alerts[i].band)))
                                return
                            if (Settings.sharedInstance.voiceSpeakAutomuted && Settings.sharedInstance.voiceOn) // If VoiceAutoMute announce it
                                speechString  =  Location.BandPubSpeech(alerts[i]) + "Auto Snoozed"
                            voiceSpeakAutomutedActive = true;
                        }
                        else->{}
                    }
                    // The alert object itself is marked and stored. Anything else holding it sees
                    // the mute reason and time.
                    val mutedAlert = alerts[i]
                    mutedAlert.muteReason = reason
                    mutedAlert.muteTime = now;
                    muteBand.add(mutedAlert)
                }
            }
            if (speechString!="") {
                // Set before speaking so updateAudioAlert waits for speech to start instead of
                // starting the clip.
                audioPlayerState = PlayerStateType.poiVoicePlayingStarted;
                speech(speechString)
            }

        }

}
