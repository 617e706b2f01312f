package com.brarolia.V1Driver

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Process
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.WindowManager
import android.widget.Toast
import kotlin.properties.Delegates

class V1DriverApp : Application(), AudioManager.OnAudioFocusChangeListener {

    class ObservableRefresh {
        val refreshObservers: MutableList<(Boolean) -> Unit> = ArrayList()

        /**
         * Observers run synchronously on the setter's thread, in the order they were added, on
         * every assignment, even when the new value equals the old one.
         */
        var flag: Boolean by Delegates.observable(true)
        { property, oldValue, newValue ->
            for (observer in refreshObservers) {
                observer(newValue)
            }
        }
    }

    class ObservableDouble {
        val doubleObservers: MutableList<(Double?) -> Unit> = ArrayList()

        /**
         * Starts at 0.0, not null. Observers only hear about later assignments, never the initial
         * value.
         */
        var cursor: Double? by Delegates.observable<Double?>(0.0)
        { property, oldValue, newValue ->
            for (observer in doubleObservers) {
                observer(newValue)
            }
        }
    }

    class ObservableAlerts {
        var updated = 0.0

        val alertObservers: MutableList<(Pair<List<Alert>, Int>) -> Unit> = ArrayList()

        /**
         * Starts as an empty alert list with count 0 until the first assignment.
         */
        var alerts: Pair<List<Alert>, Int> by Delegates.observable(Pair<List<Alert>, Int>(ArrayList(), 0))
        { property, oldValue, newValue ->
            for (observer in alertObservers) {
                observer(newValue)
            }
        }
    }

    class ObservableRecords {
        val recordObservers: MutableList<(Pair<List<RecorderEvent>, Boolean>) -> Unit> = ArrayList()

        var recorder: Pair<List<RecorderEvent>, Boolean> by Delegates.observable(Pair(emptyList(), false))
        { property, oldValue, newValue ->
            for (observer in recordObservers) {
                observer(newValue)
            }
        }
    }

    class ObservableRecordsDouble {
        val recordObservers: MutableList<(Pair<List<RecorderEvent>, Double>) -> Unit> = ArrayList()

        var recorder: Pair<List<RecorderEvent>, Double> by Delegates.observable(Pair(emptyList(), 0.0))
        { property, oldValue, newValue ->
            for (observer in recordObservers) {
                observer(newValue)
            }
        }
    }

    enum class CheckStates {
        ResetDisplay, UserAsk, UserStart, UserDone,
        SerialAsk, SerialStart, SerialDone,
        V1VersionAsk, V1VersionStart, V1VersionDone,
        LEVersionAsk, LEVersionStart, LEVersionDone,
        AllDone
    }

    enum class PlayerStateType { brap, voice, voicePlaying, voicePlayingStarted, silence, stop, stopFull, stopFullVoice, startUpVoice, startUpVoicePlaying, startUpVoicePlayingStarted, poiVoice, poiVoicePlaying, poiVoicePlayingStarted, startUp, startUpPlaying, off }

    enum class ConnectedType { bt_Online, v1_Online, bt_Trying, bt_OffLine, userOff, userOn, notFound, powerOff, v1_Lost, excluded, v1_Trying, bt_Init, bt_Pre, bt_Found, bt_trig, bt_retry, v1_time, bt_time, v1_bad, bt_fail, v1_wait, bt_batt, userExp }

    enum class RecorderMode { stop, play, record, pause }

    enum class ModeType { ModeC, Modec, ModeL, ModeA, Model, ModeU, Modeu, ModeN }

    companion object {
        lateinit var TAG: String
            private set

        var alertDialogMain: AlertDialog? = null
        var alertDialogSettings: AlertDialog? = null
        var alertDialogMap: AlertDialog? = null
        var instance: V1DriverApp? = null
            private set
        val samsung = Build.MODEL.toUpperCase().substring(0, 7)
        val samsungLEHack = false
        var snooze = false
        var startedTime = 0.0
        var mUiHandler: Handler? = null
        val preferenceTipShownList = listOf("InstructionsTipShown", "AmbientTipShown", "SoundTipShown", "DisplayTipShown", "SettingsTipShown", "MapTipShown", "RecordsTipShown")

        val themeObserver =         ObservableTheme()
        val locationObserver =      ObservableLocation()
        val databaseInvalidateObserver = ObservableLocation()
        val databaseImmediateObserver =  ObservableLocation()
        val refreshObserver =       ObservableRefresh()
        val timerObserver =         ObservableDouble()
        val recordsObserver =        ObservableRecords()
        val recordsTimeWidthObserver =        ObservableRecordsDouble()

        val alertsObserver =            ObservableAlerts()

        /**
         * The value is rounded to a whole number in the default locale. For example, a position of
         * 40 with a factor of 1.5 gives "60".
         */
        val savvyOverideSliderStr : String
            get() = String.format("%.0f", getSavvyOverideSliderPosition() * Settings.sharedInstance.speedConversionToMetric)


        fun alertOK(title: String, message: String) {
            if (MainNavigationActivity.instance != null) {
                alertDialogMain = android.app.AlertDialog.Builder(MainNavigationActivity.instance).create()
                alertDialogMain!!.setTitle(title)
                alertDialogMain!!.setMessage(message)
                alertDialogMain!!.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", DialogInterface.OnClickListener { dialog, which -> })
                // Showing the dialog can throw BadTokenException if the activity's window is no
                // longer valid. It is logged rather than rethrown.
                try {
                    alertDialogMain!!.show()
                } catch (e: WindowManager.BadTokenException) {
                    Settings.vprint(e.toString())
                }
            } else {
                // Without an activity to host a dialog, a toast on the application context is
                // shown instead.
                Toast.makeText(instance, title + "\r\n" + message, Toast.LENGTH_LONG).show()
                Settings.vprint("AlertOK", title, message)
            }
        }

        fun vibrateNow(context: Context, milliseconds: Long) {

            // VibrationEffect needs API 26. Older devices use the deprecated vibrate(long).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                val effect = VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE)
                vibrator.vibrate(effect)
            } else {
                //deprecated in API 26
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(milliseconds)
            }
        }

        fun restartDelayed(delay : Int, restart : Boolean) {

            // The flag is cleared before the toast and finish, so it is already false by the time
            // the delayed exit or kill runs.
            Settings.sharedInstance.running = false
            val msg = when (restart)
            {
                true  -> "V1Driver Restarting"
                false -> "V1Driver Shutdown"
            }
            Toast.makeText(V1DriverApp.instance, msg, Toast.LENGTH_LONG).show()

            MainNavigationActivity.instance?.finish()

            mUiHandler?.postDelayed({
                        when (restart)
                        {
                            true -> {
                                val mPendingIntentId = 123456
                                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the
                                // same request code, so only this launch intent is scheduled.
                                val mPendingIntent = PendingIntent.getActivity(V1DriverApp.instance, mPendingIntentId, Intent(V1DriverApp.instance, MainNavigationActivity::class.java),  PendingIntent.FLAG_CANCEL_CURRENT)
                                val mgr = V1DriverApp.instance!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                // The alarm fires the launch intent right away through the system,
                                // so the activity starts again after System.exit ends this
                                // process.
                                mgr.set(AlarmManager.RTC, System.currentTimeMillis(), mPendingIntent);
                                System.exit(0)
                            }
                            false -> {
                                Process.killProcess(Process.myPid())
                            }
                        }
                    },  delay.toLong() * 1000L)
        }

    }
}
