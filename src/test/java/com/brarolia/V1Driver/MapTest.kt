/*
 * Robolectric tests that drive the map tab end to end. Each test seeds the places database through
 * record, or the route through the recorder hand-over, then opens the map with openMap. It then
 * acts through map touches, wheel drags and dialog buttons, and checks the pins, route lines,
 * chart bars and camera. Pins are rebuilt off the main thread and posted back, so checks go
 * through waitForMap or assertPins, which keep idling the main looper until the expected state
 * shows. The map is read by reflection on private fields ("markers", "icon", "hue", "polylines",
 * "options", "points", "color"), so renaming any of them breaks these helpers.
 */
package com.brarolia.V1Driver

import android.app.AlertDialog
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brarolia.V1Driver.Location.HitType
import com.brarolia.V1Driver.Pickers.SingleDateAndTimePicker
import com.brarolia.V1Driver.Pickers.ThingPicker
import com.github.mikephil.charting.charts.BarChart
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/**
 * Robolectric runs posted main-thread work only when the looper is idled or its clock advanced,
 * which is why every helper idles explicitly after acting.
 */
@RunWith(RobolectricTestRunner::class)
class MapTest {
    // The camera starts at Settings' last location; records sit round it, inside the map view.
    private val home = LatLng(37.422, -122.084)
    /**
     * Set by openMap; every helper that reads the view, the map or its child fragments needs
     * openMap to have run first.
     */
    private lateinit var f: MapsFragment

    @Before
    fun fresh() {
        // The database and the recorder hand-over live in companions, which outlive a test.
        AppDatabase.destroyInstance()
        // The second value says whether the events are a loaded recording: true makes the map
        // frame the whole route, as the camera test shows. Resetting to an empty list with false
        // leaves no route or framing from an earlier test.
        V1DriverApp.recordsObserver.recorder = Pair(emptyList(), false)
    }

    /**
     * Builds a Location at home, moved east by the given degrees, and stores it; apply returns the
     * Location itself.
     */
    private fun record(state: HitType, frequency: Int, daysAgo: Double = 1.0, east: Double = 0.0, message: String = "") = Location().apply {
        this.state = state.ordinal; this.frequency = frequency; this.message = message
        // Anything above 30000 MHz is ka and the rest k: 34700 gives ka, 24150 gives k, and a POI
        // with frequency 0 also gets k, which matters when the band picker is set to k.
        band = if (frequency > 30000) com.brarolia.V1Driver.band.ka.ordinal else com.brarolia.V1Driver.band.k.ordinal
        // Dates are in seconds, so daysAgo 10 puts the record 864000 s before timeNow.
        latitude = home.latitude; longitude = home.longitude + east; date = V1DriverApp.timeNow() - daysAgo * 86400
        Insert(false, "test")
    }

    /** A recorded GPS fix, as the recorder keeps it. */
    private fun at(lat: Double, lng: Double) = RecorderEvent(0.0, RecorderEvent.EventType.locationEvent, RecorderEvent.LocationSerializable(lat, lng, 0f, 0f, 5f))

    private fun dao() = AppDatabase.appDatabase.locationDao()

    /** Idles the main looper until the map's worker has posted a state that passes (10 s at most). */
    private fun waitForMap(what: String, done: () -> Boolean) {
        // The first idle runs work that is already posted before the condition is first checked.
        ShadowLooper.idleMainLooper()
        waitFor(what, 10, { ShadowLooper.idleMainLooper() }, done)
    }

    /**
     * The label counts the pins the worker built, for example "2 Records", so an exact match shows
     * that every seeded record was loaded.
     */
    private fun pinsLabel() = f.view!!.findViewById<TextView>(R.id.records).text.toString()

    /** Starts the app, accepts the EULA and taps the map item; waits for the pins to be built. */
    private fun openMap(pins: Int) {
        val activity = startMain()
        // On a later start there may be no EULA, or the latest dialog may be another one; as?
        // yields null and the title check skips it.
        val eula = ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog
        if (eula != null && shadowOf(eula).title == "EULA") eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Choosing the dashboard item is what brings up the map fragment read below.
        activity.findViewById<UIBottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_dashboard
        f = activity.mapFragement as MapsFragment
        // The view is null until the fragment is created, so it is tested before the label is
        // read.
        waitForMap("$pins Records") { f.view != null && pinsLabel() == "$pins Records" }
        assertEquals("$pins Records", pinsLabel())
    }

