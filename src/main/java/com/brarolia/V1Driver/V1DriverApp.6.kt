package com.brarolia.V1Driver

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import com.brarolia.V1Driver.ESPLibrary.bluetooth.ConnectionType
import java.util.Date

class V1DriverApp : Application(), AudioManager.OnAudioFocusChangeListener {
    var mAudioManagerPreviousVolume: Int = 0
    var mAudioManagerPreviousMode: Int = 0
    var mAudioManagerPreviousSpeakerOn: Boolean = false
    var mSpeakerOnlyOn: Boolean = false

    lateinit var mAudioManager: AudioManager
    var mFocusLock: Any = Any()
    var mPlaybackDelayed: Boolean = false
    var mPlaybackNowAuthorized: Boolean = false
    var mResumeOnFocusGain: Boolean = false

    var lastMode: Int = 0
    var lastSpeakerOn: Boolean = false

    enum class ConnectedType {
        bt_Online, v1_Online, bt_Trying, bt_OffLine, userOff, userOn, notFound, powerOff, v1_Lost, excluded, v1_Trying, bt_Init, bt_Pre, bt_Found, bt_trig, bt_retry, v1_time, bt_time, v1_bad, bt_fail, v1_wait, bt_batt,
        userExp,
    }

    fun connect(whom: String) {
        // Nothing connects until an acceptance date is recorded. The status shows the wait and the
        // method returns early.
        if (Settings.sharedInstance.acceptanceDate == "") {
            lastData = "Eula wait"
            disconnectedStatus = ConnectedType.v1_wait
            refreshStatus(false)
            return
        }

        if (BuildConfig.FLAVOR == "free") {
            // 1000 * 60 * 60 * 24 * 14 = 1,209,600,000 ms, fourteen days, which still fits in an
            // Int before it is added to the Long install time.
            val deadline = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).firstInstallTime + 1000 * 60 * 60 * 24 * 14 // two weeks
            val deadline2 = BuildConfig.buildTime + 1000 * 60 * 60 * 24 * 14 // can't beat the build date, two weeks
            val now = Date().time
            // The trial timeout is reset only when both fourteen-day windows have passed, the one
            // from first install and the one from the build time. Reinstalling alone cannot
            // restart it.
            if (now > deadline) if (now > deadline2) instance!!.resetTrialTimeout()
        }
        if (!checkLocationPermission(false)) {
            lastData = "Permission Wait"
            disconnectedStatus = ConnectedType.v1_wait
            refreshStatus(false)
            return
        }

        // Any running monitor is shut down before a new attempt, so two monitors never overlap.
        shutdownBluetoothConnectionMonitor(whom + " connect()")

        lastData = "Trigger by " + whom
        connectedStatus = ConnectedType.bt_Init

        Settings.vprint(lastData, connectedStatus.toString() + " " + disconnectedStatus)
        refreshStatus(false)

        // A device left by the LE broadcast receiver is connected to directly and then cleared, so
        // it is used once. Otherwise a normal start runs with low power off and the scan not
        // skipped.
        if (BluetoothOreoLEBroadcastReceiver.bluetoothLEBroadcastReceiverSleepDevice != null) {
            Settings.sharedInstance.bluetoothMACAddress = BluetoothOreoLEBroadcastReceiver.bluetoothLEBroadcastReceiverSleepDevice!!.address
            handleBluetoothCallback(BluetoothOreoLEBroadcastReceiver.bluetoothLEBroadcastReceiverSleepDevice!!, ConnectionType.V1Connection_LE, "BluetoothLEBroadcastReceiverSleep")
            BluetoothOreoLEBroadcastReceiver.bluetoothLEBroadcastReceiverSleepDevice = null
        } else {
            onCreateV1(false, false) // low power off, no skip scan
        }
        refreshStatus(false)

