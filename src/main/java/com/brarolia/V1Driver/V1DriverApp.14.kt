package com.brarolia.V1Driver

import android.app.Application
import android.media.AudioManager
import android.os.Handler
import com.brarolia.V1Driver.ESPLibrary.data.AlertData
import com.brarolia.V1Driver.Settings.Companion.vprint
import java.util.Date

// This file is an excerpt of the V1DriverApp class. It holds the code that takes in
// alert table packets, filters and classifies the alerts, applies snooze and
// mute rules, and updates the alert observers and the UI.
// Members used here but declared in other parts of the class:
//   fun refreshStatus(notifyme: Boolean)
//   fun getPrioritizedAlert(alerts: List<Alert>): List<Alert>
//   fun GPSInitialize(why: String)
//   fun resetMuteButton(snooze: Boolean, urgent: Boolean)
//   fun smartMuteOn(): Boolean
//   fun smartMuteOffFiltered(alerts: List<Alert>)
//   fun notify(message: String, priority: Boolean, category: NotificationType, enableSound: Boolean): Boolean
//   fun matchBand(alerts: List<Alert>, bandToMatch: Alert): Boolean
//   fun matchFrequency(alerts: List<Alert>, freqToMatch: Alert): Boolean
//   fun snoozed(): Boolean
//   fun CheckSavvy(): Boolean
//   fun TestHit(alert: Alert, activeBand: Boolean, savvyHit: Location.HitType): Location.HitType
//   fun timeNow(): Double
//   class ObservableAlerts
//   class ObservableRecordsDouble
class V1DriverApp : Application(), AudioManager.OnAudioFocusChangeListener {
    enum class RecorderMode {
        stop,
        play,
        record,
        pause
    }

    companion object {
        private var mUiHandler: Handler? = null
        private var destination: Byte? = null

       private var timerTick: Int = 0
       private var timerTickEvent: Int = 0
       private var timerTickData: Int = 0
       private var timerTickAlert: Int = 0
       private var currentAccuracy: Double = Double.POSITIVE_INFINITY
       private lateinit var alertsObserver: ObservableAlerts
       private lateinit var recordsTimeWidthObserver: ObservableRecordsDouble
       private var currentSpeed: Double = Double.NEGATIVE_INFINITY
       private lateinit var m_handler: Handler
       private var lastLocationUpdate: Double = 0.0
       private var locationManagerHighAccuracy = false
       private var lastPoorAccuracy = false
       private var lastConnectTime: Double = 0.0
       private var lastHitTime: Double = 0.0
       private lateinit var lastData: String
       private lateinit var alertCache: AlertCache
       private lateinit var muteBand: MutableList<Alert>
       private lateinit var lockBand: MutableList<Alert>
       private lateinit var recorder: RecorderLockable
       private lateinit var recorderOn: RecorderMode

       private var muteButtonUpdate: List<Alert>? = null
       private var savvyOverideSliderPosition = 0.0F
       private var savvyHardwareOverrideSet = false
       private var snooze = false
       private var lastAutoMuteTime: Double? = null
    }

    private lateinit var m_dataAlertTimeoutTask: Runnable

