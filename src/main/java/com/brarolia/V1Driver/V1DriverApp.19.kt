package com.brarolia.V1Driver

import android.app.Application
import android.app.NotificationChannel
import android.content.Intent
import android.location.LocationManager
import android.media.AudioManager
import com.google.android.gms.maps.model.LatLng
import com.brarolia.V1Driver.Settings.Companion.vprint
import com.brarolia.V1Driver.SwiftySunrise.SunPhase
import com.brarolia.V1Driver.SwiftySunrise.TwilightType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class V1DriverApp : Application(), AudioManager.OnAudioFocusChangeListener {
    lateinit var forsetat:ActivityMain
    lateinit var notifyChannel: NotificationChannel
    lateinit var createNotificationTime: String
    var mode = "None"
    var notifyMode = true
    var notifyCC = ""
    var notifyTop = ""
    var notifyBottom = ""
    var notifyDemoText:String? = null

    /**
     * The stored value "none" reads back as an empty string, so callers never see the literal
     * "none".
     */
    var testDemoText:String? = null
        get() = if (field == "none") {
            ""
        } else {
            field
        }

    enum class ModeType {
        ModeC, Modec, ModeL, ModeA, Model, ModeU, Modeu, ModeN
    }

    private var currentLog: MutableList<String> = mutableListOf()

    fun vprintTimer(value:String) {
        Settings.vprint(value)
    }

    fun refreshStatus(notifyme: Boolean) {


    }

    override fun onAudioFocusChange(focusChange: Int) {

    }

    /**
     * The backing mutable list is returned directly, so callers see entries added later.
     */
    fun getCurrentLog(): List<String> {
        return currentLog
    }

    fun sendDozenCommands() {

    }

    companion object {

        fun getTopWithChange(): String? {
            return top
        }

        var bottom = ""
        private var instance: V1DriverApp? = null

        fun setLastData(s: String) {


            // While pushAlertList contains "SETTINGS", messages containing "_" are dropped.
            // Everything else is always logged.
            if (Settings.sharedInstance.pushAlertList.contains("SETTINGS")) {
                if (s.contains("_")) {

                } else {
                    getDatabaseObserver().setLog(s)
                }
            } else {
                getDatabaseObserver().setLog(s)
            }

        }

        fun getLastLocation(): android.location.Location? {
            return lastLocation
        }

        fun setLastLocation(l: android.location.Location?) {
            lastLocation = l
        }

        fun getInstance(): V1DriverApp? {
            return instance
        }

        var eulaAok = false

        fun checkSunset(create: Boolean) {

            var theme = "day"

            // current time is our reference point
            val today = Date()
            val tomorrow = Date()
            // One day in milliseconds is 86,400,000, which still fits in Int.
            tomorrow.time = today.time + (1000 * 60 * 60 * 24)

            // 2 = automatic theme from sunrise/sunset
            if (Settings.sharedInstance.themeSetting == 2) {

                // The latest fix is copied into settings when there is one. Otherwise the sun
                // times use the location saved earlier.
                if (getLastLocation() != null) {

                    getLastLocation()?.let {
                        Settings.sharedInstance.lastLocation = LatLng(
                            it.latitude,
                            it.longitude
                        )
                    }

                }

                val sunRise = toSunPhase(
                    today, SunPhase.sunrise,
                    TwilightType.official, Settings.sharedInstance.lastLocation.latitude,
                    Settings.sharedInstance.lastLocation.longitude
                )
                val sunSet = toSunPhase(
                    today, SunPhase.sunset,
                    TwilightType.official, Settings.sharedInstance.lastLocation.latitude,
                    Settings.sharedInstance.lastLocation.longitude
                )

                val sunSetDelta: Int =
                    (1000 * 60 * Settings.sharedInstance.sunsetDelay)
                val sunRiseDelta: Int =
                    (1000 * 60 * (-Settings.sharedInstance.sunsetDelay))

                // Both phases are moved outward by sunsetDelay minutes, which widens the day
                // window at each end. For example, a delay of 30 gives 1,800,000 ms. The product
                // is Int, so a delay above about 35,791 minutes overflows.
                sunSet!!.time = sunSet.time + sunSetDelta
                sunRise!!.time = sunRise.time + sunRiseDelta

                // If the shifted sunset still falls before sunrise, it is moved a day later so
                // that sunrise to sunset forms one forward interval.
                val a: Boolean =
                    sunSet.compareTo(sunRise) < 0 //handle search for tomorrow case
                if (a) {
                    sunSet.time = sunSet.time + (1000 * 60 * 60 * 24) //add 24 hours
                }

                val b: Boolean = (today.compareTo(sunRise) > 0)
                val c: Boolean = (today.compareTo(sunSet) < 0)
                val d: Boolean = (tomorrow.compareTo(sunRise) > 0)
                val e: Boolean = (tomorrow.compareTo(sunSet) < 0)

                // Day if now lies inside that interval, or if the same moment a day later does.
                // The second test covers an interval that was pushed into tomorrow.
                if ((b && c) || (d && e))
                    theme = "day"
                else
                    theme = "night"

                if (Settings.sharedInstance.debugMask and 2 != 0) {
                    val dateFormat =
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    vprint("Local sunRise:", dateFormat.format(sunRise))
                    vprint("Local sunSet:", dateFormat.format(sunSet))
                    vprint("Local today:", dateFormat.format(today))
                    vprint("Local tomorrow:", dateFormat.format(tomorrow))
                    // rawOffset leaves out daylight saving, and integer division drops part hours,
                    // so +5:30 prints as 5.
                    vprint("Local timezone:", (GregorianCalendar().timeZone.rawOffset/(1000 * 60 * 60)).toString())
                    vprint(
                        "a,b,c,d,e:",
                        b.toString(),
                        c.toString(),
                        d.toString(),
                        e.toString(),
                        a.toString()
                    )

                    vprint("themeName:", theme)
                }
            } else {
                theme = Settings.sharedInstance.themeName
            }

            // Colors are reloaded only when the theme actually changes. The observer below is
            // still notified every time, together with the create flag.
            if (theme != Settings.sharedInstance.themeName) {
                //Changed so reload colors
                Settings.sharedInstance.themeName = theme
                instance!!.reloadColors(instance!!)
            }

            val uiThemeObserver: ObservableTheme = getThemeObserver()
            uiThemeObserver.setTheme(Pair(theme, create))
        }

        fun CleanRedundantHits(hitType: Location.HitType) {
            try
            {
                val l = AppDatabase.getAppDatabase().locationDao().poi(hitType.ordinal)
                var yankList: List<Location> = ArrayList()
                if (l.isNotEmpty()) {
                    // Sorting by latitude puts close pins next to each other, so each pin is only
                    // checked against the most recent kept pin. A removed pin never becomes the
                    // reference, so a chain of close pins cannot drift away from the first kept
                    // one.
                    val sortedLocations:List<Location> = l.sortedWith(compareBy(Location::latitude,Location::longitude))
                    var lastKeeper: Location? = null
                    for (location in sortedLocations) {
                        if (lastKeeper != null) {
                            val nextLocation = android.location.Location("CleanRedundantHits")
                            nextLocation.latitude = location.latitude
                            nextLocation.longitude = location.longitude
                            // A pin is removed only if it is within 0.45 × minMetersHit of the
                            // kept pin and also near it in band. For example, minMetersHit = 100
                            // gives 45 m.
                            if (lastKeeper.NearDistance(
                                    nextLocation,
                                    Settings.sharedInstance.minMetersHit * 0.45,
                                ) && lastKeeper.NearBand(
                                    location.frequency,
                                    Settings.sharedInstance.minHertzHit
                                )
                            ) {
                                yankList = yankList + location
                            } else {
                                lastKeeper = location
                            }
                        } else {
                            lastKeeper = location
                        }
                    }

                    if (yankList.isNotEmpty()) {
                        vprint("Found and Deleted " + yankList.size + " of " + hitType + " Pins")
                        AppDatabase.getAppDatabase().locationDao().deleteAll(yankList)
                        // A placeholder location is posted only to make observers reload after the
                        // delete.
                        getDatabaseImmediateObserver().setLocation(android.location.Location("CleanRedundantHits"))
                    }
                }
            } catch (e: Exception) {
                vprint("Error CleanRedundantHits $hitType $e")
            }
        }

        fun updateAllRecords(locationsArg: List<Location>?, minNumberHit: Int) : Boolean {

            lateinit var locations: List<Location>

            val start = timeNow()

            vprint("Database updateAllRecords Started")
            var promoted = false

            try {
                locations = locationsArg ?: AppDatabase.getAppDatabase().locationDao().all
                var yankList: List<Location> = ArrayList()
                for (location in locations) {
                    // The state column is stored as a HitType ordinal, so reordering that enum
                    // remaps every saved row. An out-of-range value throws here, and the catch
                    // below then abandons the whole pass with nothing written.
                    when (Location.HitType.values()[location.state]) {
                        Location.HitType.gpsMute -> {
                            // Promotion and demotion between gpsMute and learning hinge on
                            // occurance reaching minNumberHit. A demoted gpsMuteDem pin drops to
                            // demoted once visitdemoted falls below it.
                            if (location.occurance < minNumberHit) {
                                location.state = Location.HitType.learning.ordinal
                                yankList = yankList + location
                            }
                        }
                        Location.HitType.learning -> {
                            if (location.occurance >= minNumberHit) {
                                location.state = Location.HitType.gpsMute.ordinal
                                yankList = yankList + location
                            }
                        }
                        Location.HitType.gpsMuteDem -> {
                            if (location.visitdemoted < minNumberHit) {
                                location.state = Location.HitType.demoted.ordinal
                                yankList = yankList + location
                            }
                        }
                        else -> {
                            //None
                        }
                    }
                }
                if (yankList.isNotEmpty()) {
                    AppDatabase.getAppDatabase().locationDao().updateAll(yankList)
                    // When the caller passes its own list, it is left to the caller to notify
                    // observers, as promoteAllRecords does after its second pass.
                    if (locationsArg == null) {
                        getDatabaseImmediateObserver().setLocation(android.location.Location("updateAllRecords"))
                    }
                    promoted = true
                }
                else
                {
                    promoted = false
                }
                vprint(
                    "Database updateAllRecords Completed on " + yankList.size + " items of " + locations.size + " in " +
                            String.format("%.2f", timeNow() - start) + " Seconds"
                )
            } catch (e: Exception) {
                vprint("Error on update" + e.toString())
            }
            return promoted
        }

        fun promoteAllRecords() {

            val start = timeNow()
            lateinit var locations: List<Location>

            try {
                vprint("Database Promotion Started")
                locations = AppDatabase.getAppDatabase().locationDao().all

                vprint("Database Query " + locations.size + " in " + String.format(
                    "%.2f",
                    timeNow() - start
                ) + " Seconds")

                // This first pass changes state on the same objects held in locations, so the loop
                // below sees the new states. For example, a learning row that has just reached
                // minNumberHit is handled as gpsMute below.
                val updated = updateAllRecords(locations,Settings.sharedInstance.minNumberHit)

                var yankList: List<Location> = ArrayList()
                for (location in locations) {
                    var yanklocation = false
                    when (Location.HitType.values()[location.state]) {
                        Location.HitType.gpsMute -> {
                            when (Location.VisitType.values()[location.visitstate]) {
                                // A pending visit is counted once and then cleared back to
                                // unVisitedUnConfirmed, so the next pass does not count it again.
                                Location.VisitType.visitedUnConfirmed -> {
                                    location.visitcount++
                                    location.visitdate = timeNow()
                                    location.visitstate = Location.VisitType.unVisitedUnConfirmed.ordinal
                                    yanklocation = true
                                }
                                Location.VisitType.confirmed -> {
                                    location.visitstate = Location.VisitType.unVisitedUnConfirmed.ordinal
                                    yanklocation = true
                                }
                                Location.VisitType.unVisitedUnConfirmed -> {
                                }
                            }

                            // demote after too many unconfirmed visits or above 45000
                            if ((location.visitcount >= Settings.sharedInstance.minNumberHit) || (location.frequency > 45000)) {
                                location.visitdemoted++ //up one visit
                                location.visitcount = 0
                                // After minNumberHit demotions the pin becomes gpsMuteDem. Until
                                // then it drops back, and occurance is cleared so it has to be
                                // learned again.
                                if (location.visitdemoted >= Settings.sharedInstance.minNumberHit) {
                                    location.state = Location.HitType.gpsMuteDem.ordinal
                                    yanklocation = true
                                } else {
                                    location.state = if (Location.HitType.values()[location.state] == Location.HitType.new_) {
                                        Location.HitType.dud.ordinal
                                    } else {
                                        Location.HitType.demoted.ordinal
                                    }
                                    location.occurance = 0
                                    yanklocation = true
                                }
                            }
                        }
                        Location.HitType.new_, Location.HitType.learning -> {
                            when (Location.VisitType.values()[location.visitstate]) {
                                Location.VisitType.visitedUnConfirmed -> {
                                    location.visitcount++
                                    location.visitdate = timeNow()
                                    location.visitstate = Location.VisitType.unVisitedUnConfirmed.ordinal
                                    yanklocation = true
                                }
                                Location.VisitType.confirmed -> {
                                    location.visitstate = Location.VisitType.unVisitedUnConfirmed.ordinal
                                    yanklocation = true
                                }
                                Location.VisitType.unVisitedUnConfirmed -> {
                                }
                            }
                            // demote after too many unconfirmed visits or above 45000
                            if ((location.visitcount >= Settings.sharedInstance.minNumberHit) || (location.frequency > 45000)) {

                                location.visitdemoted++ //up one visit
                                location.visitcount = 0
                                if (location.visitdemoted >= Settings.sharedInstance.minNumberHit) {
                                    location.state = Location.HitType.gpsMuteDem.ordinal
                                    yanklocation = true
                                } else {
                                    // A new_ pin that gets demoted becomes dud, and a learning pin
                                    // becomes demoted.
                                    location.state = if (Location.HitType.values()[location.state] == Location.HitType.new_) {
                                        Location.HitType.dud.ordinal
                                    } else {
                                        Location.HitType.demoted.ordinal
                                    }
                                    location.occurance = 0
                                    yanklocation = true
                                }
                            }
                        }
                        Location.HitType.userLockPend -> {
                            // The lock is made final only after Persist reports that minHoursHit
                            // has passed.
                            if (location.Persist(Settings.sharedInstance.minHoursHit))
                            {
                                location.state = Location.HitType.userLock.ordinal
                                yanklocation = true
                            }
                        }
                        Location.HitType.userLock -> {
                            // A locked pin is always kept confirmed, and it is written only when
                            // it was not confirmed already.
                            if (location.visitstate != Location.VisitType.confirmed.ordinal) {
                                location.visitstate = Location.VisitType.confirmed.ordinal
                                yanklocation = true
                            }
                        }
                        else -> {
                            //None
                        }
                    }
                    if (yanklocation) yankList = yankList + location
                }
                if (yankList.isNotEmpty()) {
                    AppDatabase.getAppDatabase().locationDao().updateAll(yankList)
                }
                // Observers reload if either pass changed any row.
                if (yankList.isNotEmpty() || updated) getDatabaseImmediateObserver().setLocation(
                    android.location.Location("updateAllRecords")
                )

                vprint("Database Promotion Completed on " + yankList.size + " items of " + locations.size + " in " + String.format(
                    "%.2f",
                    (timeNow() - start)
                ) + " Seconds")
            } catch (e: Exception) {
                vprint("Error on Promote $e")
            }
            // This runs outside the try, so the time is recorded even when the promotion failed.
            Settings.sharedInstance.lastPromote = timeNow()
        }

        /**
         * Returns seconds since the epoch, with milliseconds as the fraction. For example, 1,500
         * ms gives 1.5.
         */
        fun timeNow():Double  {

            return System.currentTimeMillis().toDouble() / 1000
        }

        fun checkAndroidAutoStatus(intent: Intent) {
            val carConnectionStatusString =
                intent.getStringExtra("media_connection_status")
            // Only the "media_connected" value acts. Any other value, or a missing extra, is
            // ignored.
            if ("media_connected" == carConnectionStatusString) {
                vprint("Android Auto Connected")
                setLastData("Android Auto Detected")
                instance?.refreshStatus(false)
            }
        }

        /**
         * The result is "none" for an empty map, a missing "type", or a value that is not a
         * String.
         */
        fun parseTypeNotification(notification: Map<String, Any>): String {

            // our messages have type defined so we can process them based on this type
            if (notification.isEmpty())
                return "none"

            val type: Any? = notification["type"]

            if (type == null)
                return "none"

            return (type as? String) ?: "none"
        }

        var locationManagerHighAccuracy = false
            set(uiValue) {
                field = uiValue
            }

        var locationManagerInstance: LocationManager? = null
            set(uiValue) {
                field = uiValue
            }

        //alerts
        lateinit var modeState: ModeType

        var v1Muted = false
            set(uiValue) {
                field = uiValue
            }

        var v1MutedPrevious = false
            set(uiValue) {
                field = uiValue
            }

        var v1Alerted = false
            set(uiValue) {
                field = uiValue
            }

        var v1AlertedPrevious = false
            set(uiValue) {
                field = uiValue
            }

        var v1KMuted = false
            set(uiValue) {
                field = uiValue
            }

        var bluetoothManager = ""
            set(uiValue) {
                field = uiValue
            }

        var lastNavigationID: Int? = null
            set(uiValue) {
                field = uiValue
            }

        var top = ""
            set(uiValue) {
                field = uiValue
            }

        var currentSpeed = 0.0
            set(uiValue) {
                field = uiValue
            }

        var currentCoordinate = LatLng(0.0,0.0)
            set(uiValue) {
                field = uiValue
            }

        var currentAccuracy = 0.0
            set(uiAccuracy) {
                field = uiAccuracy
            }

        var currentSpeedGPSOnly = false
            set(uiValue) {
                field = uiValue
            }

        var currentDirection = 0.0
            set(uiValue) {
                field = uiValue
            }

        var currentCarPlayEnable = false
            set(uiValue) {
                field = uiValue
            }

        private var lastLocation: android.location.Location? = null
    }


}
