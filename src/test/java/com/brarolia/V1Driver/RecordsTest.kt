/*
 * Drives the app end to end for its GPS records: a test starts the main screen with a paired
 * detector, feeds alert tables straight into the app and GPS fixes through Robolectric's
 * LocationManager, then reads the location table back to check each record's state, occurrence and
 * visit fields. RecordsBench holds the shared steps, and every test must call freshProcess before
 * anything else, because the app's companion state and database singleton otherwise carry over
 * between tests. Records are seeded with record and re-read with now. The clock helpers make the
 * seconds-based hit and visit checks see time pass. The last test writes old database files by
 * hand and lets Room migrate them to version 3.
 */
package com.brarolia.V1Driver

import android.Manifest
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.preference.EditTextPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.widget.TextView
import com.brarolia.V1Driver.ESPLibrary.data.AlertData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * What the records and recorder tests (and MakeDemoRecording) share: the app started as Android
 * does, the detector played through the ESPLibrary stand-in, and the GPS through Robolectric.
 */
abstract class RecordsBench {
    /**
     * Base position that every drive and record is offset from. Here 0.001 degree of latitude is
     * about 111 m and of longitude about 88 m, so the 0.01 steps between seeded records keep each
     * one far outside the 100 m hit radius set in setUp.
     */
    val lat = 37.4220
    val lon = -122.0841

    // band and arrow bits of the detector's alert entries (BandArrowData)
    val KA = 0x02
    val K = 0x04
    val X = 0x08
    val FRONT = 0x20
    val SIDE = 0x40
    val REAR = 0x80

    /**
     * The app's companion objects outlive one test in Robolectric's sandbox, where a real start would
     * find them new: put back the values a new process starts with.
     */
    fun freshProcess() {
        // Each assignment must match the field's start value in the app. A companion field added
        // to the app needs a line here too, or tests start to depend on their run order.
        V1DriverApp.connectedStatus = V1DriverApp.ConnectedType.bt_OffLine
        V1DriverApp.disconnectedStatus = V1DriverApp.ConnectedType.bt_OffLine
        V1DriverApp.locationManagerHighAccuracy = false
        V1DriverApp.locationManagerInstance = null
        V1DriverApp.destination = null
        // Timers are cancelled so their pending tasks cannot fire into the next test;
        // recorderTimer is then cleared so the recorder sees none running.
        V1DriverApp.timer?.cancel()
        V1DriverApp.recorderTimer?.cancel()
        V1DriverApp.recorderTimer = null
        V1DriverApp.recorderOn = V1DriverApp.RecorderMode.stop
        V1DriverApp.playButtonText = "Play"
        V1DriverApp.recordButtonText = "Record"
        // Fresh instances replace the old objects, so a test starts with no cached alerts, no mute
        // or lock bands and no recent fixes.
        V1DriverApp.recorder = RecorderLockable()
        V1DriverApp.alertCache = AlertCache()
        V1DriverApp.muteBand = mutableListOf()
        V1DriverApp.lockBand = mutableListOf()
        V1DriverApp.recentLocations = mutableListOf()
        V1DriverApp.lastLocation = null
        V1DriverApp.lastPreviousLocation = null
        V1DriverApp.lastSavvySet = null
        V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.Startup
        // Drops the database singleton so the next AppDatabase.appDatabase access opens the file
        // again; the migration test relies on this after rewriting the file.
        AppDatabase.destroyInstance()
    }