    /**
     * Returns true when the position cannot be trusted for GPS muting, either because the radius
     * is too large or because no fix has arrived within maxTimeGPS.
     */
    fun isPoorGPSAccuracy(shouldNotify: Boolean): Boolean {
        // Without high-accuracy location updates, accuracy always counts as poor, except while
        // replaying a recording.
        if (!locationManagerHighAccuracy && recorderOn != RecorderMode.play) {
            return true
        }
        // A NaN accuracy compares false here, so it falls through to the staleness check and is
        // then caught by the isFinite test below. The initial POSITIVE_INFINITY counts as poor.
        var poorAccuracy = currentAccuracy > Settings.sharedInstance.minMetersGPS
        if (!poorAccuracy) {
            val now = timeNow()
            val notUpdating = now - lastLocationUpdate
            poorAccuracy =
                notUpdating >= Settings.sharedInstance.maxTimeGPS
            if (poorAccuracy) {
                if (
                    Settings.sharedInstance.notifyOnGPSStatusOn &&
                    shouldNotify
                ) {
                    val msg = "GPS not updating for $notUpdating Sec ${Date()}"
                    notify(msg, true, NotificationType.message, true)
                }

                // Setting debug bit 8 stops the location restart, and it never happens during
                // playback.
                if (
                    ((Settings.sharedInstance.debugMask) and 8) == 0 &&
                    recorderOn != RecorderMode.play
                ) {
                    GPSInitialize("isPoorGPSAccuracy [Not Supported]")
                    vprint(
                        "${"GPS High Accuracy On due to Not Updating"}" +
                                " ${notUpdating}s >= ${Settings.sharedInstance.maxTimeGPS}s" +
                                " currentAccuracy:${Location.RadiusStr(currentAccuracy)}" +
                                " currentSpeed: ${Location.SavvySetSpeedStr(currentSpeed.toFloat())}"
                    )
                }
                // Restarting the staleness clock and clearing accuracy to NaN means this alert
                // fires once per maxTimeGPS period. Later calls report poor accuracy until a
                // finite accuracy is stored again.
                lastLocationUpdate = now
                currentAccuracy = Double.NaN
            } else {
                // no accuracy known yet counts as poor
                poorAccuracy = !currentAccuracy.isFinite()
            }
        }
        // Only a change of state is reported. Calls with shouldNotify false never update
        // lastPoorAccuracy, so they cannot swallow a transition.
        if (shouldNotify && lastPoorAccuracy != poorAccuracy) {
            if (Settings.sharedInstance.notifyOnGPSStatusOn) {
                val msg = "GPS accuracy ${if (poorAccuracy) "Poor " else "Good "}${Location.RadiusStr(currentAccuracy)} ${Date()}"
                vprint(msg)
                notify(msg, true, NotificationType.message, true)
            }
            lastPoorAccuracy = poorAccuracy
        }
        return poorAccuracy
    }

    /**
     * Rearms the alert-data timeout on every table when a destination is set. Removing the old
     * callback first keeps only one pending, and seconds are scaled to milliseconds (5 gives
     * 5000). Without a destination, tables are ignored unless replaying.
     */
    fun didReceiveAlertTable(collection: ArrayList<AlertData>) {
        if (destination != null){
            m_handler.removeCallbacks(m_dataAlertTimeoutTask)
            m_handler.postDelayed(m_dataAlertTimeoutTask, Settings.sharedInstance.timeoutAlertDataSecs.toLong() * 1000L)
        } else if (recorderOn != RecorderMode.play) {
           return
       }

       // An empty table still counts as fresh data for the tick counters, but nothing is sent to
       // the UI.
       timerTick = 0
       timerTickAlert = 0
       if (collection.count() == 0) {
           return
       }
       // If mUiHandler is null the table is dropped.
       mUiHandler?.post { didReceiveAlertTableUI(collection) }
    }

