package com.brarolia.V1Driver

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.speech.tts.TextToSpeech
import com.brarolia.V1Driver.ESPLibrary.ValentineClient
import com.brarolia.V1Driver.ESPLibrary.data.AlertData
import com.brarolia.V1Driver.ESPLibrary.data.InfDisplayInfoData
import com.brarolia.V1Driver.ESPLibrary.data.UserSettings

class V1DriverApp : Application(), AudioManager.OnAudioFocusChangeListener {
    companion object {
        private var timerTick = 0
        private var mUiHandler: Handler? = null
        private lateinit var currentUserBytes: UserSettings
        private lateinit var disconnectedStatus: ConnectedType
        private lateinit var connectedStatus: ConnectedType
        private lateinit var modeState: ModeType
        private lateinit var lastData: String

        private var v1MutedPrevious = false
        private var v1AlertedPrevious = false
        private var v1Muted = false
        private var v1Alerted = false
        private var v1KMuted = false
    }

    private var mValentineClient: ValentineClient? = null
    private var speechEngine: TextToSpeech? = null
    private var speechInitialized = false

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

    enum class ModeType {
        ModeC, Modec, ModeL, ModeA, Model, ModeU, Modeu, ModeN
    }


    fun didReceiveDisplayData(displayData: InfDisplayInfoData) {

        // Snapshot the last frame's flags before overwriting them, so the checks below compare
        // this frame against the previous one.
        v1MutedPrevious = v1Muted
        v1AlertedPrevious = v1Alerted

        v1Alerted = displayData.isActiveAlerts
        v1Muted = displayData.auxData.soft

        //behavioral key unmuting for BGK units only
        if (currentUserBytes.featureBGKMutingAsBoolean) {
            // K-mute is set only on the edge from unmuted to muted, and only when the previous
            // frame had no active alert.
            if ((!v1MutedPrevious) && (v1Muted) && (!v1AlertedPrevious)) {
                v1KMuted = true
                if ((Settings.sharedInstance.debugMask and 2) != 0)
                    Settings.vprint("V1KMute SET")
            }
            // Any unmuted frame clears K-mute, so it never outlives a single muted stretch.
            if (!v1Muted) {
                if ((v1KMuted) && ((Settings.sharedInstance.debugMask and 2) != 0))
                    Settings.vprint("V1KMute CLEAR")
                v1KMuted = false
            }
        }

        // This must run before the connection check below, because the first display frame in
        // bt_Online with v1_wait is what moves the state to v1_Online.
        if ((connectedStatus == ConnectedType.bt_Online) && (disconnectedStatus == ConnectedType.v1_wait)) {
            Settings.vprint(lastData, "$connectedStatus $disconnectedStatus")
            connectedStatus = ConnectedType.v1_Online
            V1DForegroundService.setBluetoothConnectionState(V1DForegroundService.ConnectStates.Connected)
            mUiHandler?.post {
                V1DForegroundService.updateForegroundNotification(
                    applicationContext,
                    NotificationType.bt,
                    "GPS & V1 Online...",
                    Color.RED
                )
            }
            lastData = "V1 online"
            refreshStatus(false)
        }

        // Until the promotion above has happened, frames are dropped and no mode, voice or alert
        // handling runs.
        if (connectedStatus != ConnectedType.v1_Online) {
            Settings.vprint("Received Display Data while not connected", "$connectedStatus $disconnectedStatus")
            return
        }

        val mode = displayData.getMode(null)

        if (mode.euroMode) {
            if (mode.customSweeps) {
                modeState = if (mode.allBogeysMode) {
                    ModeType.ModeC
                } else {
                    ModeType.Modec
                }
            } else {
                modeState = if (mode.allBogeysMode) {
                    ModeType.ModeU
                } else {
                    ModeType.Modeu
                }
            }
        } else {    // non-euro modes
            // These checks are not exclusive, so the last match wins: advanced logic beats logic,
            // which beats all-bogeys. If none match, modeState keeps its previous value.
            if (mode.allBogeysMode) {
                modeState = ModeType.ModeA
            }
            if (mode.logicMode) {
                modeState = ModeType.Model
            }
            if (mode.advLogicMode) {
                modeState = ModeType.ModeL
            }
        }

        if (CheckInitialize()) {
            if (Settings.sharedInstance.checkKBandEnabledOn) {
                when (modeState) {
                    ModeType.Modeu,
                    ModeType.Modec -> {
                        // Only the Modeu and Modec states trigger a mode change, and only when the
                        // K-band check setting is on.
                        mValentineClient!!.changeMode(1.toByte())
                    }
                    else -> {
                        // don't muck with other modes
                    }
                }
            }
            mUiHandler?.post {
                // Speech engine setup is posted to the UI handler rather than run on the calling
                // thread.
                ensureSpeechEngine()
            }
        }

        timerTick = 0
        setV1Display()

        displayData.signalStrengthData.b0
        displayData.signalStrengthData.b1
        displayData.signalStrengthData.b2
        displayData.signalStrengthData.b3
        displayData.signalStrengthData.b4
        displayData.signalStrengthData.b5
        displayData.signalStrengthData.b6
        displayData.signalStrengthData.b7

        // Mask bits are laser 1, Ka 2, K 4, X 8, Ku 16, front 32, side 64 and rear 128. Each later
        // match overwrites freq, so Ka plus X gives mask 10, freq x and bandcount 2.
        var bandcount = 0
        var freq = band.badBand
        var mask = 0

        if (displayData.bandAndArrowIndicator1.laser) {
            mask += 1
            freq = band.laser
            bandcount += 1
        }
        if (displayData.bandAndArrowIndicator1.kaBand) {
            mask += 2
            freq = band.ka
            bandcount += 1
        }
        if (displayData.bandAndArrowIndicator1.kBand) {
            mask += 4
            freq = band.k
            bandcount += 1
        }
        if (displayData.bandAndArrowIndicator1.xBand) {
            mask += 8
            freq = band.x
            bandcount += 1
        }
        if (displayData.bogeyCounterData1.dp) {
            mask += 16
            freq = band.ku
            bandcount += 1
        }

        // The second indicator is consulted only when the first shows no band, and it never adds
        // bits to mask.
        if (freq == band.badBand) {
            if (displayData.bandAndArrowIndicator2.kBand) {
                freq = band.k
                bandcount = 1
            } else {
                bandcount = 0
            }
            if (displayData.bandAndArrowIndicator2.kaBand) {
                freq = band.ka
                bandcount += 1
            }
            if (displayData.bandAndArrowIndicator2.xBand) {
                freq = band.x
                bandcount += 1
            }
            if (displayData.bandAndArrowIndicator2.laser) {
                freq = band.laser
                bandcount += 1
            }
        }

        if (freq == band.badBand)
            return

        var dir = direction.badDir
        var dircount = 0

        if (displayData.bandAndArrowIndicator1.front) {
            mask += 32
            dir = direction.front
            dircount += 1
        }
        if (displayData.bandAndArrowIndicator1.side) {
            mask += 64
            dir = direction.side
            dircount += 1
        }
        if (displayData.bandAndArrowIndicator1.rear) {
            mask += 128
            dir = direction.rear
            dircount += 1
        }

        if (dir == direction.badDir) {
            dircount = 0
            if (displayData.bandAndArrowIndicator2.front) {
                dir = direction.front
                dircount = 1
            }
            if (displayData.bandAndArrowIndicator2.side) {
                dir = direction.side
                dircount += 1
            }
            if (displayData.bandAndArrowIndicator2.rear) {
                dir = direction.rear
                dircount += 1
            }
        }

        // Reporting needs at least one band and at least one direction.
        if (dircount == 0 || bandcount == 0)
            return

        // a laser alert on the display is turned into a single-entry alert table
        if (displayData.bandAndArrowIndicator1.laser) {
            val angle: Byte
            val distance: Byte
            // A front arrow gives distance 100 and angle 200; any other direction swaps the two.
            if (dir == direction.front) {
                distance = 100
                angle = 200.toByte()
            } else {
                distance = 200.toByte()
                angle = 100.toByte()
            }
            // Masking with 0xe1 keeps only laser and the three arrow bits, so laser from the front
            // gives 33 and 33 and 0xe1 is still 33.
            val alertData = listOf<Byte>(1, 0, 1, angle, distance, (mask and 0xe1).toByte(), 0).toByteArray()

            val alert = AlertData()
            alert.buildFromData(alertData)
            val interim = ArrayList<AlertData>()
            interim.add(alert)
            didReceiveAlertTable(interim)
        }

    }

    private fun ensureSpeechEngine() {
        // The flag stops a new engine being created on every frame. It is set only in the init
        // callback, so repeated frames can arrive before initialization finishes.
        if (Settings.sharedInstance.voiceOn && !speechInitialized) {
            speechEngine = TextToSpeech(applicationContext) { i ->
                if (i == TextToSpeech.ERROR) {
                    Settings.vprint("Text to Speech not started $i")
                } else {
                    setSpeechInitialized(true)
                    // The progress listener is attached only after a successful init.
                    getSpeechEngine()!!.setOnUtteranceProgressListener(getSpeechListener())
                }
            }
        }
    }

    fun resourceToUri(context: Context, resID: Int): Uri {
        return Uri.parse("android.resource://${context.resources.getResourcePackageName(resID)}"
                + "/${context.resources.getResourceTypeName(resID)}"
                + "/${context.resources.getResourceEntryName(resID)}" )
    }

}