    /**
     * Starts the main screen with a paired detector and Bluetooth on, accepts the EULA and the notice
     * as a user does, lets the stand-in client connect, and sends display frames until the app is
     * "V1 online".
     */
    fun goOnline(): MainNavigationActivity {
        // Fine location permission is granted along with the pairing, so the app can receive the
        // fixes that drive simulates later.
        bluetoothOnAndPaired(setOf(pairedDevice("V1connection-TEST", "00:11:22:33:44:55")), Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = startMain()
        pressDialogButton(); settle()   // EULA: Accept
        pressDialogButton(); settle()   // notice: LE dongle
        // The connection completes asynchronously, so the test keeps settling and rechecking
        // lastData until the client reports its data connection; display frames sent before that
        // would reach an app that is not connected.
        waitFor("the stand-in to connect") { settle(250); V1DriverApp.lastData == "Wait Data Connected" }
        repeat(2) { app.displayCallback(displayFrame()) }
        settle()
        // Every test that starts from goOnline begins in this state, so a change in how the app
        // reaches v1_Online fails here first rather than in later assertions.
        assertEquals(V1DriverApp.ConnectedType.v1_Online, V1DriverApp.connectedStatus)
        return activity
    }

    /**
     * Builds one alert entry from seven raw bytes: a leading 1, the frequency's high then low
     * byte, front and rear strength, the band-arrow bits and a trailing 0. For 34700 the frequency
     * bytes are 0x87 and 0x8C (135 × 256 + 140), so frequencies must fit in 16 bits. toByte keeps
     * the low eight bits, which turns a front of 200 into −56.
     */
    fun alertData(frequency: Int, bandArrow: Int, front: Int = 200, rear: Int = 40): AlertData {
        val data = AlertData()
        data.buildFromData(byteArrayOf(1, (frequency shr 8).toByte(), frequency.toByte(), front.toByte(), rear.toByte(), bandArrow.toByte(), 0))
        return data
    }

    /** One alert table from the detector. */
    fun alerts(vararg table: AlertData) {
        // Settles after handing the table over, so the records it produces are written before the
        // caller reads rows.
        app.didReceiveAlertTable(arrayListOf(*table))
        settle()
    }

    /** One fix from the GPS, through Robolectric's LocationManager. */
    fun drive(lat: Double, lon: Double, speed: Float = 25f, bearing: Float = 90f, accuracy: Float = 5f) {
        // Speed is in m/s, as Location defines it: the default of 25 m/s is 90 km/h, which is what
        // the metric speed label and a new pin's speed show. Accuracy defaults to a good 5 m.
        val fix = android.location.Location("gps")
        fix.latitude = lat
        fix.longitude = lon
        fix.speed = speed
        fix.bearing = bearing
        fix.accuracy = accuracy
        fix.time = System.currentTimeMillis()
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        // The fix reaches only listeners already registered with this LocationManager, so drive
        // has an effect only after the app has asked for updates, as it has once goOnline returns.
        shadowOf(lm).simulateLocation(fix)
        settle()
    }

    /**
     * Returns every record in the order the DAO gives them; tests sort explicitly where order
     * matters, and record relies on the newest row coming last.
     */
    fun rows(): List<Location> = AppDatabase.appDatabase.locationDao().getAll()

    /** A stored record, as an earlier drive (or the map screen) left it. */
    fun record(state: Location.HitType, lat: Double, lon: Double, frequency: Int = 34700, band: Int = 1,
               occurance: Int = 1, visit: Location.VisitType = Location.VisitType.confirmed, hoursOld: Double = 1.0,
               setup: Location.() -> Unit = {}): Location {
        val row = Location()
        // Enums are stored by ordinal, so reordering HitType or VisitType would change the meaning
        // of every stored record and of the raw ordinals in the migration test.
        row.state = state.ordinal
        row.latitude = lat
        row.longitude = lon
        row.frequency = frequency
        row.band = band
        row.occurance = occurance
        row.visitstate = visit.ordinal
        // date is in seconds: the default hoursOld of 1.0 puts the record 3600 s in the past.
        // visitdate starts equal to date.
        row.date = V1DriverApp.timeNow() - hoursOld * 3600
        row.visitdate = row.date
        // setup runs after the defaults, so it can override any field, as the tests do for
        // visitcount, errors, message, notify and speed.
        row.setup()
        AppDatabase.appDatabase.locationDao().insert(row)
        // Returns the row as read back, carrying the lid the table assigned, rather than the
        // object that was passed to insert.
        return rows().last()
    }

    /**
     * Re-reads this record from the database. The !! makes a test fail at once if the row was
     * deleted, so tests check a deletion by calling Refresh directly.
     */
    fun Location.now(): Location = Refresh()!!

    /** Lets driving time pass (visits are tested at most once a second while driving). */
    fun passTime(seconds: Double = 1.1) {
        val t = V1DriverApp.timeNow()
        // Busy-waits on real time, because timeNow follows the clock and not Robolectric's looper;
        // the default of 1.1 s clears the one-second gap between visit tests.
        while (V1DriverApp.timeNow() < t + seconds) Thread.sleep(10)
    }

    /** Hit and visit tests compare seconds; make sure the clock has moved on. */
    fun tick() {
        val t = V1DriverApp.timeNow()
        // Spins, yielding, until more than 0.002 s have passed, so two alert tables in a row never
        // carry the same time.
        while (V1DriverApp.timeNow() <= t + 0.002) Thread.yield()
    }
}

@RunWith(RobolectricTestRunner::class)
class RecordsTest : RecordsBench() {
    @Before
    fun setUp() {
        freshProcess()
        // Settings shared by every test here: Ka and K bands learn by GPS, three hits lock a pin,
        // hits count within 100 m, and metric units make speeds km/h. Tests override single keys
        // with prefs.
        prefs("kaBandGPSOn" to true, "kBandGPSOn" to true, "minNumberHit" to 3, "minHoursHit" to 0.0,
            "minMetersHit" to 100.0, "minMetersGPS" to 10.0, "maxTimeGPS" to 10, "minHertzHit1" to 0.02,
            "metric" to "1")
    }