        if (Settings.sharedInstance.debugGPSAlwaysOn) GPSInitialize("connect debugGPSAlwaysOn [$whom]")
    }

    fun snoozeAction() {
        snoozed()
        smartMuteOn()
        refreshStatus(false)
    }

    fun lockAction() {
        // The first lock takes the smoothed alerts, falling back to the last snoozed alerts. If
        // both are empty nothing is locked and no state changes.
        if (lockBand.size == 0) {
            lockBand = alertCache.GetSmoothedAlert()
            if (lockBand.size == 0) {
                if (lastSnoozeAlerts.size == 0) return
                lockBand = lastSnoozeAlerts
            }

            // Only bands locked by a fresh lock are passed to TestHit. Later presses just merge
            // new bands.
            for (lb in lockBand) TestHit(lb, true, Location.HitType.unknown)
        } else {
            val smoothed = alertCache.GetSmoothedAlert()
            // Only smoothed alerts that matchBand does not already find in lockBand are added, so
            // repeated presses add no duplicates.
            for (i in 0 until smoothed.size) if (!matchBand(lockBand, smoothed[i])) lockBand.add(smoothed[i])
        }

        lockEnabled = true
        lastHitTime = timeNow()
        timerTickEvent = 0
        refreshStatus(false)

        muteButtonMuteActive = "Locked " + Companion.bandsToString(lockBand)
    }

    fun isCarUiMode(c: Context): Boolean {
        return (c.getSystemService(UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_CAR
    }

    fun playbackNow(message: String) {
        Settings.vprint("playBackNow")
        speechReal(message)
    }

    private fun setupAudioManager() {
        // The mode and speaker state are saved here and put back by unTargetAudio.
        mAudioManagerPreviousMode = mAudioManager!!.mode
        mAudioManagerPreviousSpeakerOn = mAudioManager!!.isSpeakerphoneOn

        if (Settings.sharedInstance.speakerOnlyOn || (Settings.sharedInstance.speakerAutoOn && mAudioManager!!.mode != AudioManager.MODE_IN_CALL && !mAudioManager!!.isMusicActive && !isCarUiMode(applicationContext))) {
            // The flag stops the speaker route from being switched again while it is already on.
            if (!mSpeakerOnlyOn) {
                mAudioManager!!.isSpeakerphoneOn = true
                mAudioManager!!.mode = AudioManager.MODE_IN_COMMUNICATION
                mSpeakerOnlyOn = true
            }
        }

        // volume is adjusted only when allowed by the user or the debug mask
        if (!mSpeakerOnlyOn && Settings.sharedInstance.soundVolume > 0 && (Settings.sharedInstance.allowVolumeAdjustOn || Settings.sharedInstance.debugMask and 0x40000 != 0)) {
            // Scales the music stream maximum by soundVolume / 10 and truncates. With a maximum of
            // 15 and soundVolume 6, 15 * 0.6 gives 9.
            val absVolume = (mAudioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (Settings.sharedInstance.soundVolume / 10f)).toInt()
            // The volume is read just before it is changed. unTargetAudio restores it only when
            // the speaker route was not used.
            mAudioManagerPreviousVolume = mAudioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)

            mAudioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, absVolume, 0)
        }
    }


    fun pausePlayback() {
        Settings.vprint("playBackPause")
    }

    private fun unTargetAudio() {
        // This restore runs before the authorization check, so it happens even when focus is not
        // held.
        if (mSpeakerOnlyOn) {
            mSpeakerOnlyOn = false
            mAudioManager!!.mode = mAudioManagerPreviousMode
            mAudioManager!!.isSpeakerphoneOn = mAudioManagerPreviousSpeakerOn
            Settings.vprint("Speaker Settings Restored")
        } else if (Settings.sharedInstance.soundVolume > 0 && (Settings.sharedInstance.allowVolumeAdjustOn || Settings.sharedInstance.debugMask and 0x40000 != 0)) {
            mAudioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManagerPreviousVolume, 0)
        }

        if (!mPlaybackNowAuthorized) {
            Settings.vprint("unTargetAudio already unauthorized")
            return
        }

        val mPlaybackAttributes =
                when (Settings.sharedInstance.soundMode) {
                    0 -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                    1 -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                    2 -> AudioManager.AUDIOFOCUS_GAIN
                    else -> -1
                }


        // In AUDIOFOCUS_GAIN mode focus is never abandoned through the manager. The result is
        // taken as granted.
        var res: Int = AudioManager.AUDIOFOCUS_REQUEST_GRANTED // assume for manual focus handling
        if (mPlaybackAttributes != AudioManager.AUDIOFOCUS_GAIN) res = mAudioManager!!.abandonAudioFocus(this)

        // Every result clears authorization, so the next targetAudio always asks again.
        synchronized(mFocusLock!!) {
            when (res) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                    Settings.vprint("abandonAudioFocus AUDIOFOCUS_REQUEST_FAILED")
                    mPlaybackNowAuthorized = false
                }
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    Settings.vprint("abandonAudioFocus AUDIOFOCUS_REQUEST_GRANTED")
                    mPlaybackNowAuthorized = false
                }
                else -> {
                    Settings.vprint("abandonAudioFocus Unexpected result", res.toString())
                    mPlaybackNowAuthorized = false
                }
            }
        }
    }

    private fun targetAudio(message: String) {
        // With focus already held the message is spoken at once, with no new request and no new
        // audio setup.
        if (mPlaybackNowAuthorized) {
            Settings.vprint("requestAudioFocus AUDIOFOCUS_REQUEST_GRANTED Already Granted", "($message)")
            if (message != "") playbackNow(message)
            return
        }

        mPlaybackNowAuthorized = false

        val mStream =
                when (if (Settings.sharedInstance.speakerOnlyOn) true else Settings.sharedInstance.speakerAutoOn && !mAudioManager!!.isMusicActive && !isCarUiMode(this))
                {
                    false -> AudioManager.STREAM_MUSIC
                    true -> AudioManager.STREAM_VOICE_CALL
                }
        val mPlaybackAttributes =
                when (Settings.sharedInstance.soundMode) {
                    0 -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                    1 -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                    2 -> AudioManager.AUDIOFOCUS_GAIN
                    else -> -1
                }

        var res: Int = AudioManager.AUDIOFOCUS_REQUEST_GRANTED // assume for manual focus handling
        // In AUDIOFOCUS_GAIN mode no focus request is made and the result is treated as granted.
        if (mPlaybackAttributes != AudioManager.AUDIOFOCUS_GAIN) res = mAudioManager!!.requestAudioFocus(this, mStream, mPlaybackAttributes)

        synchronized(mFocusLock!!) {
            when (res) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                    Settings.vprint("requestAudioFocus AUDIOFOCUS_REQUEST_FAILED " + (mStream == AudioManager.STREAM_MUSIC))
                    mPlaybackNowAuthorized = false
                }
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    Settings.vprint("requestAudioFocus AUDIOFOCUS_REQUEST_GRANTED " + (mStream == AudioManager.STREAM_MUSIC))
                    // Routing and volume are set before the first message plays, so that message
                    // uses them.
                    setupAudioManager()
                    if (message != "") playbackNow(message)
                    mPlaybackNowAuthorized = true
                }
                else -> {
                    Settings.vprint("requestAudioFocus Unexpected result", res.toString())
                }
            }
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                // After a transient loss, the next gain plays a catch-up message. A full loss
                // clears both flags, so no catch-up follows.
                if (mPlaybackDelayed || mResumeOnFocusGain) {
                    synchronized(mFocusLock!!) {
                        mPlaybackDelayed = false
                        mResumeOnFocusGain = false
                    }
                    playbackNow("Well that was a little late")
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                synchronized(mFocusLock!!) {
                    mResumeOnFocusGain = false
                    mPlaybackDelayed = false
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                synchronized(mFocusLock!!) {
                    mResumeOnFocusGain = true
                    mPlaybackDelayed = false
                }
            }
        }
    }


    /**** ALERT LOGIC START  */
    fun setupSound(activate: Boolean) {
        // Activating prepares the player before asking for focus. Deactivating shuts the player
        // down before the audio settings are undone and focus is released.
        if (activate) {
            ensureAudioPlayer()
            targetAudio("") // request audio focus and set up our sound devices
        } else {
            ensureAudioPlayerShutdown()
            unTargetAudio() // undo our sound devices and allow audio focus to others
        }
    }

    companion object {
        private var instance: V1DriverApp? = null

        private var timerTickEvent: Int = 0
        private var connectedStatus: ConnectedType = ConnectedType.bt_OffLine
        private var disconnectedStatus: ConnectedType = ConnectedType.bt_OffLine
        private var lastData = ""
        private var lastHitTime = 0.0
        private var alertCache = AlertCache()
        private var lastSnoozeAlerts: MutableList<Alert> = ArrayList()

        private var lockEnabled = false
        private var lockBand: MutableList<Alert> = ArrayList()

        private var muteButtonMuteActive: String? = null
    }
}