    /**
     * getDeclaredField searches only the object's own class, so an inherited or renamed field
     * throws NoSuchFieldException.
     */
    private fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    /** What the map stand-in holds: each pin's title (less its date) and hue. */
    @Suppress("UNCHECKED_CAST")
    private fun pins() = (field(f.mMap, "markers") as List<Marker>)
            .map { it.title.substringBefore(",") to field(field(it, "icon")!!, "hue") }.sortedBy { it.first }

    /** Waits for the map to show just these pin titles (sorted) and returns the pins with their hues. */
    private fun assertPins(vararg titles: String): List<Pair<String, Any?>> {
        // Waits for the exact sorted title list, so a leftover pin or a missing one both keep it
        // waiting.
        waitForMap("pins ${titles.toList()}") { pins().map { it.first } == titles.toList() }
        assertEquals(titles.toList(), pins().map { it.first })
        // Re-reads after the wait so callers can check a hue by its index in the sorted list.
        return pins()
    }

    /**
     * Advances the main looper's clock by ms, running delayed work due in that span; long presses
     * and wheel settling depend on it.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Drags a wheel by whole items (positive: towards later items), holds still and lets go; then runs the frames that settle it. */
    private fun turn(wheel: View, items: Int) {
        val t = SystemClock.uptimeMillis()
        val y0 = wheel.height / 2f
        // The first move is 40 px in the drag direction; a positive count drags upward, since y
        // falls.
        val y1 = y0 - Math.signum(items.toFloat()) * 40
        // With height 300 and items 4: y0 150, y1 110, y2 110 − 400 = −290.
        val y2 = y1 - items * wheel.height / 3f
        wheel.touchEvent(MotionEvent.ACTION_DOWN, 10f, y0, t, t)
        wheel.touchEvent(MotionEvent.ACTION_MOVE, 10f, y1, t, t + 10)
        wheel.touchEvent(MotionEvent.ACTION_MOVE, 10f, y2, t, t + 20)
        // Resting at y2 for 580 ms before lifting gives the release no speed, so the wheel settles
        // on an item instead of flinging past it.
        wheel.touchEvent(MotionEvent.ACTION_MOVE, 10f, y2, t, t + 600)
        wheel.touchEvent(MotionEvent.ACTION_UP, 10f, y2, t, t + 610)
        // About 480 ms of 16 ms frames; computeScroll is called by hand each frame to step the
        // wheel's settling scroll.
        repeat(30) { idleFor(16); wheel.computeScroll() }
    }

    private fun picker(id: Int): ThingPicker = f.view!!.findViewById(id)