    /** Job 5: a Ka alert met three times at one place is learnt and then locked out there. */
    @Test
    fun alertsAtOnePlaceAreLearntThenLockedOut() {
        val activity = goOnline()
        drive(lat, lon, 25f)
        assertEquals("90", activity.findViewById<TextView>(R.id.speedStatusLabel).text.toString().trim())
        assertEquals(lat, V1DriverApp.currentCoordinate.latitude, 1e-9)

        // The first Ka hit with no record nearby creates exactly one pin in state new, carrying
        // the frequency and the current speed in km/h.
        alerts(alertData(34700, KA or FRONT))
        var pin = rows().single()
        assertEquals(Location.HitType.new.ordinal, pin.state)
        assertEquals(34700, pin.frequency)
        assertEquals(90f, pin.speed, 0.01f)
        assertEquals("GPS New", V1DriverApp.lastData)

        // 34702 is counted as the same threat, so occurance rises to 2 and the pin moves to
        // learning instead of a second row being added.
        tick(); alerts(alertData(34702, KA or FRONT))
        pin = rows().single()
        assertEquals(Location.HitType.learning.ordinal, pin.state)
        assertEquals(2, pin.occurance)

        // The third hit reaches setUp's minNumberHit of 3, so the pin is locked as gpsMute and the
        // app reports it as locked.
        tick(); alerts(alertData(34701, KA or FRONT))
        pin = rows().single()
        assertEquals(Location.HitType.gpsMute.ordinal, pin.state)
        assertEquals("GPS Locked", V1DriverApp.lastData)

        // 300 m on, the same frequency is a new threat with a pin of its own
        drive(lat + 0.003, lon, 25f)
        tick(); alerts(alertData(34701, KA or FRONT))
        assertEquals(2, rows().size)
        // Sorting by latitude puts the first pin before the one 0.003 degree north, so the states
        // read locked, then new.
        assertEquals(listOf(Location.HitType.gpsMute.ordinal, Location.HitType.new.ordinal), rows().sortedBy { it.latitude }.map { it.state })
    }

    /** The GPS label shows a fix's accuracy, and the hourglass once fixes stop coming for maxTimeGPS. */
    @Test
    fun gpsLabelWaitsWhenFixesStop() {
        val label = goOnline().findViewById<TextView>(R.id.gpsStatusLabel)
        drive(lat, lon, accuracy = 5f)
        assertTrue(label.text.startsWith("GPS Accuracy 5 "))
        // Lowering maxTimeGPS from setUp's 10 to 1, with no further fix sent, lets the label
        // switch to the hourglass within the wait.
        prefs("maxTimeGPS" to 1)
        waitFor("the hourglass") { label.text.startsWith("GPS Accuracy \u231b ") }
    }