    /**
     * Classifies each alert, applies snooze rules, feeds the cache and updates observers. It runs
     * on the UI handler.
     */
    fun didReceiveAlertTableUI(collection: ArrayList<AlertData>) {
         val bands = mutableListOf<Alert>()
        for (alertData in collection) {
            // An entry needs at least one band and at least one direction.
            if (!(alertData.bandArrowData.kBand || alertData.bandArrowData.kaBand || alertData.bandArrowData.xBand || alertData.bandArrowData.kuBand || alertData.bandArrowData.laser) ||
                !(alertData.bandArrowData.front || alertData.bandArrowData.side || alertData.bandArrowData.rear)) {
                vprint("BadBand Packet ignored")
                if ((Settings.sharedInstance.debugMask) and 0x800 != 0) {
                    lastData = "Bad Data"
                    timerTickData = 0
                    refreshStatus(false)
                }
                // without the 0x80 debug bit a bad packet drops the whole table
                if ((Settings.sharedInstance.debugMask) and 0x80 == 0) {
                    return
                }
                // With debug bit 0x80 set, checking stops at the first bad entry, and the loop
                // below skips bad entries one by one.
                break
            }
        }

         lastHitTime = timeNow()
         timerTickEvent = 0
         var updateLastData: String? = null
         var isQuiet = true
       for (alertData in collection) {
           // With bit 0x80 clear, every entry passes, because the check above already returned on
           // any bad one.
           if ((Settings.sharedInstance.debugMask) and 0x80 == 0
               || ((alertData.bandArrowData.kBand || alertData.bandArrowData.kaBand ||
                           alertData.bandArrowData.xBand || alertData.bandArrowData.kuBand ||
                           alertData.bandArrowData.laser)
               && (alertData.bandArrowData.front || alertData.bandArrowData.side || alertData.bandArrowData.rear))
           ) {
               var alert = Alert(
                   Settings.sharedInstance.bandBoolEnum(alertData.bandArrowData), 
                   alertData.frequency, 
                   alertData.getNumBarGraphLED(alertData.orientation), 
                   alertData.rearSignalStrength, 
                   alertData.frontSignalStrength, 
                   Location.HitType.unknown, 
                   alertData.orientation.ordinal,
                   lastHitTime,
                   0.0,
                   0.0,
                   0.0,
                   0.0,
                   false,
                   1,
                   Location.HitType.unknown,
                   false,
                   null
               )

               if (alert.band == band.laser) {
                   alert.normal = 4.0
               }

               if (recorderOn == RecorderMode.record) {
                   recorder.add(RecorderEvent(lastHitTime, RecorderEvent.EventType.alertEvent, alert))
               }

               if ((Settings.sharedInstance.debugMask) and 4 != 0) {
                   vprint(alert.toString())
               }

               // for calucating the real meat of this app per alert gets complicated
               if (alert.band != band.badBand) {
                   // A band not active for GPS is still treated as active when its alert matches
                   // the lock list.
                   var activeBand = Settings.sharedInstance.activeGPSBand(alert.band)
                   if (!activeBand) {
                       if (matchBand(lockBand, alert)) {
                           activeBand = true
                       }
                   }
                   // filters did not eliminate it, see if we know it is a savvy spot or in poor accuracy location
                   // check to see if savvy is in use and not on mute
                   if (
                       Settings.sharedInstance.activeSavvyBand(alert.band) &&
                       savvyOverideSliderPosition > 0.0
                   ) {
                       // A hardware override takes precedence, and GPS accuracy is not consulted
                       // in that case.
                       if (savvyHardwareOverrideSet) {
                           if (CheckSavvy()) {
                               alert.hit = Location.HitType.savvyHardMute
                           }
                       } else if (isPoorGPSAccuracy(true)) {
                           // do not know Savvy can not do savvy
                           if (
                               lastConnectTime + Settings.sharedInstance.savvyWarmup >=
                               timeNow()
                           ) {
                               alert.hit = Location.HitType.savvyWarmup
                           } else {
                               alert.hit = Location.HitType.poorGPS
                           }
                       } else {
                           // ask savvy alert engine if this alert is mute
                           if (CheckSavvy()) {
                               alert.hit = Location.HitType.savvyMute
                           }
                       }
                   }

                   // check for out of band k
                   if (
                       Settings.sharedInstance.kOutOfBandOn &&
                       alert.band == band.k
                   ) {
                       // A frequency of 24150 gives 24.15 for comparison with the bounds. This
                       // overrides any savvy result set above.
                       val k: Double = 1.0 * alert.frequency / 1000.0
                       if (k < Settings.sharedInstance.kOutOfBoxLow || k > Settings.sharedInstance.kOutOfBoxHigh) {
                           alert.hit = Location.HitType.kOutOfBox
                       }
                   }


                   // last chance if we have not hit it (locked, user mute, etc) and
                   // we are suspected POOR gps accuracy then hit it
                   if (alert.hit == Location.HitType.unknown) {
                       if (isPoorGPSAccuracy(true)) {
                           alert.hit = Location.HitType.poorGPS
                       }
                   }

                   // if it was a savvy MUTE, then let the GPS engine train off it, but always mute
                   if (alert.hit == Location.HitType.savvyMute
                       || alert.hit == Location.HitType.savvyHardMute
                       || alert.hit == Location.HitType.kOutOfBox
                   ) {
                       // TestHit still sees these alerts, but its result is discarded so the mute
                       // type stays. Alerts marked poorGPS or savvyWarmup skip TestHit entirely.
                       TestHit(alert, activeBand, alert.hit)
                   } else if (alert.hit == Location.HitType.unknown) {
                       alert.hit = TestHit(alert, activeBand, alert.hit)
                   }
                   bands.add(alert)
                   // Muted types give no status text and leave isQuiet alone. Any other hit makes
                   // the table not quiet.
                   val hitData: String? = when (alert.hit) {
                       Location.HitType.gpsMute,
                       Location.HitType.gpsMuteDem,
                       Location.HitType.userLock,
                       Location.HitType.userLockPend,
                       Location.HitType.savvyMute,
                       Location.HitType.kOutOfBox,
                       Location.HitType.savvyHardMute,
                       Location.HitType.savvyWarmup -> {
                           null
                       }

                       Location.HitType.gpsMuteLocked -> {
                           timerTickData = 0
                           "GPS Locked"
                       }

                       Location.HitType.new_ -> {
                           timerTickData = 0
                           isQuiet = false
                           "GPS New"
                       }

                       Location.HitType.learning -> {
                           timerTickData = 0
                           isQuiet = false
                           "GPS Learning"
                       }

                       else -> {
                           isQuiet = false
                           null
                       }
                   }
                   // Null entries before the first text are ignored. After a text is set, any
                   // different value, including null, gives "Multiple Changes". For example, null
                   // then "GPS New" gives "GPS New", while "GPS New" then null gives "Multiple
                   // Changes".
                   if (updateLastData == null) {
                       updateLastData = hitData
                   }
                   if (updateLastData != hitData) {
                       updateLastData = "Multiple Changes"
                   }
               }
           }
       }

         if (recorderOn == RecorderMode.record) {
             recorder.pruneRecorder()
             // dvrWindow is scaled by 60, so 5 gives a 300 window.
             recordsTimeWidthObserver.setRecorder(Pair(recorder.safeClone(), Settings.sharedInstance.dvrWindow.toDouble()*60.0))
         }

         // determine if we are snoozed or not
         var hitSnooze = Location.HitType.unknown
         snooze = snoozed()
         // Snooze holds only if every alert is k or laser with a frequency on the mute list. Any
         // other alert cancels it.
         if (!isQuiet && snooze) {
             hitSnooze = Location.HitType.autoSnooze
             for (i in bands.indices) {
                 when (bands[i].band) {
                     band.k,
                     band.laser -> {
                         if (!matchFrequency(muteBand, bands[i])) {
                             snooze = false
                             hitSnooze = Location.HitType.cancelSnooze
                         }
                     }
                     else -> {
                         snooze = false
                         hitSnooze = Location.HitType.cancelSnooze
                     }
                 }
                // Each alert takes the snooze state as of its position, so alerts before a
                // cancelling one keep autoSnooze.
                bands[i].hit = hitSnooze
             }
             // The table becomes quiet only if no alert cancelled the snooze.
             isQuiet = snooze
         }

         // update alert table in memory and fire events
         alertCache.AddAlert(bands)
         // The smoothed cache output, not this table alone, drives priority, mute and
         // notifications.
         val alerts: List<Alert> = alertCache.GetSmoothedAlert()
         val topAlerts = getPrioritizedAlert(alerts)
         muteButtonUpdate = topAlerts

         // When no alert produced status text, the previous lastData is kept.
         if (updateLastData != null) {
             lastData = updateLastData
         }

         // make visual changes / notifications to these changes
         if (isQuiet) {
             smartMuteOn()
             lastAutoMuteTime = null
         } else {
             smartMuteOffFiltered(alerts)
             refreshStatus(true)
         }

         // ok we have a real data update, lets send out notifications
         if (
            topAlerts.size > 0 &&
             Settings.sharedInstance.activeNotifyBand(topAlerts[0].band) &&
            lastHitTime > alertsObserver.getUpdated() + 1.0
         ) {
             alertsObserver.setAlerts(Pair(topAlerts, alerts.size))
             alertsObserver.setUpdated(lastHitTime)

             mUiHandler?.post {
                 V1DForegroundService.updateNotification(Pair(topAlerts, alerts.size), applicationContext)
             }

         }

         // Cancelling a snooze resets the mute button as urgent.
         if (hitSnooze == Location.HitType.cancelSnooze) {
             resetMuteButton(false, true)
         }

         refreshStatus(false)
    }
}