    /** Taps (or long-presses) the map view where the point shows. */
    private fun touchMap(at: LatLng, long: Boolean = false) {
        // Touches go to the child map fragment's view, where the map listens for clicks and long
        // clicks.
        val v = f.childFragmentManager.findFragmentById(R.id.map)!!.view!!
        // The map's projection turns the point into pixels, so the touch lands where that pin is
        // drawn.
        val p = f.mMap.projection.toScreenLocation(at)
        val t = SystemClock.uptimeMillis()
        v.touchEvent(MotionEvent.ACTION_DOWN, p.x.toFloat(), p.y.toFloat(), t, t)
        // Held for a second before lifting, so the press counts as a long press.
        if (long) idleFor(1000)
        v.touchEvent(MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), t, SystemClock.uptimeMillis())
        // Gives delayed tap handling time to run and the dialog time to appear before it is
        // pressed.
        idleFor(400)
    }

    /** Presses a button of the dialog on screen, typing the text first into its field if given. */
    private fun press(button: Int, text: String? = null) {
        // The dialog's custom view is cast to EditText, so text may only be passed for prompts
        // that have a field.
        if (text != null) (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText(text)
        pressDialogButton(button)
    }

    private fun chartBars(): List<Pair<Float, Float>>? {
        val data = f.view!!.findViewById<BarChart>(R.id.chartView).data ?: return null
        // x is rounded to three decimals so float noise cannot break equality: a bin start of
        // 33.7505 becomes 33.751.
        return data.dataSet.values.map { Math.round(it.x * 1000) / 1000f to it.y }
    }

    @Test
    fun mapItemShowsColouredPinsTheRouteAndFollowsFixes() {
        record(HitType.learning, 24150)
        record(HitType.poi, 0, east = 0.0005, message = "Cafe")
        // The strength event between the second and third points cuts the route in two.
        V1DriverApp.recordsObserver.recorder = Pair(listOf(at(37.420, -122.090), at(37.421, -122.088),
                RecorderEvent(0.0, RecorderEvent.EventType.strengthEvent, RecorderEvent.SignalLevelSerializable(Color.RED, 0.8f)),
                at(37.422, -122.085)), false)
        openMap(2)

        // Learning pins are red and POIs yellow.
        assertEquals(listOf("learning K 24.150" to BitmapDescriptorFactory.HUE_RED, "poi Cafe" to BitmapDescriptorFactory.HUE_YELLOW), pins())
        // The route is cut where the signal level changes; the later part takes its colour at alpha 0.8.
        val lines = field(f.mMap, "polylines") as List<*>
        val last = field(lines.last()!!, "options")!!
        assertEquals(2, lines.size)
        // The later line starts at the last point before the level change, so the two pieces join.
        assertEquals(listOf(-122.088, -122.085), (field(last, "points") as List<*>).map { (it as LatLng).longitude })
        // Alpha 0.8 × 255 = 204 goes into the top byte, over pure red 0xFF0000.
        assertEquals((204 shl 24) or 0xFF0000, field(last, "color"))
        // The camera starts at home at zoom 17.
        assertEquals(37.422, f.mMap.cameraPosition.target.latitude, 1e-4)
        assertEquals(17f, f.mMap.cameraPosition.zoom)

        // A new location recentres the camera once the main looper runs the observer's update.
        V1DriverApp.locationObserver.location = android.location.Location("gps").apply { latitude = 37.5; longitude = -122.2 }
        ShadowLooper.idleMainLooper()
        assertEquals(-122.2, f.mMap.cameraPosition.target.longitude, 1e-9)
    }

    @Test
    fun pinAndBandPickersFilterPinsAndChart() {
        record(HitType.learning, 24150)
        record(HitType.learning, 34700)
        record(HitType.learning, 33800)
        record(HitType.gpsMute, 34710)
        record(HitType.poi, 0, message = "Cafe")
        // The saved filter layout that shows the pickers and the chart without the map.
        Settings.sharedInstance.mapFilterMode = Settings.MapModeFilterType.allShownChart.ordinal
        openMap(5)

        turn(picker(R.id.mapDataPickerPin), 4)      // "learning", after "All pins", userLock, new, gpsMute
        // The gpsMute record at 34710 and the POI are left out by the pin filter.
        assertPins("learning K 24.150", "learning Ka 33.800", "learning Ka 34.700")
        // Bins are a hundredth of the range (105.5) wide from two bins below the lowest value; x is in thousands.
        val bars = chartBars()!!
        // Three values 24150, 33800 and 34700 give a range of 10550 and bins 105.5 wide, starting
        // at 24150 − 211 = 23939. Bin 2 starts at 24150, bin 93 at 33750.5 and bin 102 at 34700,
        // and 105 bins are drawn.
        assertEquals(listOf(24.15f to 1f, 33.751f to 1f, 34.7f to 1f), bars.filter { it.second > 0 })
        assertEquals(105, bars.size)

        turn(picker(R.id.mapDataPickerBand), 6)     // "Ka34", after "All bands", laser, ka, k, x, Ka33
        // Only one record is both learning and in Ka34; gpsMute's 34710 is still excluded by the
        // pin wheel.
        assertPins("learning Ka 34.700")
        // One value: the range is taken as 1000, so bins are 10 wide round it.
        assertEquals(listOf(34.68f to 0f, 34.69f to 0f, 34.7f to 1f, 34.71f to 0f, 34.72f to 0f), chartBars())

        turn(picker(R.id.mapDataPickerBand), -3)    // "k"
        // Back three items from Ka34, past Ka33 and x, to k; only the 24150 learning record is in
        // k.
        assertPins("learning K 24.150")
        turn(picker(R.id.mapDataPickerPin), -4)     // "All pins"
        // The Cafe POI returns because record gave it frequency 0 and so the k band; the ka
        // records stay hidden.
        assertPins("learning K 24.150", "poi Cafe")
    }

    @Test
    fun dateModeAndDatePickersFilterPins() {
        record(HitType.learning, 24100, daysAgo = 10.0)
        record(HitType.learning, 24200, daysAgo = 4.0)
        record(HitType.learning, 24300, daysAgo = 1.0)
        openMap(3)
        // As these turns show, the wheel's items are: first all dates (all three pins show on
        // opening), second "before", third "after", fourth "between", fifth "exclude".
        val mode = picker(R.id.mapDateStartModePicker)
        // The first child of the date picker is taken as its day wheel.
        fun dayWheel(id: Int) = f.view!!.findViewById<SingleDateAndTimePicker>(id).getChildAt(0)
        // Turns MHz suffixes into titles: 200 becomes "learning K 24.200".
        fun shown(vararg mhz: Int) = assertPins(*mhz.map { "learning K 24.$it" }.toTypedArray())

        // Each step changes the pins, so every rebuild is seen before the next step.
        turn(mode, 2)                               // "after", which enables the start date (now)
        shown()
        turn(dayWheel(R.id.mapDateStartPicker), -6) // six days back
        // After six days ago, the records from 4 and 1 days ago remain.
        shown(200, 300)
        turn(mode, -1)                              // "before"
        shown(100)
        turn(mode, 2)                               // "between", which shows the end date (now)
        assertEquals(View.VISIBLE, f.view!!.findViewById<View>(R.id.mapDateEndStackView).visibility)
        shown(200, 300)
        turn(dayWheel(R.id.mapDateEndPicker), -2)
        // Between six and two days ago, only the record from 4 days ago remains.
        shown(200)
        turn(mode, 1)                               // "exclude": drops only what lies between the dates
        shown(100, 300)
    }

    @Test
    fun longPressDropsPoiSavvyAndWhiteAreaPinsThroughPrompts() {
        openMap(0)
        // A long press on open map opens the drop prompt: positive is POI, neutral is Savvy,
        // negative is WhiteArea.
        touchMap(home, long = true)
        press(AlertDialog.BUTTON_POSITIVE)                      // "POI"
        press(AlertDialog.BUTTON_POSITIVE, "Speed trap")
        assertEquals(BitmapDescriptorFactory.HUE_YELLOW, assertPins("poi Speed trap").single().second)
        val poi = dao().getAll().single()
        assertEquals(home.latitude, poi.latitude, 1e-5)
        // A dropped POI is stored at the pressed point with notify set.
        assertEquals(true, poi.notify)

        touchMap(LatLng(home.latitude, home.longitude + 0.0005), long = true)
        press(AlertDialog.BUTTON_NEUTRAL)                       // "Savvy"
        press(AlertDialog.BUTTON_POSITIVE, "50")                // in the user's units (mph by default)
        assertEquals(BitmapDescriptorFactory.HUE_MAGENTA, assertPins("poi Speed trap", "savvySet To: 50 mph")[1].second)
        // The speed is stored in km/h: 50 mph ÷ 0.621371 ≈ 80.47.
        assertEquals(50 / 0.621371, dao().poi(HitType.savvySet.ordinal).single().speed.toDouble(), 1e-3)

        // A short tap on an existing savvy pin opens its pin menu rather than the drop prompt.
        touchMap(LatLng(home.latitude, home.longitude + 0.0005))
        press(AlertDialog.BUTTON_NEUTRAL)                       // "Edit"
        press(AlertDialog.BUTTON_POSITIVE, ".")                 // no number: nothing changes
        assertPins("poi Speed trap", "savvySet To: 50 mph")
        touchMap(LatLng(home.latitude, home.longitude + 0.0005))
        press(AlertDialog.BUTTON_NEUTRAL)                       // "Edit"
        press(AlertDialog.BUTTON_POSITIVE, "60")
        assertPins("poi Speed trap", "savvySet To: 60 mph")

        touchMap(LatLng(home.latitude, home.longitude - 0.0005), long = true)
        press(AlertDialog.BUTTON_NEGATIVE)                      // "WhiteArea"
        // A white area pin is rose.
        assertEquals(BitmapDescriptorFactory.HUE_ROSE, assertPins("poi Speed trap", "savvySet To: 60 mph", "whiteArea")[2].second)

        touchMap(LatLng(home.latitude + 0.0005, home.longitude), long = true)
        press(AlertDialog.BUTTON_NEUTRAL)                       // "Savvy"
        press(AlertDialog.BUTTON_POSITIVE, ".")                 // no number: the slider's speed
        // Even with no number typed, a second savvySet record is made, using the slider's speed.
        assertEquals(2, dao().poi(HitType.savvySet.ordinal).size)
    }

    @Test
    fun tappedPinIsEditedWhitenedAndDeleted() {
        record(HitType.poi, 0, message = "Cafe")
        record(HitType.learning, 24150, east = 0.0005)
        openMap(2)
        // A tap on the POI opens its menu: neutral edits the text, negative deletes it.
        touchMap(home)
        press(AlertDialog.BUTTON_NEUTRAL)                       // "Edit"
        press(AlertDialog.BUTTON_POSITIVE, "Bakery")
        assertPins("learning K 24.150", "poi Bakery")
        // The edit is written to the database, not only to the pin title.
        assertEquals("Bakery", dao().poi(HitType.poi.ordinal).single().message)

        touchMap(home)
        press(AlertDialog.BUTTON_NEGATIVE)                      // "Delete"
        assertPins("learning K 24.150")

        touchMap(LatLng(home.latitude, home.longitude + 0.0005))
        // On a learning pin the neutral button turns it white instead of editing.
        press(AlertDialog.BUTTON_NEUTRAL)                       // "White Area"
        assertEquals(BitmapDescriptorFactory.HUE_ROSE, assertPins("whiteArea").single().second)
        // The record's state is changed in place; the POI deleted earlier is gone, so exactly one
        // row is left.
        assertEquals(HitType.whiteArea.ordinal, dao().getAll().single().state)
    }

    @Test
    fun cameraTurnsWithHeadingStopsAfterDragAndFramesALoadedRecording() {
        // With heading-up set, each location's bearing turns the camera.
        prefs("mapHeadingUp" to true)
        openMap(0)
        fun fix(lng: Double) { V1DriverApp.locationObserver.location = android.location.Location("gps").apply { latitude = 37.5; longitude = lng; bearing = 90f }; ShadowLooper.idleMainLooper() }
        fix(-122.2)
        assertEquals(90f, f.mMap.cameraPosition.bearing)

        val v = f.childFragmentManager.findFragmentById(R.id.map)!!.view!!
        val t = SystemClock.uptimeMillis()
        v.touchEvent(MotionEvent.ACTION_DOWN, 100f, 30f, t, t)
        v.touchEvent(MotionEvent.ACTION_MOVE, 200f, 30f, t, t + 50)
        v.touchEvent(MotionEvent.ACTION_UP, 200f, 30f, t, t + 100)
        // A horizontal drag stops the camera from following; later locations leave it where the
        // drag put it.
        val dragged = f.mMap.cameraPosition.target.longitude
        fix(-122.3)
        assertEquals(dragged, f.mMap.cameraPosition.target.longitude, 1e-9)

        // A loaded recording is framed whole.
        V1DriverApp.recordsObserver.recorder = Pair(listOf(at(37.40, -122.10), at(37.44, -122.06)), true)
        ShadowLooper.idleMainLooper()
        // The framed route's centre is the midpoint of its corners: (37.40 + 37.44) / 2 and
        // (−122.10 − 122.06) / 2.
        assertEquals(37.42, f.mMap.cameraPosition.target.latitude, 1e-9)
        assertEquals(-122.08, f.mMap.cameraPosition.target.longitude, 1e-9)
        val region = f.mMap.projection.visibleRegion.latLngBounds
        assertEquals(true, region.contains(LatLng(37.40, -122.10)) && region.contains(LatLng(37.44, -122.06)))

        // One without fixes leaves the camera where it is.
        V1DriverApp.recordsObserver.recorder = Pair(listOf(RecorderEvent(0.0, RecorderEvent.EventType.strengthEvent, RecorderEvent.SignalLevelSerializable(Color.RED, 0.5f))), true)
        ShadowLooper.idleMainLooper()
        // A loaded recording with only a strength event has nothing to frame.
        assertEquals(37.42, f.mMap.cameraPosition.target.latitude, 1e-9)
    }

    @Test
    fun homeRemovesTheMapRestoredAfterRecreation() {
        openMap(0)
        MainNavigationActivity.instance!!.recreate()   // as a rotation or a theme change does
        ShadowLooper.idleMainLooper()
        val main = MainNavigationActivity.instance!!
        // Recreation restores the map fragment into the container from saved state.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is MapsFragment)
        main.findViewById<UIBottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_home
        ShadowLooper.idleMainLooper()
        // Going home removes the map fragment, leaving the container empty.
        assertNull(main.supportFragmentManager.findFragmentById(R.id.container))
    }
}