    /** How an alert is classified against the record at that place (Location.Hit and TestHit). */
    @Test
    fun alertsAreClassifiedAgainstTheRecordAtThatPlace() {
        prefs("errorStatistics" to 2, "errorStdDev" to 1.0, "debugLogIgnoredOn" to true)
        // The four records sit 0.01 degree (about 1.1 km) apart, so each drive below reaches only
        // the record it aims at.
        val white = record(Location.HitType.whiteArea, lat, lon)
        val lock = record(Location.HitType.userLock, lat + 0.01, lon) { visitcount = 2 }
        val demoted = record(Location.HitType.demoted, lat + 0.02, lon, occurance = 0)
        // errors is a TEXT column, so the byte values are stored Base64-encoded.
        val learnt = record(Location.HitType.learning, lat + 0.03, lon) { errors = android.util.Base64.encodeToString(byteArrayOf(0, 0), android.util.Base64.DEFAULT) }
        goOnline()

        // a white area holds back new pins; a user lock (here 83 m off, inside the 100 m hit radius)
        // mutes without touching the visit count
        drive(lat, lon); alerts(alertData(34700, KA or FRONT))
        // 0.0005 degree north is about 56 m and 0.0007 degree east about 62 m at this latitude,
        // which gives the 83 m of the comment above.
        drive(lat + 0.0095, lon + 0.0007); alerts(alertData(34705, KA or REAR))
        // Still only the four seeded rows: neither alert added a pin.
        assertEquals(4, rows().size)
        assertEquals(2, lock.now().visitcount)
        assertEquals(Location.HitType.whiteArea.ordinal, white.now().state)

        // a demoted record becomes a new threat again
        drive(lat + 0.02, lon); alerts(alertData(34703, KA or FRONT))
        // The demoted record itself is reused: occurance restarts at 1, and visitpromoted counts
        // the promotion.
        demoted.now().let {
            assertEquals(Location.HitType.new.ordinal, it.state)
            assertEquals(1, it.occurance)
            assertEquals(1, it.visitpromoted)
        }

        // outside the learnt tolerance (but inside the band window) is another threat: a new pin
        drive(lat + 0.03, lon); tick(); alerts(alertData(34706, KA or FRONT))
        // The learning record keeps its occurance of 1, and the 34706 hit becomes a pin of its own
        // in the last row.
        assertEquals(1, learnt.now().occurance)
        assertEquals(34706, rows().last().frequency)
        assertEquals(Location.HitType.new.ordinal, rows().last().state)

        // a band without GPS muting is only logged (debugLogIgnoredOn), once per place
        drive(lat + 0.04, lon); alerts(alertData(10525, X or SIDE))
        // A second X hit at the same place raises the logged row's occurance to 2 instead of
        // adding another row.
        tick(); alerts(alertData(10526, X or SIDE))
        rows().last().let {
            assertEquals(Location.HitType.logged.ordinal, it.state)
            assertEquals(2, it.occurance)
        }

        // with a poor fix nothing is learnt
        val count = rows().size
        // Accuracy is 50 m here against the 5 m default; the count taken before the drive shows
        // that no pin was added.
        drive(lat + 0.05, lon, accuracy = 50f); alerts(alertData(34700, KA or FRONT))
        assertEquals(count, rows().size)
    }

    /** Driving past records marks unconfirmed visits, announces POIs and shows the nearest one (TestVisit, TestPOI). */
    @Test
    fun drivingPastRecordsMarksVisitsAndAnnouncesPois() {
        // POIs are announced only while notifyOnPOIOn is set.
        prefs("notifyOnPOIOn" to true)
        // Seeded as not yet visited; driving past it with no alert moves it to visitedUnConfirmed.
        val mute = record(Location.HitType.gpsMute, lat, lon, visit = Location.VisitType.unVisitedUnConfirmed)
        // About 22 m (0.0002 degree) from mute and already confirmed; the same drive leaves it
        // confirmed.
        val seen = record(Location.HitType.gpsMute, lat + 0.0002, lon)
        // The positional arguments give frequency 0 and band 5. occurance defaults to 1, so a
        // single announcement uses it up and deletes the row.
        val camera = record(Location.HitType.poi, lat + 0.01, lon, 0, 5, visit = Location.VisitType.lastPersisted) { message = "Speed camera"; notify = true }
        // occurance is 2, and the warning speed of 100 km/h is above the 90 km/h that drive's
        // default 25 m/s gives.
        val slow = record(Location.HitType.poi, lat + 0.02, lon, 0, 5, 2, Location.VisitType.lastPersisted) { message = "School"; notify = true; speed = 100f }
        val activity = goOnline()

        // passTime before each drive lets the once-a-second visit test run for that fix.
        passTime(); drive(lat, lon)
        assertEquals(Location.VisitType.visitedUnConfirmed.ordinal, mute.now().visitstate)
        assertEquals(Location.VisitType.confirmed.ordinal, seen.now().visitstate)

        // the POI speaks up once: its last occurrence deletes it
        passTime(); drive(lat + 0.01, lon)
        assertEquals("Speed camera", activity.findViewById<TextView>(R.id.dataStatusLabel).text.toString().trim())
        // Refresh is used rather than now, because the row is gone and now would throw.
        assertEquals(null, camera.Refresh())

        // below its warning speed (90 < 100 km/h) a POI stays silent
        passTime(); drive(lat + 0.02, lon)
        // Not announced, so its occurance is not used up.
        assertEquals(2, slow.now().occurance)

        prefs("debugPOIDistanceOn" to true)
        // 0.0005 degree south of School is about 56 m. With debugPOIDistanceOn the label shows
        // that distance, and the regex allows 54 to 57 m for rounding.
        drive(lat + 0.0195, lon)
        val shown = activity.findViewById<TextView>(R.id.dataStatusLabel).text.toString()
        assertTrue(shown, Regex("5[4-7] m School").matches(shown))
    }

    /** On connecting, records are promoted and demoted by their hits and visits (promoteAllRecords). */
    @Test
    fun connectingPromotesAndDemotesRecords() {
        // minHoursHit of 1.0 makes a pending user lock wait an hour: pendOld (2 hours old) has
        // waited that long and pendNew (half an hour) has not.
        prefs("unlearnGPSOn" to true, "minHoursHit" to 1.0)
        // Three hits reach minNumberHit, so learning becomes gpsMute and its visit state resets to
        // unVisitedUnConfirmed.
        val learnt = record(Location.HitType.learning, lat, lon, occurance = 3)
        // Two hits are below the three now required, so this mute goes back to learning.
        val forgotten = record(Location.HitType.gpsMute, lat, lon + 0.01, occurance = 2)
        // Visited twice without confirmation: it is demoted, occurance resets to 0 and
        // visitdemoted counts this demotion.
        val missed = record(Location.HitType.gpsMute, lat, lon + 0.02, occurance = 5, visit = Location.VisitType.visitedUnConfirmed) { visitcount = 2 }
        // The same misses on a record already demoted twice give gpsMuteDem instead of demoted.
        val twice = record(Location.HitType.gpsMute, lat, lon + 0.03, occurance = 5, visit = Location.VisitType.visitedUnConfirmed) { visitcount = 2; visitdemoted = 2 }
        val dud = record(Location.HitType.new, lat, lon + 0.04, visit = Location.VisitType.visitedUnConfirmed) { visitcount = 2 }
        val high = record(Location.HitType.learning, lat, lon + 0.05, frequency = 46000)
        val dem = record(Location.HitType.gpsMuteDem, lat, lon + 0.06) { visitdemoted = 1 }
        val pendOld = record(Location.HitType.userLockPend, lat, lon + 0.07, hoursOld = 2.0)
        val pendNew = record(Location.HitType.userLockPend, lat, lon + 0.08, hoursOld = 0.5)
        // A user lock keeps its state; only its unconfirmed visit becomes confirmed.
        val lock = record(Location.HitType.userLock, lat, lon + 0.09, visit = Location.VisitType.visitedUnConfirmed)
        goOnline()
        // Promotion finishes after goOnline returns; lastPromote turning positive marks that
        // point, so the states below are read only after it.
        waitFor("the promotion") { Settings.sharedInstance.lastPromote > 0 }

        // Reads the state as a HitType, so a failure names the state rather than a bare ordinal.
        fun state(row: Location) = Location.HitType.values()[row.now().state]
        assertEquals(Location.HitType.gpsMute, state(learnt))
        assertEquals(Location.VisitType.unVisitedUnConfirmed.ordinal, learnt.now().visitstate)
        assertEquals(Location.HitType.learning, state(forgotten))
        missed.now().let {
            assertEquals(Location.HitType.demoted.ordinal, it.state)
            assertEquals(0, it.occurance)
            assertEquals(1, it.visitdemoted)
        }
        assertEquals(Location.HitType.gpsMuteDem, state(twice))
        assertEquals(Location.HitType.dud, state(dud))
        assertEquals(Location.HitType.demoted, state(high))
        assertEquals(Location.HitType.demoted, state(dem))
        assertEquals(Location.HitType.userLock, state(pendOld))
        assertEquals(Location.HitType.userLockPend, state(pendNew))
        assertEquals(Location.VisitType.confirmed.ordinal, lock.now().visitstate)
    }

    /** Changing "Hits to lock" in the GPS settings re-sorts learning and muted records (updateAllRecords). */
    @Test
    fun hitsToLockSettingUpdatesAllRecords() {
        // Both records have occurance 2, which puts them on either side of the hit count: locked
        // at 2, learning at 4.
        val learning = record(Location.HitType.learning, lat, lon, occurance = 2)
        val muted = record(Location.HitType.gpsMute, lat, lon + 0.01, occurance = 2)
        val dem = record(Location.HitType.gpsMuteDem, lat, lon + 0.02) { visitdemoted = 1 }
        // startMain without going online: the settings change alone is what re-sorts the records.
        startMain()
        val intent = Intent(app, SettingsActivity::class.java)
            .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GPSPreferenceFragment::class.java.name)
        // EXTRA_SHOW_FRAGMENT opens the GPS screen directly, skipping the header list.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val fragment = settings.fragmentManager.fragments.filterIsInstance<PreferenceFragment>().single()

        fun enter(text: String) {
            val screen = fragment.preferenceScreen
            // onItemClick expects the row's position in the root adapter; clicking it opens the
            // EditTextPreference dialog that the next lines fill.
            val position = (0 until screen.rootAdapter.count).first { (screen.rootAdapter.getItem(it) as Preference).key == "minNumberHit" }
            screen.onItemClick(null, null, position, 0)
            val pref = fragment.findPreference("minNumberHit") as EditTextPreference
            pref.editText.setText(text)
            (pref.dialog as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            settle()
        }

        // Lowering to 2: learning with two hits locks, the muted record stays muted, and the
        // gpsMuteDem record falls to demoted.
        enter("2")
        waitFor("the records update") { learning.now().state == Location.HitType.gpsMute.ordinal }
        assertEquals(Location.HitType.gpsMute.ordinal, muted.now().state)
        assertEquals(Location.HitType.demoted.ordinal, dem.now().state)
        assertEquals(2, Settings.sharedInstance.minNumberHit)

        // Raising to 4 sends both two-hit records back to learning.
        enter("4")
        waitFor("the records update") { muted.now().state == Location.HitType.learning.ordinal }
        assertEquals(Location.HitType.learning.ordinal, learning.now().state)
        assertEquals(4, Settings.sharedInstance.minNumberHit)
    }

    /** Version 1 and 2 database files (as those versions wrote them) open as version 3. */
    @Test
    fun version1And2DatabasesMigrateToVersion3() {
        // Writes a database file as an older version would: the location table, version 2's two
        // indices, Room's master table and the given pins. Each pin array is latitude, longitude,
        // frequency and state, and every other column is fixed.
        fun oldDatabase(version: Int, vararg pins: Array<Any>) {
            // The singleton is dropped and the file deleted first, so the open that follows reads
            // this file and not a cached or earlier one.
            AppDatabase.destroyInstance()
            val file = app.getDatabasePath(AppDatabase.databaseName)
            app.deleteDatabase(AppDatabase.databaseName)
            file.parentFile!!.mkdirs()
            val db = SQLiteDatabase.openOrCreateDatabase(file, null)
            db.execSQL(LOCATION_TABLE)
            if (version == 2) {
                db.execSQL("CREATE INDEX index_location_latitude ON location(latitude)")
                db.execSQL("CREATE INDEX index_location_longitude ON location(longitude)")
            }
            db.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            // Room reads its identity hash from row 42 of room_master_table.
            db.execSQL("INSERT INTO room_master_table (id,identity_hash) VALUES(42, ?)", arrayOf<Any>("version$version"))
            for (pin in pins) db.execSQL("INSERT INTO location (latitude, longitude, frequency, band, date, occurance, state, visitstate, visitcount, visitdemoted, visitdate, visitpromoted, radius, message, speed, direction, notify, errors, ratio, normal) VALUES (?, ?, ?, 1, 1.5E9, 1, ?, 2, 0, 0, 1.5E9, 0, 0, '', 0, 0, 0, '', 0, 0)", pin)
            // db.version sets SQLite's user_version, which Room compares with 3 to choose the
            // migrations to run on the next open.
            db.version = version
            db.close()
        }
        fun indices(): List<String> {
            // Opening the database runs any migration first, so the version check and the index
            // list see the migrated file.
            val db = AppDatabase.appDatabase.openHelper.readableDatabase
            assertEquals(3, db.version)
            val c = db.query("SELECT name FROM sqlite_master WHERE type = 'index' AND tbl_name = 'location' ORDER BY name")
            // Reads the cursor to its end, then closes it; the names come back sorted.
            return generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList().also { c.close() }
        }

        // Version 1 has no indices; after migration both exist, and its single gpsMute pin
        // survives.
        oldDatabase(1, arrayOf(lat, lon, 34700, Location.HitType.gpsMute.ordinal))
        assertEquals(listOf("index_location_latitude", "index_location_longitude"), indices())
        assertEquals(listOf(34700), rows().map { it.frequency })

        // version 2 to 3 cleans redundant user locks a few seconds after opening
        val lock = Location.HitType.userLock.ordinal
        val pend = Location.HitType.userLockPend.ordinal
        oldDatabase(2, arrayOf(lat, lon, 34700, lock), arrayOf(lat + 0.0002, lon, 34705, lock), arrayOf(lat + 0.0002, lon, 24150, lock),
            arrayOf(lat, lon + 0.01, 24150, pend), arrayOf(lat, lon + 0.0102, 24150, pend), arrayOf(lat, lon + 0.02, 24150, pend))
        assertEquals(2, indices().size)
        // All six rows are still there right after opening, because the cleanup runs later.
        assertEquals(6, rows().size)
        // both openings above launched it
        waitFor("the user lock cleanup", 30) { ShadowLog.getLogsForTag(V1DriverApp.TAG).count { it.msg.contains("MIGRATION_2_3 Finished") } == 2 }
        // Four of the six remain. The 34705 lock about 22 m from the 34700 lock is dropped, and so
        // is the pending lock about 18 m (0.0002 degree of longitude) from the pending lock with
        // the same frequency. Sorting by longitude, then by descending frequency, fixes the order.
        assertEquals(listOf(lon to 34700, lon to 24150, lon + 0.01 to 24150, lon + 0.02 to 24150),
            rows().sortedWith(compareBy({ it.longitude }, { -it.frequency })).map { it.longitude to it.frequency })
    }
}

/** The location table as every version wrote it (version 3 adds nothing but Room's checks). */
private const val LOCATION_TABLE = "CREATE TABLE IF NOT EXISTS `location` (`lid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `frequency` INTEGER NOT NULL, `band` INTEGER NOT NULL, `date` REAL NOT NULL, `occurance` INTEGER NOT NULL, `state` INTEGER NOT NULL, `visitstate` INTEGER NOT NULL, `visitcount` INTEGER NOT NULL, `visitdemoted` INTEGER NOT NULL, `visitdate` REAL NOT NULL, `visitpromoted` INTEGER NOT NULL, `radius` REAL NOT NULL, `message` TEXT NOT NULL, `speed` REAL NOT NULL, `direction` REAL NOT NULL, `notify` INTEGER NOT NULL, `errors` TEXT NOT NULL, `ratio` REAL NOT NULL, `normal` REAL NOT NULL)"
