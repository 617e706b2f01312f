/*
 * Shows recorded pins and the driven route on a Google map, with a bar chart of pin frequencies
 * beside or below it, and lets the user filter, drop, edit and delete pins. onCreateView lays out
 * the map and chart by screen orientation and wires up gestures. onMapReady then registers this
 * fragment with the app's shared location, database and records observers and fills the band,
 * pin-type and date pickers. Every filter change goes through databaseUpdate. filteredList turns
 * the picker positions into a filter on the full database query, so the chart, the pin counts and
 * the deletions all see the same selection. Recorder event lists reach didUpdateRoute, which draws
 * them as coloured polyline segments, and dialogs are kept in one shared field on V1DriverApp so
 * the lifecycle methods can dismiss them.
 */
package com.brarolia.V1Driver

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.location.Geocoder
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.InputType
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.brarolia.V1Driver.Location.HitType
import com.brarolia.V1Driver.Pickers.SingleDateAndTimePicker
import com.brarolia.V1Driver.Pickers.ThingPicker

import java.io.IOException
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import kotlin.math.abs

/**
 * A simple [Fragment] subclass.
 */
class MapsFragment : Fragment(), OnMapReadyCallback, View.OnClickListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener{

    /**
     * Stores this fragment in the companion's instance field as soon as it is created; no shown
     * code clears that field again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
    }

    /**
     * Inflates the layout and places the map and chart on either side of the divider according to
     * orientation. It attaches the label gestures and click handlers, requests the map
     * asynchronously and styles the chart axes. The map is not available until onMapReady runs, so
     * nothing here touches mMap.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        var mLayoutView = inflater.inflate(R.layout.fragment_maps, container, false)

        val wm = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val mChartLayout = mLayoutView.findViewById<LinearLayout>(R.id.mapChartView)
        val mapLayout = mLayoutView.findViewById<LinearLayout>(R.id.mapView)

        // Portrait stacks the map above the divider and the chart below it. Landscape puts the map
        // at the start side of the divider and the chart at the end side, so both layouts position
        // themselves against the same divider view.
        if (MainNavigationActivity.isPortrait(wm)) {
            // portrait mode
            var layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.mapDividerView)
            mapLayout.layoutParams = layoutParams

            layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.addRule(RelativeLayout.BELOW, R.id.mapDividerView)
            mChartLayout.layoutParams = layoutParams

        } else {
            // landscape mode
            var layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.addRule(RelativeLayout.START_OF, R.id.mapDividerView)
            mapLayout.layoutParams = layoutParams

            layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.addRule(RelativeLayout.END_OF, R.id.mapDividerView)
            mChartLayout.layoutParams = layoutParams

        }

        // Gestures on the records label
        val recordsView = mLayoutView.findViewById<View>(R.id.records)
        // One touch listener on the records label turns gestures into actions. A swipe right
        // prompts for deletion, a single tap cycles the map type, and a double tap cycles the
        // filter layout; long press and the other swipes do nothing.
        recordsView.setOnTouchListener(object: SwipeTouchListener(activity!!, recordsView) {
            public override fun onSwipeRight() {
                this@MapsFragment.deleteButtonSwipedRight()
            }
            public override fun onClick(e: MotionEvent){
                this@MapsFragment.pinsFilteredButtonClicked()
            }
            public override fun onDoubleClick() {
                this@MapsFragment.toggleFiltersHidden()
            }
            public override fun onLongClick() {
            }
            public override fun onSwipeDown() {
            }
            public override fun onSwipeLeft() {
            }
            public override fun onSwipeUp() {
            }
        })

        val vw = mLayoutView.findViewById<TextView>(R.id.searchView)
        // Tapping the search label opens the address prompt.
        vw.setOnClickListener { view ->
            this@MapsFragment.searchLabelClicked(view)
        }

        val vcw = mLayoutView.findViewById<TextView>(R.id.viewCount)
        // Tapping the view count label shows its tip, once.
        vcw.setOnClickListener { view ->
            this@MapsFragment.viewCountLabelClicked(view)
        }

        val chart = mLayoutView.findViewById<BarChart>(R.id.chartView)
        // The chart is the only view registered with this fragment as its click listener, so
        // onClick always concerns the chart.
        chart.setOnClickListener(this)

        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The map arrives later through onMapReady, which is where mMap is first assigned.
        mapFragment.getMapAsync(this)



        // Chart
        val chartTextSize = resources.getDimension(R.dimen.chart_textsize)
        val textSize = MainNavigationActivity.scaleFonts(chartTextSize)

        val xAxis = chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        // Six forced labels with two decimals. updateChart scales frequencies by 0.001 before
        // plotting, so a granularity of 0.001 lets the axis step down to one unscaled unit.
        xAxis.setLabelCount(6, true)
        xAxis.mDecimals = 2
        xAxis.textSize = textSize
        xAxis.granularity = 0.001f
        xAxis.textColor = V1DriverApp.textColor
        // The original x-axis label offset is saved before it is zeroed, so the left axis can be
        // shifted by half of it below.
        val offset = xAxis.yOffset
        xAxis.yOffset = 0f

        val leftAxis = chart.axisLeft
        leftAxis.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        leftAxis.spaceTop = 0.0f
        // Bar heights are counts, so the y axis starts at 0 and leaves no extra space above the
        // tallest bar.
        leftAxis.axisMinimum = 0f
        leftAxis.textColor = V1DriverApp.textColor
        leftAxis.textSize = textSize
        leftAxis.setLabelCount(6, true)
        leftAxis.mDecimals = 1
        leftAxis.yOffset = leftAxis.yOffset - offset / 2



        // An empty description removes the chart's default caption.
        val desc = Description()
        desc.text = ""
        chart.setMaxVisibleValueCount(200)
        val l = chart.legend
        l.isEnabled = false
        val rightAxis = chart.axisRight
        rightAxis.isEnabled = false


        chart.description = desc
        // With vertical scaling and dragging turned off, the user can zoom and pan only along the
        // frequency axis.
        chart.isAutoScaleMinMaxEnabled = true
        chart.isScaleYEnabled = false
        chart.setNoDataTextColor(V1DriverApp.textColor)
        chart.setDrawValueAboveBar(false)
        chart.isDragYEnabled = false

        chart.invalidate()

        // The three labels get the same font scaling as the chart text.
        vw.textSize = MainNavigationActivity.scaleFonts(vw.textSize)
        vcw.textSize = MainNavigationActivity.scaleFonts(vcw.textSize)
        val recordsText = recordsView as TextView
        recordsText.textSize = MainNavigationActivity.scaleFonts(recordsText.textSize)

        return mLayoutView
    }

    /**
     * Shows the chart tip at most once. The flag on V1DriverApp is cleared after the first
     * display, and the tip also needs the global tips setting to be on.
     */
    override fun onClick(v: View?) {
        // chartview
        if (V1DriverApp.mapChartTip && Settings.sharedInstance.tipsOn){
            MainNavigationActivity.instance!!.displayTip("Frequency Chart" +
                    "<br><br>This chart will plot pin count vs frequency. All the map filter controls apply to the chart as well as the map. If the map is showing, it filters to the Pins shown in the map on the chart, even real time as you drag the map around the chart will update. If the map is not showing the chart will show all pins that are anywhere on the map. You can pinch zoom and scroll the chart as well. Also see Chart Resolution setting.", this.view!!.findViewById<BarChart>(R.id.chartView))
            V1DriverApp.mapChartTip = false
        }
    }


    /**
     * Closes whichever dialog this fragment last stored in V1DriverApp.alertDialogMap, then clears
     * the reference. onPause, onStop and onDestroy all call it, so no pin or search dialog stays
     * open after the fragment leaves the screen.
     */
    fun dismissDialogs(){
        if (V1DriverApp.alertDialogMap != null && V1DriverApp.alertDialogMap!!.isShowing){
            V1DriverApp.alertDialogMap!!.dismiss()
        }
        V1DriverApp.alertDialogMap = null;
    }

    override fun onStop() {
        dismissDialogs()
        super.onStop()
    }

    override fun onResume() {
        // On resume the shared dialog field is only reset. onPause has already dismissed anything
        // that was showing.
        V1DriverApp.alertDialogMap = null;
        super.onResume()
    }

    override fun onPause() {
        dismissDialogs()
        super.onPause()
    }

    override fun onDestroy() {
        dismissDialogs()
        super.onDestroy()
        // mMap is lateinit and set only in onMapReady, so this check avoids touching it when the
        // fragment is destroyed before the map arrived.
        if (this::mMap.isInitialized){
            mMap.setOnCameraMoveListener(null)
            mMap.setOnMarkerClickListener(null)
            mMap.setOnInfoWindowClickListener(null)
        }

        // These are the four shared observer lists that onMapReady fills with callbacks into this
        // fragment. Clearing them stops updates from reaching a destroyed fragment.
        V1DriverApp.locationObserver.locationObservers.clear()
        V1DriverApp.databaseInvalidateObserver.locationObservers.clear()
        V1DriverApp.databaseImmediateObserver.locationObservers.clear()
        V1DriverApp.recordsObserver.recordObservers.clear()
    }

    /**
     * Computes the route line width once. traceWidthPixels stays null until a location is known
     * and the camera is within 0.1 of mTargetZoom, for example any zoom between 16.9 and 17.1 with
     * the default target of 17. It then converts traceWidthMeters at the last location into
     * pixels, redraws only the route (clearmap false) and records the zoom. The width lives in the
     * companion, so later fragment instances reuse it.
     */
    override fun onCameraMove() {
        if (mLastLocation != null){
            if (traceWidthPixels == null){
                if ((mMap.cameraPosition.zoom < (mTargetZoom + 0.1f)) && (mMap.cameraPosition.zoom > (mTargetZoom - 0.1f))){
                    traceWidthPixels = metersToEquatorPixels(
                            LatLng(mLastLocation!!.latitude, mLastLocation!!.longitude), MapsFragment.traceWidthMeters)
                    updateObserverImmediate(V1DriverApp.recordsObserver.recorder, false)
                    mLastZoom = mMap.cameraPosition.zoom
                }
            }
        }
    }

    /**
     * Each time the camera stops, the chart is rebuilt from a fresh filteredList. The in-view
     * count and the histogram therefore follow the visible region.
     */
    override fun onCameraIdle() {
        updateChart(null)
    }

    /**
     * Offers three pin types at the pressed point. Savvy and POI open a further prompt, while
     * WhiteArea is dropped at once with an empty message and zero distance, occurrences and speed.
     * The dialog is stored in the shared field so the lifecycle methods can dismiss it.
     */
    override fun onMapLongClick(latlng: LatLng?) {
        V1DriverApp.alertDialogMap = AlertDialog.Builder(MainNavigationActivity.instance!!).create()
        V1DriverApp.alertDialogMap!!.setTitle("Pin Type?")
        V1DriverApp.alertDialogMap!!.setMessage("Choose Pin Type to Drop?")
        V1DriverApp.alertDialogMap!!.setButton(AlertDialog.BUTTON_NEUTRAL, "Savvy") { _, _ ->
            dropSavvySetPinPrompt(latlng!!)
        }
        V1DriverApp.alertDialogMap!!.setButton(AlertDialog.BUTTON_NEGATIVE, "WhiteArea") { _, _ ->
            manualDropPin(
                    Location.HitType.whiteArea,
                    "",
                    0.0,
                    0,
                    0.0,
                    false,
                    latlng!!
            )
        }
        V1DriverApp.alertDialogMap!!.setButton(AlertDialog.BUTTON_POSITIVE, "POI") { _, _ ->
            dropPOIPinPrompt(latlng!!)
        }


        // show throws BadTokenException when the activity window is no longer valid. The exception
        // is logged instead of crashing the app.
        try {
            V1DriverApp.alertDialogMap!!.show()
        } catch (e: WindowManager.BadTokenException){
            Settings.vprint(e.toString())
        }
    }

    override fun onInfoWindowClick(marker: Marker?) {
        // This relies on the marker's tag holding its Location record.
        val locationTag = marker!!.tag as Location
        showInfoOnPin(locationTag)
    }

    /**
     * Tracks whether the map's data needs reloading. The invalidate observer set in onMapReady
     * moves Clean to Dirty and Cleaning to Rinse, and leaves Dirty and Rinse unchanged.
     */
    enum class dataBaseState {
        Dirty,
        Clean,
        Cleaning,
        Rinse,
    }

    /**
     * Three Ka sub-ranges, appended after the band entries in the band picker. filteredList maps
     * them to the frequency windows 30000–34000, 34000–35000 and 35000–40000, with both ends
     * excluded.
     */
    enum class bandKa {
        Ka33,
        Ka34,
        Ka35,
    }

    /**
     * Set from the second element of the recorder pair through didUpdateManualLoadState. While it
     * is true, location updates do not move the camera, and didUpdateRoute frames the loaded route
     * instead.
     */
    var currentManualLoad = false
    /**
     * The last fix passed to locationUpdate. onCameraMove needs it before it can compute the trace
     * width.
     */
    private var mLastLocation: android.location.Location? = null
    /**
     * Marker for the current position in play mode. It is removed on every location update.
     */
    private var mCurrLocationMarker: Marker? = null

    /**
     * When true, location updates move the camera. A user drag or an address search turns it off,
     * and only onMapReady turns it back on.
     */
    private var enableTracking = false
    lateinit var mMap: GoogleMap

    /**
     * Polylines currently on the map, kept so that didUpdateRoute can remove them all before it
     * draws the new route.
     */
    private var mPolyRoute: List<Polyline> = emptyList()

    var databaseDirty = dataBaseState.Clean
    var mapVisit = 0
    var mapHit = 0
    var mapBand = 0

    /**
     * Incremented on each refreshMap call.
     */
    var refreshCount = 0

    /**
     * Cache of marker icons per pin type. pinBitmaps fills it lazily, so each icon is built once.
     */
    var pinBitmapDescriptors = HashMap<Location.HitType, BitmapDescriptor>()

    /**
     * Starts databaseUpdateTask in a GlobalScope coroutine and returns at once. The Deferred is
     * discarded, so callers neither wait for the task nor see its result. The context check skips
     * the work when the fragment is detached by the time the coroutine runs. Picker listeners pass
     * null; updateObserverImmediate passes the recorder's events.
     */
    fun databaseUpdate(events: List<RecorderEvent>?) { // runs the update in a coroutine
        GlobalScope.async {
            if (context != null){
                this@MapsFragment.databaseUpdateTask(events)
            }
        }
    }

    /**
     * Builds a frequency histogram of the filtered pins while the chart panel is visible. It sizes
     * the chart to the map, or to the whole splitter when the map is hidden, and takes the given
     * list or filteredList. It narrows that list to the visible region when the map shows, keeps
     * pins with frequency above 1, bins them and installs the data. An empty list at any stage
     * clears the chart and returns, and an IllegalStateException is logged.
     */
    fun updateChart(filteredRecords: List<Location>?) {
        // plot chart here
        if (view!!.findViewById<LinearLayout>(R.id.mapChartView) == null){
            return
        }
        try {
            if (view!!.findViewById<LinearLayout>(R.id.mapChartView).visibility == View.VISIBLE) {
                // set the chart to fill the view
                if (view!!.findViewById<LinearLayout>(R.id.mapView).visibility == View.VISIBLE) {

                    view!!.findViewById<BarChart>(R.id.chartView).minimumHeight = view!!.findViewById<LinearLayout>(R.id.mapView).height
                    view!!.findViewById<BarChart>(R.id.chartView).minimumWidth = view!!.findViewById<LinearLayout>(R.id.mapView).width
                } else {
                    view!!.findViewById<BarChart>(R.id.chartView).minimumHeight = view!!.findViewById<RelativeLayout>(R.id.mapSplitterView).height
                    view!!.findViewById<BarChart>(R.id.chartView).minimumWidth = view!!.findViewById<RelativeLayout>(R.id.mapSplitterView).width
                }
                view!!.findViewById<BarChart>(R.id.chartView).invalidate()

                // update chart
                val recordsFiltered = filteredRecords ?: this@MapsFragment.filteredList()
                if (recordsFiltered.isEmpty()) {
                    view!!.findViewById<BarChart>(R.id.chartView).data = null
                    view!!.findViewById<BarChart>(R.id.chartView).invalidate()
                    view!!.findViewById<TextView>(R.id.viewCount).text = ""
                    return
                }
                val recordsShown: List<Location> // additional filter for visible from view
                // With the map visible, only pins inside the current visible bounds are charted,
                // and their count goes on the viewCount label. Otherwise all filtered pins are
                // charted and the label is blanked.
                if (view!!.findViewById<LinearLayout>(R.id.mapView).visibility == View.VISIBLE) {
                    recordsShown = this@MapsFragment.filterListByView(recordsFiltered)
                    view!!.findViewById<TextView>(R.id.viewCount).text = recordsShown.size.toString()
                }
                else{
                    view!!.findViewById<TextView>(R.id.viewCount).text = ""
                    recordsShown = recordsFiltered
                }

                // Pins with frequency 0 or 1 are left out. manualDropPin stores frequency 0, so
                // manually dropped pins never appear in the chart.
                val recordsWithFrequency = recordsShown.filter{ it.frequency > 1 }

                if (recordsWithFrequency.isEmpty()) {
                    view!!.findViewById<BarChart>(R.id.chartView).data = null
                    view!!.findViewById<BarChart>(R.id.chartView).invalidate()
                    view!!.findViewById<TextView>(R.id.viewCount).text = ""
                    return
                }

                // Prepare values for each record
                val masterRecordList: List<Location> = emptyList()
                var values: List<Double>?
                val idx = view!!.findViewById<ThingPicker>(R.id.mapDataPickerPin).currentItemPosition - 1
                val errors = (idx == Location.HitType.gpsMuteTol.ordinal)
                // When the gpsMuteTol type is selected and error statistics are on, the chart
                // plots each pin's DynamicTolerance instead of its frequency. Dividing by 0.001
                // multiplies it by 1000, so the shared 0.001 axis scaling below shows the
                // tolerance in its own units.
                if (errors && (Settings.sharedInstance.errorStatistics > 0)) {
                    values = recordsWithFrequency.map { it.DynamicTolerance() / 0.001 }
                } else {
                    values = recordsWithFrequency.map { it.frequency.toDouble() }
                }

                if (values.isEmpty()) {
                    view!!.findViewById<BarChart>(R.id.chartView).data = null
                    view!!.findViewById<BarChart>(R.id.chartView).invalidate()
                    return
                }

                // The empty case returned above, so max and min both exist here.
                val maxFreq = values.max()!!
                val minFreq = values.min()!!
                var range = maxFreq - minFreq

                // a single value gives a zero range, use a default width instead
                if (range == 0.0) {
                    // For example, three pins all at 24150 give a range of 1000, so the bins still
                    // get a finite width around that single value.
                    range = 1000.0
                }
                // chartResolution is the number of equal bins the range is split into.
                val numBins = Settings.sharedInstance.chartResolution.toDouble()

                // Calculate the width of each bar
                val binWidth = range / numBins

                // Two bin widths of padding on each side keep the outer bars away from the chart
                // edges. Worked example: values 34700, 34710 and 34750 with a resolution of 50
                // give a range of 50 and a bin width of 1. The domain then runs from 34698 to
                // 34752, which makes 55 bins, and 34700 lands in bin (34700 - 34698) / 1 = 2.
                val rangexbuffered = 2 * binWidth
                val maxDomain = maxFreq + rangexbuffered
                val minDomain = minFreq - rangexbuffered

                var start = minDomain
                val binList = ArrayList<BarEntry>()

                // Initialize bins
                while (start <= maxDomain) {
                    // Each bar sits at its bin's lower edge times 0.001, so the bin starting at
                    // 34698 is plotted at 34.698.
                    binList.add(BarEntry((start * 0.001).toFloat(), 0f))
                    start += binWidth
                }

                // Populate bins
                for (value in values) {

                    // Clamp the index to the bin range
                    var index = ((value - minDomain) / binWidth).toInt()

                    // Out-of-range indices are clamped to the first or last bin, so every value is
                    // counted even if rounding of the running bin start leaves it just outside the
                    // list.
                    if (index < 0) {
                        index = 0
                    }
                    if (index >= binList.size) {
                        index = binList.size - 1
                    }
                    val entry = binList[index]
                    entry.y += 1.0.toFloat()
                }

                val set1 = BarDataSet(binList, "Frequency vs Count")
                // Values and icons are off, so a bar shows only its height against the left axis.
                set1.setDrawValues(false)
                set1.setDrawIcons(false)
                set1.color = V1DriverApp.tintColor
                val data = BarData(set1)
                // With a bin width of 1 the bar is 0.0008 axis units wide, against 0.001 between
                // bar positions.
                data.barWidth = (binWidth * 0.001 * 0.8).toFloat() // Slightly smaller to avoid overlapping

                // The axis limits are fixed to the padded domain, for example 34.698 to 34.752 in
                // the example above.
                view!!.findViewById<BarChart>(R.id.chartView).xAxis.axisMinimum = (minDomain * 0.001).toFloat()
                view!!.findViewById<BarChart>(R.id.chartView).xAxis.axisMaximum = (maxDomain * 0.001).toFloat()

                view!!.findViewById<BarChart>(R.id.chartView).data = data
                view!!.findViewById<BarChart>(R.id.chartView).zoom(0f, 0f, 0f, 0f)
                view!!.findViewById<BarChart>(R.id.chartView).invalidate()
            }
        } catch (e:IllegalStateException) {
            Settings.vprint(e.toString())
        }
        return
    }

    /**
     * Returns every database record narrowed by the picker state: first band or Ka window, then
     * pin state, then date mode. When the date mode picker is missing, the full list comes back.
     * When its position is outside the MapModeStartType range, no filter at all is applied.
     * updateChart, statsOnMap and deleteRecordsOnMap all use this list.
     */
    fun filteredList(): List<Location> {
        // Query the database for all records.
        var list = AppDatabase.appDatabase.locationDao().getAll()
        if (view!!.findViewById<ThingPicker>(R.id.mapDateStartModePicker) == null){
            return list
        }
        // band filter

        if (view!!.findViewById<ThingPicker>(R.id.mapDateStartModePicker).currentItemPosition <= MapModeStartType.last.ordinal && view!!.findViewById<ThingPicker>(R.id.mapDateStartModePicker).currentItemPosition >= 0) {
            // Band picker layout: position 0 is "All bands", and positions 1 through
            // band.ku.ordinal are the band values before ku. The next three positions are the
            // bandKa entries.
            if (view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).currentItemPosition != 0){
                // Positions above band.ku.ordinal are Ka entries, turned back into a bandKa index
                // by subtracting ku.ordinal + 1. For example, if ku.ordinal were 3, position 5
                // would give index 1, which is Ka34.
                if (view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).currentItemPosition > band.ku.ordinal){
                    // ka band, filter frequency range
                    var kafrom: Int
                    var ktofrom: Int;
                    kafrom = 30000;
                    ktofrom = 40000;

                    when (bandKa.values()[view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).currentItemPosition - (band.ku.ordinal + 1)]) {
                        bandKa.Ka33 -> {
                            kafrom = 30000;
                            ktofrom = 34000;
                        }
                        bandKa.Ka34 -> {
                            kafrom = 34000;
                            ktofrom = 35000;
                        }
                        bandKa.Ka35 -> {
                            kafrom = 35000;
                            ktofrom = 40000;
                        }

                    }
                    // Both bounds are exclusive, so a frequency of exactly 34000 or 35000 matches
                    // no Ka window.
                    list = list.filter{ it.frequency > kafrom && it.frequency < ktofrom}
                }
                else{
                    // For the other bands, the stored band ordinal equals the picker position
                    // minus one.
                    list = list.filter{ it.band ==  (view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).currentItemPosition - 1)}
                }
            }
            // pin state filter
            if (view!!.findViewById<ThingPicker>(R.id.mapDataPickerPin).currentItemPosition - 1 != -1){
                list = list.filter {it.dynamicState ==  (view!!.findViewById<ThingPicker>(R.id.mapDataPickerPin).currentItemPosition - 1)}
            }

            // Picker positions equal MapModeStartType ordinals, because the picker was filled with
            // the enum values in order up to last. All date comparisons include their bounds.
            when (MapModeStartType.values()[view!!.findViewById<ThingPicker>(R.id.mapDateStartModePicker).currentItemPosition]){
                MapModeStartType.all -> {
                    // noop
                }
                MapModeStartType.before -> {
                    list = list.filter {it.dater <= view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).date}
                }
                MapModeStartType.after -> {
                    list = list.filter {it.dater >= view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).date}
                }
                MapModeStartType.between -> {
                    list = list.filter {it.dater >= view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).date && it.dater <= view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateEndPicker).date}
                }
                MapModeStartType.exclude -> {
                    // exclude keeps records dated on or before the start date. It keeps later
                    // records only when they are on or after the end date, so it drops only those
                    // strictly after the start and strictly before the end.
                    list = list.filter {if (it.dater > view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).date){
                        (it.dater >= view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateEndPicker).date)
                    }else{
                        true
                    }
                    }
                }
                else -> {
                    // noop
                }
            }
        }
        return list
    }

    override fun onCameraMoveStarted(reason: Int){
        // a user gesture stops the camera from following the location
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            enableTracking = false
            // The drag also shows the long-press tip, once.
            mapViewTipClicked()
        }

    }

    /**
     * Stores the fix and redraws the magenta current-position marker, but only while the recorder
     * is in play mode. If tracking is on and no manual load is active, it moves the camera to the
     * fix at mTargetZoom. With mapHeadingUp the camera bearing follows the fix's bearing;
     * otherwise north stays up.
     */
    fun locationUpdate(location: android.location.Location){
        mLastLocation = location
        // remove the previous position marker
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker!!.remove()
        }

        val latLng = LatLng(location.latitude, location.longitude)
        // Outside play mode no marker is added, though the previous one is still removed above.
        if (V1DriverApp.recorderOn == V1DriverApp.RecorderMode.play) {

            val markerOptions = MarkerOptions()
            markerOptions.position(latLng)
            markerOptions.title("Current Position")
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA))
            mCurrLocationMarker = mMap.addMarker(markerOptions)
        }

        if(enableTracking && !currentManualLoad){

            val position: CameraPosition
            if(Settings.sharedInstance.mapHeadingUp){
                position = CameraPosition.Builder()
                        .target(latLng)
                        .bearing(location.bearing)
                        .zoom(MapsFragment.mTargetZoom)
                        .build()
            } else{
                position = CameraPosition.Builder()
                        .target(latLng)
                        .bearing(0f)
                        .zoom(MapsFragment.mTargetZoom)
                        .build()
            }
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position))
        }
    }

    /**
     * Runs once the map exists and finishes the setup that needs it. That covers the map
     * listeners, the my-location layer, the four shared observers, the pickers and their
     * listeners, and the saved map type and picker positions. It then makes an initial camera jump
     * and route draw. The long-click, click and camera-idle listeners are attached last, after the
     * initial state is in place.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        mMap.setOnCameraMoveListener(this)
        mMap.setOnMarkerClickListener(this)
        mMap.setOnInfoWindowClickListener(this)

        if (V1DriverApp.instance!!.checkLocationPermission(false)){
            mMap.isMyLocationEnabled = true
        }

        // Add some final handlers
        V1DriverApp.locationObserver.locationObservers.clear()
        V1DriverApp.locationObserver.locationObservers.add(MapsFragmentLocationObserver(this))

        V1DriverApp.databaseInvalidateObserver.locationObservers.clear()
        // Database invalidation only updates databaseDirty. Clean becomes Dirty, and an
        // invalidation that arrives during Cleaning becomes Rinse.
        V1DriverApp.databaseInvalidateObserver.locationObservers.add { _ ->
            this@MapsFragment.databaseDirty = when(this@MapsFragment.databaseDirty) {
                dataBaseState.Dirty -> dataBaseState.Dirty
                dataBaseState.Clean -> dataBaseState.Dirty
                dataBaseState.Cleaning -> dataBaseState.Rinse
                dataBaseState.Rinse -> dataBaseState.Rinse
            }
        }
        V1DriverApp.databaseImmediateObserver.locationObservers.clear()
        // Immediate database changes reload with the recorder's current events and clear the map
        // (clearmap true).
        V1DriverApp.databaseImmediateObserver.locationObservers.add { _ ->
            this@MapsFragment.updateObserverImmediate(V1DriverApp.recordsObserver.recorder, true)
        }

        V1DriverApp.recordsObserver.recordObservers.clear()
        V1DriverApp.recordsObserver.recordObservers.add(MapsFragmentRecordsObserver(this))

        mMap.setOnCameraMoveStartedListener(this)
        mMap.setOnCameraMoveListener(this)

        mMap.isIndoorEnabled = false;

        // pin type picker
        var pinValues = ArrayList<String>()
        val pinColors = ArrayList<Int>()


        pinValues.add("    All pins")
        pinColors.add(-1)
        for (pin in Location.HitType.values()) {
            if (pin == Location.HitType.lastPersisted)
                break;
            pinValues.add("    "+pin.toString())
            val color = (pinAttribes(pin).second)
            val colorArray = floatArrayOf(color, .87f, .63f)
            pinColors.add(Color.HSVToColor(colorArray))
        }

        view!!.findViewById<ThingPicker>(R.id.mapDataPickerPin).selectedTextColor = V1DriverApp.textColor

        view!!.findViewById<ThingPicker>(R.id.mapDataPickerPin).setItemsWithColor(pinValues, pinColors)
        view!!.findViewById<ThingPicker>(R.id.mapDataPickerPin).selectedItem = pinValues.first()

        // Selecting a pin type saves its position in Settings, reloads through databaseUpdate and
        // shows the picker tip, once.
        view!!.findViewById<ThingPicker>(R.id.mapDataPickerPin).setListener { _, _, position ->
            Settings.sharedInstance.mapDataPickerPinPosition = position
            databaseUpdate(null)

            this@MapsFragment.mapDataPickerClicked()
        }

        // band picker
        pinValues = ArrayList()
        pinValues.add("All bands")
        for (bandValue in band.values()) {
            if (bandValue == band.ku)
                break;
            pinValues.add(bandValue.toString())
        }
        for ( ka in bandKa.values())
            pinValues.add(ka.toString())

        view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).selectedTextColor = V1DriverApp.textColor

        view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).setItems(pinValues)
        view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).selectedItem = pinValues.first()

        view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).setListener { _, _, position ->
            Settings.sharedInstance.mapDataPickerBandPosition = position
            databaseUpdate(null)
        }

        /////// LOWER CONTROLS
        pinValues = ArrayList()
        // Date mode entries are the MapModeStartType values before last, so picker positions equal
        // ordinals.
        for (pin in MapModeStartType.values()) {
            if (pin == MapModeStartType.last)
                break;
            pinValues.add(pin.toString())
        }


        view!!.findViewById<ThingPicker>(R.id.mapDateStartModePicker).selectedTextColor = V1DriverApp.textColor

        view!!.findViewById<ThingPicker>(R.id.mapDateStartModePicker).setItems(pinValues)
        view!!.findViewById<ThingPicker>(R.id.mapDateStartModePicker).selectedItem = pinValues.first()

        // Changing the date mode saves the position, then updateHiddenFilters enables or hides the
        // date widgets, and only then does the data reload.
        view!!.findViewById<ThingPicker>(R.id.mapDateStartModePicker).setListener { _, _, position ->
            Settings.sharedInstance.mapModeStartModePickerPosition = position
            updateHiddenFilters()

            databaseUpdate(null)

            this@MapsFragment.mapModeStartClicked()
        }


        // Future dates cannot be picked, and times use 24-hour display.
        view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).setMaxDate(java.util.Date())
        view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).selectedTextColor = V1DriverApp.textColor
        view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).setIsAmPm(false)

        view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).setListener (object: SingleDateAndTimePicker.Listener{
            override fun onDateChanged(displayed: String?, date: java.util.Date?){

                databaseUpdate(null)
            }
        })

        pinValues = ArrayList()
        for (pin in MapModeEndType.values()) {
            if (pin == MapModeEndType.last)
                break;
            pinValues.add(pin.toString())
        }

        view!!.findViewById<ThingPicker>(R.id.mapDateEndModePicker).selectedTextColor = V1DriverApp.textColor

        view!!.findViewById<ThingPicker>(R.id.mapDateEndModePicker).setItems(pinValues)
        view!!.findViewById<ThingPicker>(R.id.mapDateEndModePicker).selectedItem = pinValues.first()
        // The end mode picker only displays text: it is disabled, and updateControls sets its item
        // from the start mode.
        view!!.findViewById<ThingPicker>(R.id.mapDateEndModePicker).isEnabled = false

        view!!.findViewById<ThingPicker>(R.id.mapDateEndModePicker).setListener { _, _, _ ->
            databaseUpdate(null)

        }



        view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateEndPicker).setMaxDate(java.util.Date())
        view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateEndPicker).selectedTextColor = V1DriverApp.textColor
        view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateEndPicker).setIsAmPm(false)

        view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateEndPicker).setListener (object: SingleDateAndTimePicker.Listener{
            override fun onDateChanged(displayed: String?, date: Date?){

                databaseUpdate(null)
            }
        })

        // updateMapType applies the saved map type and restores the three picker positions before
        // updateHiddenFilters reads them.
        updateMapType()
        updateHiddenFilters()

        // Tracking is switched on before the first locationUpdate, so that update moves the
        // camera.
        enableTracking = true
        // Start from the last known location
        locationUpdate(V1DriverApp.locationObserver.location)

        // Force enqueue
        updateObserverImmediate(V1DriverApp.recordsObserver.recorder, true)

        mMap.setOnMapLongClickListener(this)
        mMap.setOnMapClickListener(this)
        mMap.setOnCameraIdleListener(this)


    }

    /**
     * The recorder pair holds the events and the manual load flag. The flag is stored first
     * because didUpdateRoute reads currentManualLoad to decide whether to frame the route.
     * clearmap true sends these events through the background databaseUpdate, while false only
     * redraws the route polylines.
     */
    fun updateObserverImmediate(recorder: Pair<List<RecorderEvent>,Boolean>, clearmap: Boolean){
        // ensure the current state is set so the datapoints displayed are correct
        didUpdateManualLoadState(recorder.second)
        if (clearmap){
            databaseUpdate(recorder.first)
        }
        else {
            didUpdateRoute(recorder.first)
        }
    }

    /**
     * Asks for a free-text address and passes it to findAddress on Ok; Cancel does nothing.
     */
    fun searchLabelClicked(view: View) {
        val txtUrl = EditText(activity)
        V1DriverApp.alertDialogMap = AlertDialog.Builder(MainNavigationActivity.instance!!)
                .setTitle("Search")
                .setMessage("Address:")
                .setView(txtUrl)
                .setPositiveButton("Ok") { _, _ ->
                    val address = txtUrl.text.toString()
                    this@MapsFragment.findAddress(address)
                }
                .setNegativeButton("Cancel") { _, _ -> }
                .show()
    }


    fun viewCountLabelClicked(view: View) {
        // Shows the view count tip once, and only while tips are on.
        if (V1DriverApp.viewCountButtonTip && Settings.sharedInstance.tipsOn){
            MainNavigationActivity.instance!!.displayTip("This displays how many pins are in the current Map View", this.view!!.findViewById<GridLayout>(R.id.topHorizontalGrid))
            V1DriverApp.viewCountButtonTip = false
        }
    }

    /**
     * Geocodes the text with the platform Geocoder, asking for up to five matches but using only
     * the first. A match stops tracking and jumps the camera there at mTargetZoom. No match leaves
     * the map unchanged, and an IOException is logged.
     */
    fun findAddress(address: String) {
        val geocoder = Geocoder(activity, Locale.getDefault())
        try {
            val addresses = geocoder.getFromLocationName(address,
                    5) // up to 5 results
            if (addresses.size > 0) {
                val latitude = addresses[0].latitude
                val longitude = addresses[0].longitude

                enableTracking = false
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), MapsFragment.mTargetZoom))

            }
        } catch (ex: IOException) {
            Settings.vprint(ex.toString())
        }

    }


    fun pinsFilteredButtonClicked() {
        // Tapping the records label shows the gesture tip once, then advances Settings.mapMode and
        // applies it through updateMapType. An unrecognised map type restarts at normal.
        if (V1DriverApp.recordsButtonTip && Settings.sharedInstance.tipsOn){
            MainNavigationActivity.instance!!.displayTip("Tap - Toggle Map Modes<br>Tap Twice - Toggle Filters<br>Swipe Right - Prompt for Delete", view!!.findViewById<GridLayout>(R.id.topHorizontalGrid))
            V1DriverApp.recordsButtonTip = false
        }

        // cycle normal -> satellite -> hybrid -> terrain -> normal
        when (mMap.mapType) {
            GoogleMap.MAP_TYPE_NORMAL -> Settings.sharedInstance.mapMode = GoogleMap.MAP_TYPE_SATELLITE
            GoogleMap.MAP_TYPE_SATELLITE -> Settings.sharedInstance.mapMode = GoogleMap.MAP_TYPE_HYBRID
            GoogleMap.MAP_TYPE_TERRAIN -> Settings.sharedInstance.mapMode = GoogleMap.MAP_TYPE_NORMAL
            GoogleMap.MAP_TYPE_HYBRID -> Settings.sharedInstance.mapMode = GoogleMap.MAP_TYPE_TERRAIN
            else -> Settings.sharedInstance.mapMode = GoogleMap.MAP_TYPE_NORMAL
        }
        updateMapType()
    }

    /**
     * Applies the layout chosen by Settings.mapFilterMode, deciding which filter pickers, date
     * rows, chart, divider and map are shown. Each mode combines a filter set (none, all, date
     * only or state only) with map only, map and chart, or chart only. The end date row's final
     * visibility is set afterwards by updateControls from the start mode.
     */
    fun updateHiddenFiltersNow(){
        // setup filter and chart
        when (Settings.MapModeFilterType.values()[Settings.sharedInstance.mapFilterMode]) {
            Settings.MapModeFilterType.allHiddenMap -> {
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).visibility = View.GONE
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerPin).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mapDateStartStackView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mapDateEndStackView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mapChartView).visibility = View.GONE
                view!!.findViewById<View>(R.id.mapDividerView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mapView).visibility = View.VISIBLE
            }
            Settings.MapModeFilterType.allShownMap -> {
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).visibility = View.VISIBLE
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerPin).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mapDateStartStackView).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mapChartView).visibility = View.GONE
                view!!.findViewById<View>(R.id.mapDividerView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mapView).visibility = View.VISIBLE
            }
            Settings.MapModeFilterType.dateShownMap -> {
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).visibility = View.GONE
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerPin).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mapDateStartStackView).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mapChartView).visibility = View.GONE
                view!!.findViewById<View>(R.id.mapDividerView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mapView).visibility = View.VISIBLE
            }
            Settings.MapModeFilterType.stateShownMap -> {
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).visibility = View.VISIBLE
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerPin).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mapDateStartStackView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mapDateEndStackView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mapChartView).visibility = View.GONE
                view!!.findViewById<View>(R.id.mapDividerView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mapView).visibility = View.VISIBLE
            }
            Settings.MapModeFilterType.allHiddenMapChart -> {
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).visibility = View.GONE
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerPin).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mapDateStartStackView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mapDateEndStackView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mapChartView).visibility = View.VISIBLE
                view!!.findViewById<View>(R.id.mapDividerView).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mapView).visibility = View.VISIBLE
            }
            Settings.MapModeFilterType.allShownMapChart -> {
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).visibility = View.VISIBLE
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerPin).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mapDateStartStackView).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mapChartView).visibility = View.VISIBLE
                view!!.findViewById<View>(R.id.mapDividerView).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mapView).visibility = View.VISIBLE
            }
            Settings.MapModeFilterType.dateShownMapChart -> {
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).visibility = View.GONE
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerPin).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mapDateStartStackView).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mapChartView).visibility = View.VISIBLE
                view!!.findViewById<View>(R.id.mapDividerView).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mapView).visibility = View.VISIBLE
            }
            Settings.MapModeFilterType.stateShownMapChart -> {
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).visibility = View.VISIBLE
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerPin).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mapDateStartStackView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mapDateEndStackView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mapChartView).visibility = View.VISIBLE
                view!!.findViewById<View>(R.id.mapDividerView).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mapView).visibility = View.VISIBLE
            }
            // allShownChart is the only mode that hides the map. updateChart then sizes the chart
            // to the splitter and charts all filtered pins rather than only those in view.
            Settings.MapModeFilterType.allShownChart -> {
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).visibility = View.VISIBLE
                view!!.findViewById<ThingPicker>(R.id.mapDataPickerPin).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mapDateStartStackView).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.mapChartView).visibility = View.VISIBLE
                view!!.findViewById<View>(R.id.mapDividerView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.mapView).visibility = View.GONE

            }

            else -> {

            }
        }
        updateControls()

        // The chart rebuild is posted to the UI handler instead of running inline, so it runs
        // after this pass. If the handler is null, no chart update is made.
        V1DriverApp.mUiHandler?.post({
            updateChart(null)
        })
    }

    fun updateHiddenFilters() {

        // Applies the filter layout immediately through updateHiddenFiltersNow.
        updateHiddenFiltersNow()
    }

    /**
     * Matches the date widgets to the start mode. "all" disables and dims the start picker,
     * "before" and "after" enable it, and "between" and "exclude" also show and enable the end
     * date row. The disabled end mode picker shows the linking word: "all" for single-date modes,
     * "and" for between, "to" for exclude.
     */
    fun updateControls() {

        // Enable the date controls that fit the start mode
        when(MapModeStartType.values()[view!!.findViewById<ThingPicker>(R.id.mapDateStartModePicker).currentItemPosition]) {
            MapModeStartType.all -> {
                view!!.findViewById<LinearLayout>(R.id.mapDateEndStackView).visibility = View.GONE
                view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).isEnabled = false
                view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).alpha = 0.5f
                view!!.findViewById<ThingPicker>(R.id.mapDateEndModePicker).selectedItem = MapModeEndType.all.toString()
            }
            MapModeStartType.before -> {
                view!!.findViewById<LinearLayout>(R.id.mapDateEndStackView).visibility = View.GONE
                view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).isEnabled = true
                view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).alpha = 1.0f
                view!!.findViewById<ThingPicker>(R.id.mapDateEndModePicker).selectedItem = MapModeEndType.all.toString()
            }
            MapModeStartType.after -> {
                view!!.findViewById<LinearLayout>(R.id.mapDateEndStackView).visibility = View.GONE
                view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).isEnabled = true
                view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).alpha = 1.0f
                view!!.findViewById<ThingPicker>(R.id.mapDateEndModePicker).selectedItem = MapModeEndType.all.toString()

            }
            MapModeStartType.between -> {
                view!!.findViewById<LinearLayout>(R.id.mapDateEndStackView).visibility = View.VISIBLE
                view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).isEnabled = true
                view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).alpha = 1.0f
                view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateEndPicker).isEnabled = true
                view!!.findViewById<ThingPicker>(R.id.mapDateEndModePicker).selectedItem = MapModeEndType.and.toString()

            }
            MapModeStartType.exclude -> {
                view!!.findViewById<LinearLayout>(R.id.mapDateEndStackView).visibility = View.VISIBLE
                view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).isEnabled = true
                view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateStartPicker).alpha = 1.0f
                view!!.findViewById<SingleDateAndTimePicker>(R.id.mapDateEndPicker).isEnabled = true
                view!!.findViewById<ThingPicker>(R.id.mapDateEndModePicker).selectedItem = MapModeEndType.to.toString()

            }
            else -> {

            }
        }
    }

    /**
     * Shows a pin's metadata in a dialog, using the copy returned by Refresh when there is one and
     * the passed record otherwise. Delete and Done are always present. POI and SavvySet pins get
     * Edit, and the encounter types get White Area. Both of those use the neutral slot, but the
     * two type sets do not overlap, so at most one of them appears.
     */
    private fun showInfoOnPin(_rec: Location) {
        val rec = _rec.Refresh()?:_rec

        val message = rec.metadataStr

        V1DriverApp.alertDialogMap = AlertDialog.Builder(MainNavigationActivity.instance!!).create()
        V1DriverApp.alertDialogMap!!.setTitle("Pin")

        V1DriverApp.alertDialogMap!!.setMessage(message)

        // editable pin types
        val hittype2 = HitType.values()[rec.state]
        when (hittype2){
            HitType.poi -> {
                V1DriverApp.alertDialogMap!!.setButton(AlertDialog.BUTTON_NEUTRAL, "Edit") { _, _ ->
                    this@MapsFragment.editPOIPinPrompt(rec)
                }
            }
            HitType.savvySet -> {
                V1DriverApp.alertDialogMap!!.setButton(AlertDialog.BUTTON_NEUTRAL, "Edit") { _, _ ->
                    this@MapsFragment.editSavvySetPinPrompt(rec)
                }
            }
            else -> {
                // noop
            }
        }

        V1DriverApp.alertDialogMap!!.setButton(AlertDialog.BUTTON_NEGATIVE, "Delete", DeletePinListener(rec))
        V1DriverApp.alertDialogMap!!.setButton(AlertDialog.BUTTON_POSITIVE, "Done") { _, _ -> }

        // encounter pins can be turned into a white area
        val hittype3 = HitType.values()[rec.state]
        when (hittype3){
            HitType.gpsMute, HitType.gpsMuteDem, HitType.new, HitType.learning, HitType.logged -> {
                V1DriverApp.alertDialogMap!!.setButton(AlertDialog.BUTTON_NEUTRAL, "White Area", ChangeWhiteListener(rec)) }
            else -> {

            }

        }

        try{
            V1DriverApp.alertDialogMap!!.show()
        } catch (e: WindowManager.BadTokenException){
            Settings.vprint(e.toString())
        }

    }

    /**
     * Returns the cached marker icon for a pin type, creating it from the pinAttribes hue on first
     * use.
     */
    fun pinBitmaps(hittype: Location.HitType):BitmapDescriptor{
        if (pinBitmapDescriptors.containsKey(hittype)){
            return pinBitmapDescriptors[hittype]!!
        }
        val descriptor = BitmapDescriptorFactory.defaultMarker(pinAttribes(hittype).second)

        pinBitmapDescriptors[hittype] = descriptor
        return descriptor
    }

    /**
     * Maps each pin type to an icon name and a marker hue in degrees, and the hue also colors the
     * pin picker entries. Several types share a hue: demoted and dud are both blue. userLockPend
     * uses half the library's orange hue (30 / 2 = 15), and unlisted types fall back to magenta,
     * like savvySet.
     */
    fun pinAttribes(hittype: Location.HitType):Pair<String, Float>{

        val ret: Pair<String, Float>

        when (hittype) {
            HitType.new -> {
                ret = Pair("pinblack", BitmapDescriptorFactory.HUE_VIOLET)
            }
            HitType.learning -> {
                ret = Pair("pinred", BitmapDescriptorFactory.HUE_RED)
            }
            HitType.gpsMute -> {
                ret = Pair("pingreen", BitmapDescriptorFactory.HUE_GREEN)
            }
            HitType.demoted -> {
                ret = Pair("pinblue", BitmapDescriptorFactory.HUE_BLUE)
            }
            HitType.userLock -> {
                ret = Pair("pinpurple", BitmapDescriptorFactory.HUE_ORANGE)
            }
            HitType.userLockPend -> {
                ret = Pair("pinbrown", BitmapDescriptorFactory.HUE_ORANGE/2)
            }
            HitType.savvySet -> {
                ret = Pair("pinmagenta", BitmapDescriptorFactory.HUE_MAGENTA)
            }
            HitType.whiteArea -> {
                ret = Pair("pingray", BitmapDescriptorFactory.HUE_ROSE)
            }
            HitType.poi -> {
                ret = Pair("pinyellow", BitmapDescriptorFactory.HUE_YELLOW)
            }
            HitType.logged -> {
                ret = Pair("pincyan", BitmapDescriptorFactory.HUE_CYAN)
            }
            HitType.gpsMuteDem -> {
                ret = Pair("pindarkGren", 105.0f)
            }
            HitType.gpsMuteTol -> {
                ret = Pair("pingreen", BitmapDescriptorFactory.HUE_AZURE)
            }
            HitType.dud -> {
                ret = Pair("pindarkblue", BitmapDescriptorFactory.HUE_BLUE)
            }
            else -> {
                ret  = Pair("pinmagenta", BitmapDescriptorFactory.HUE_MAGENTA)
            }

        }
        return ret

    }

    /**
     * Stores the manual load flag that locationUpdate and didUpdateRoute read.
     */
    fun didUpdateManualLoadState(manualLoad: Boolean) {
        currentManualLoad = manualLoad
    }

    /**
     * Advances to the next filter layout and wraps to the first one when it reaches
     * MapModeFilterType.last, which is never used as a mode. For example, with last at ordinal 9,
     * mode 8 steps to 9 and is reset to 0.
     */
    fun toggleFiltersHidden(){
        Settings.sharedInstance.mapFilterMode += 1
        if (Settings.sharedInstance.mapFilterMode >= Settings.MapModeFilterType.last.ordinal) {
            Settings.sharedInstance.mapFilterMode = 0
        }

        updateHiddenFilters()
    }

    fun deleteButtonSwipedRight() {


        // Counts the filtered pins in total and inside the visible region, then asks whether to
        // delete all of them, only those in view, or nothing. Both delete choices apply the
        // current picker filters through deleteRecordsOnMap.
        val stats: Pair<Int, Int> = statsOnMap();
        V1DriverApp.alertDialogMap = AlertDialog.Builder(MainNavigationActivity.instance!!).create()
        V1DriverApp.alertDialogMap!!.setTitle("Pin")
        val message = "Choose:\r\n\r\n"+"Delete All "+stats.first+"\r\n"+"Delete Only the "+stats.second+" in View\r\n\r\n"+"Cancel?"
        V1DriverApp.alertDialogMap!!.setMessage(message)

        V1DriverApp.alertDialogMap!!.setButton(AlertDialog.BUTTON_POSITIVE, "View") { _, _ ->
            this@MapsFragment.deleteRecordsOnMap(true)
        }

        V1DriverApp.alertDialogMap!!.setButton(AlertDialog.BUTTON_NEGATIVE, "All") { _, _ ->
            this@MapsFragment.deleteRecordsOnMap(false)
        }

        V1DriverApp.alertDialogMap!!.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel") { _, _ -> }

        try{
            V1DriverApp.alertDialogMap!!.show()
        } catch (e: WindowManager.BadTokenException){
            Settings.vprint(e.toString())
        }
    }

    fun mapViewTipClicked() {
        // Shown once, on the first user drag of the map, while tips are on.
        if (V1DriverApp.mapViewTip!! && Settings.sharedInstance.tipsOn){
            MainNavigationActivity.instance!!.displayTip("Tap and hold on map - Drops special pins" +
                    "<br><br>WhiteArea - Prevent GPS Autolock" +
                    "<br>POI - Speed sensitive voice alert" +
                    "<br>SavvySet - Sets your Savvy Override", view!!.findViewById<LinearLayout>(R.id.mapBottomLayout))
            V1DriverApp.mapViewTip= false
        }
    }

    fun mapModeStartClicked() {
        // Shown once, the first time the date mode changes while tips are on.
        if (V1DriverApp.mapModeStartTip && Settings.sharedInstance.tipsOn){
            MainNavigationActivity.instance!!.displayTip("All - Nothing Filtered" +
                    "<br>Before - Data from Before Date" +
                    "<br>After - Data from After Date" +
                    "<br>Between - Data between Dates" +
                    "<br>Exclude - Exclude data between dates", view!!.findViewById<LinearLayout>(R.id.mapTopLayout))
            V1DriverApp.mapModeStartTip = false
        }
    }

    fun mapDataPickerClicked() {
        // Shown once, the first time the pin type changes while tips are on.
        if (V1DriverApp.mapDataPickerTip && Settings.sharedInstance.tipsOn){
            MainNavigationActivity.instance!!.displayTip("Use these two Picker Controls to filter the map for easier Viewing or Deleting a specific set of Pins" +
                    "<br><br>userLock - User locked out, Mute" +
                    "<br>new - Single Hit, No Mute" +
                    "<br>gpsMute - Multiple hits, Mute" +
                    "<br>learning - More than 1 Hit, No Mute" +
                    "<br>userLockPend - User locked recently" +
                    "<br>savvySet - Sets your Savvy Override" +
                    "<br>whiteArea - Prevent GPS Autolock" +
                    "<br>poi - User set POI" +
                    "<br>logged - Logged ignore encounter" +
                    "<br>gpsMuteDem - Multiple demotes, Mute" +
                    "<br>demoted - Had hits now absent" +
                    "<br>gpsMuteTol - Statistical Tolerance, Mute"+
                    "<br>dud - Hit once now absent", view!!.findViewById<LinearLayout>(R.id.mapBottomLayout))
            V1DriverApp.mapDataPickerTip = false
        }
    }

    fun updateMapType(){
        // Any stored map mode other than the four known types is replaced by normal and saved back
        // before being applied.
        when (Settings.sharedInstance.mapMode) {
            GoogleMap.MAP_TYPE_NORMAL -> {  }
            GoogleMap.MAP_TYPE_SATELLITE -> { }
            GoogleMap.MAP_TYPE_TERRAIN -> {  }
            GoogleMap.MAP_TYPE_HYBRID -> {  }
            else -> Settings.sharedInstance.mapMode = GoogleMap.MAP_TYPE_NORMAL

        }
        mMap.mapType = Settings.sharedInstance.mapMode
        // Restores the date mode, pin and band picker positions from Settings. The positions index
        // the picker items, so this must run after onMapReady has filled the pickers.
        view!!.findViewById<ThingPicker>(R.id.mapDateStartModePicker).selectedItemPosition = Settings.sharedInstance.mapModeStartModePickerPosition
        view!!.findViewById<ThingPicker>(R.id.mapDataPickerPin).selectedItemPosition =  Settings.sharedInstance.mapDataPickerPinPosition
        view!!.findViewById<ThingPicker>(R.id.mapDataPickerBand).selectedItemPosition =  Settings.sharedInstance.mapDataPickerBandPosition
    }

    /**
     * Converts a ground distance into on-screen pixels at the current zoom. The meters become a
     * longitude offset through a fixed factor, the base point and the point that far east are both
     * projected, and the x difference is taken. The result is clamped to 15–100 pixels. For
     * example, 8 m becomes about 7.19e-05 degrees; a projected gap of 9 px is raised to 15, and
     * one of 130 px is cut to 100.
     */
    fun metersToEquatorPixels(base: LatLng, meters: Float) : Float
    {
        val degrees = meters * 8.983e-06
        val pLast = mMap.getProjection().toScreenLocation(base);


        val pixels = mMap.projection.toScreenLocation(
                LatLng(base.latitude, base.longitude + degrees)).x - pLast.x;


        return Math.min(Math.max(abs(pixels).toFloat(), MapsFragment.traceWidthPixelsMin), MapsFragment.traceWidthPixelsMax);
    }

    /**
     * Redraws the recorded route as polylines on the UI thread. Location events append points to
     * the current segment. A strength event whose level differs by more than 0.1, or whose color
     * changes, closes the segment with the previous color and level and starts a new one. The
     * final segment is always added. On a manual load, the camera is fitted to all location points
     * with 20 px padding.
     */
    fun didUpdateRoute(events: List<RecorderEvent>){
        if (activity != null) {

            activity!!.runOnUiThread {

                // The activity is checked again inside the posted block, because the fragment can
                // be detached between posting and running.
                if (activity != null) {

                    val polyRoute = ArrayList<MyMKPolyline>();
                    var currentPolyRoute = ArrayList<LatLng>()

                    // Points used to frame the camera on a manual load
                    val offsetEvents = ArrayList<LatLng>()

                    // These starting values make the first strength event always close a segment.
                    // The points before it are drawn with color 0 and, through toARGBColor, alpha
                    // 127, because level -10 becomes 0.5.
                    var lastcolor = 0
                    var lastlevel = -10.0f

                    // Remove all current Polyroutes before we go
                    for (line in mPolyRoute){
                        line.remove()
                    }
                    // The old lines are removed from the map and the list is reset before the new
                    // segments are added.
                    mPolyRoute = emptyList<Polyline>()

                    for (event in events) {
                        when (event._eventType) {
                            RecorderEvent.EventType.locationEvent -> {
                                // Safe casts skip events whose payload is not the expected
                                // serializable type.
                                val loc = event._object as? RecorderEvent.LocationSerializable
                                if (loc != null) {
                                    currentPolyRoute.add(LatLng(loc.latitude, loc.longitude))

                                    if (currentManualLoad){
                                        offsetEvents.add(LatLng(loc.latitude, loc.longitude))
                                    }
                                }
                            }

                            RecorderEvent.EventType.strengthEvent -> {
                                val level = event._object as? RecorderEvent.SignalLevelSerializable

                                if (level != null) {
                                // start a new segment when the level or color changes
                                if ( abs(lastlevel - level.level) > 0.1f || level.color!=lastcolor){
                                    val polyy = MyMKPolyline()
                                    polyy.color = toARGBColor(lastcolor, lastlevel)
                                    polyy.level = lastlevel
                                    polyy.locations = currentPolyRoute
                                    polyRoute.add(polyy)

                                    lastcolor = level.color

                                    // A color-only change keeps the previous level, so the new
                                    // segment is drawn with the old alpha.
                                    if (abs(lastlevel - level.level) > 0.1f) lastlevel = level.level
                                    // The last point of the closed segment seeds the next one, so
                                    // consecutive segments join without a gap.
                                    val firstpoint = if(currentPolyRoute.isEmpty()) null else currentPolyRoute.last()

                                    currentPolyRoute = ArrayList<LatLng>()
                                    if (firstpoint != null){
                                        currentPolyRoute.add(firstpoint)
                                    }
                                }


                            }
                            }
                            else -> {
                            }
                        }
                    }

                    // close the last segment
                    val polyy = MyMKPolyline()
                    polyy.color = toARGBColor(lastcolor, lastlevel)
                    polyy.level = lastlevel
                    polyy.locations = currentPolyRoute
                    polyRoute.add(polyy)


                    // draw the segments on the map
                    for (polyroute in polyRoute){
                        // create line
                        val line = PolylineOptions().width(traceWidthPixels ?: traceWidthPixelsMin).color(polyroute.color!!).jointType(JointType.ROUND)
                        // The width above falls back to traceWidthPixelsMin until onCameraMove has
                        // computed traceWidthPixels.
                        line.addAll(polyroute.locations)
                        mPolyRoute += mMap.addPolyline(line)
                    }

                    // A load without fixes has nothing to frame.
                    if (currentManualLoad && offsetEvents.isNotEmpty()){
                        // Frame the loaded route
                        var coords = MyMKPolyline()
                        coords.locations = offsetEvents

                        // builder.build() throws when no points were included
                        val builder = LatLngBounds.Builder()
                        for (point in coords.locations) {
                            builder.include(point)
                        }
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 20))
                    }

                }
            }
        }
    }

    /**
     * Builds an ARGB color from the RGB part of a signal color and an alpha taken from the level.
     * Levels at or below 0 use 0.5, and the alpha is 255 times the level, floored at 0.1. For
     * example, color 0xFF3366 at level 0.8 gives alpha 204 and 0xCCFF3366; level 0.05 gives alpha
     * 25, and level -10 gives 127.
     */
    private fun toARGBColor(lastcolor: Int, lastlevel: Float): Int {
        val level = if (lastlevel > 0.0) {
            lastlevel.toDouble();
        } else {
            0.5;
        }

        // alpha follows the signal level, floored at 0.1
        val alpha = (255 * Math.max(level.toDouble(), 0.1)).toInt();
        return (alpha shl 24) or (lastcolor and 0x00ffffff)
    }

    /**
     * Creates and inserts a user-placed pin at the given point. The fields shared by all types are
     * filled first: bad band, frequency 0, one occurrence, the current time, and zeroed visit and
     * motion data. POI, SavvySet and WhiteArea then add their own values. Any other pin type
     * returns before the insert, so nothing is stored.
     */
    fun manualDropPin(pinType: Location.HitType, message: String, distance: Double, occurrences: Int, speed: Double, notify: Boolean, latlng: LatLng) {
        val rec = Location()
        rec.longitude = latlng.longitude
        rec.latitude = latlng.latitude
        rec.band = band.badBand.ordinal
        rec.frequency = 0
        rec.occurance = 1;
        rec.date = V1DriverApp.timeNow()
        rec.state = pinType.ordinal;

        rec.visitcount = 0
        rec.visitstate = Location.VisitType.lastPersisted.ordinal
        rec.visitdate = rec.date
        rec.visitpromoted = 0
        rec.visitdemoted = 0;

        rec.speed = 0.0f
        rec.direction = 0.0
        rec.ratio = 0.0f
        rec.normal = 0.0f

        when(pinType){
            HitType.poi -> {
                val poiVal = if (message.isEmpty()) "Warning Ahead" else message
                // check the radius
                val radiusVal = if (distance < Settings.sharedInstance.minMetersHit) distance else 0.0
                rec.message = poiVal
                // A distance below minMetersHit is kept as the radius and any other distance gives
                // 0. A kept radius under twice minMetersGPS is raised to that value. For example,
                // with minMetersGPS at 20, a distance of 30 (below minMetersHit) is stored as 40.
                // An empty message becomes "Warning Ahead".
                rec.radius = if (radiusVal != 0.0 && radiusVal < Settings.sharedInstance.minMetersGPS*2) Settings.sharedInstance.minMetersGPS*2.0 else radiusVal
                rec.occurance = occurrences
                rec.speed = speed.toFloat()
                rec.notify = notify
            }
            HitType.savvySet -> {
                // if no speed was given use the savvy override
                val savvySpeed = V1DriverApp.savvyOverideSliderPosition
                // For example, an entered 0 is not above 0.1, so the pin takes the slider position
                // instead.
                rec.speed = if ( speed > 0.1) speed.toFloat() else savvySpeed.toFloat()
            }
            HitType.whiteArea -> {
            }
            else -> {
                return
            }
        }

        // The label passed with the insert names the pin type, for example "manual poi".
        rec.Insert( true, "manual "+pinType);
    }

    /**
     * Shows the current message as the hint, and on Ok hands the entered text and the record to
     * MapsFragmentEditPoiPinPrompt.
     */
    fun editPOIPinPrompt(location: Location) {
        val txtUrl = EditText(activity)
        txtUrl.hint= location.message
        V1DriverApp.alertDialogMap = AlertDialog.Builder(MainNavigationActivity.instance!!)
                .setTitle("POI")
                .setMessage("Enter the POI")
                .setView(txtUrl)
                .setPositiveButton("Ok", MapsFragmentEditPoiPinPrompt(location, txtUrl))
                .setNegativeButton("Cancel") { _, _ -> }
                .show()
    }

    fun dropPOIPinPrompt(latlng: LatLng) {
        val txtUrl = EditText(activity)
        // The hint matches manualDropPin's default, so leaving the field empty yields the same
        // message. The pin is created with the minMetersHit distance, zero occurrences and speed,
        // and notify turned on.
        txtUrl.hint = "Warning Ahead"
        V1DriverApp.alertDialogMap = AlertDialog.Builder(MainNavigationActivity.instance!!)
                .setTitle("POI")
                .setMessage("Enter the POI")
                .setView(txtUrl)
                .setPositiveButton("Ok") { _, _ ->
                    val message = txtUrl.text.toString()
                    val distance = Settings.sharedInstance.minMetersHit
                    manualDropPin(Location.HitType.poi, message, distance, 0, 0.0, true, latlng)
                }
                .setNegativeButton("Cancel") { _, _ -> }
                .show()
    }

    fun editSavvySetPinPrompt(location: Location) {

        // speed mode. Save this location
        val txtUrl = EditText(activity)
        txtUrl.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        // The hint is the part of the record's savvy speed text before the first space.
        txtUrl.hint = location.savvySetSpeedStr.substringBefore(" ")
        V1DriverApp.alertDialogMap = AlertDialog.Builder(MainNavigationActivity.instance!!)
                .setTitle("SavvySet")
                .setMessage("Enter Parameters")
                .setView(txtUrl)
                .setPositiveButton("Ok", MapsFragmentEditSavvySetPinPrompt(txtUrl, location))
                .setNegativeButton("Cancel") { _, _ -> }
                .show()
    }

    /**
     * A numeric entry is divided by speedConversionToMetric before use. Blank or non-numeric text
     * keeps the slider position as read. The result goes to manualDropPin as a SavvySet pin.
     */
    fun dropSavvySetPinPrompt(latlng: LatLng) {
        val txtUrl = EditText(activity)
        txtUrl.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        txtUrl.hint= V1DriverApp.savvyOverideSliderStr
        var speed: Double = V1DriverApp.savvyOverideSliderPosition.toDouble()

        V1DriverApp.alertDialogMap = AlertDialog.Builder(MainNavigationActivity.instance!!)
                .setTitle("SavvySet")
                .setMessage("Enter Parameters")
                .setView(txtUrl)
                .setPositiveButton("Ok") { _, _ ->
                    // entered speed is converted to metric, otherwise the override is used
                    speed = if (txtUrl.text.toString().toDoubleOrNull() != null) txtUrl.text.toString().toDouble() / Settings.sharedInstance.speedConversionToMetric else speed

                    manualDropPin(Location.HitType.savvySet, "", 0.0, 0, speed, false, latlng)
                }
                .setNegativeButton("Cancel") { _, _ -> }
                .show()
    }

    /**
     * Counts a refresh and returns the number of all stored records, unfiltered, with 0 as the
     * second value.
     */
    fun refreshMap():Pair<Int,Int> {
        refreshCount += 1

        val records = AppDatabase.appDatabase.locationDao().getAll()

        return Pair<Int, Int>(records.size, 0)
    }

    /**
     * Returns the filtered pin count and how many of those pins lie inside the visible map bounds.
     * Any exception is logged and the counts gathered so far are returned, so a failure partway
     * through gives partial numbers.
     */
    fun statsOnMap(): Pair<Int, Int> {
        var pinsAll = 0; var pinsInView = 0
        try {
            val results = filteredList()
            for (result in results){
                // check if the item is in the visible region
                val projection = mMap.projection
                val latLngBounds = projection.getVisibleRegion().latLngBounds
                if (latLngBounds.contains(result.LatLng()))
                {
                    pinsInView++
                }
                pinsAll++
            }

        } catch(e: Exception){
            Settings.vprint("Error query map")
        }

        return Pair<Int, Int>(pinsAll, pinsInView)
    }

    fun filterListByView(results: List<Location>): List<Location>  {

        // Reads the map projection, so like other GoogleMap calls this needs the main thread.
        val projection = mMap.projection
        val latLngBounds = projection.getVisibleRegion().latLngBounds

        return results.filter {it -> latLngBounds.contains(it.LatLng()) }
    }

    /**
     * Deletes the filtered records, either all of them or only those in view, then triggers a
     * reload and reports the count. If the query or the delete throws, the error is logged, the
     * count keeps the last value assigned, and the reload and message still follow.
     */
    fun deleteRecordsOnMap(inView: Boolean): Pair<Int, Int> {

        var pinsAll = 0
        try {
            val results = filteredList()
            if (inView) {
                val inViewRecords = filterListByView(results)
                pinsAll = inViewRecords.size
                AppDatabase.appDatabase.locationDao().deleteAll(inViewRecords)
            }
            else{
                pinsAll = results.size
                AppDatabase.appDatabase.locationDao().deleteAll(results)
            }

        } catch(e: Exception){
            Settings.vprint("Error Deleting Pins on Map")
        }

        databaseUpdate(null)

        V1DriverApp.alertOK("Done", "Delete Complete, deleted ("+pinsAll+") records")
        return Pair<Int, Int>(pinsAll, 0)
    }

    /**
     * Builds the marker title and subtitle. WhiteArea pins show only their type, POI adds the
     * message, SavvySet adds the target speed, and all others add band and frequency. The second
     * value is the record's date text.
     */
    fun displayOnMap(record: Location): Pair<String, String> {
        // Pin title and date text
        val hittype = HitType.values()[record.state]
        val output: String
        output = when (hittype) {
            HitType.whiteArea -> "$hittype"
            HitType.poi -> "$hittype " + record.messageStr
            HitType.savvySet -> "$hittype To: " + record.savvySetSpeedStr
            else -> "$hittype " + record.bandStr + " " + record.FrequencyStr()
        }
        return Pair<String,String>(output,record.dateStr)
    }

    override fun onMapClick(latlng: LatLng?) {

    }

    override fun onMarkerClick(marker: Marker?): Boolean{
        // Returning false keeps the map's default marker handling, so a tap shows the info window,
        // and onInfoWindowClick then opens the pin dialog.
        return false
    }

    /**
     * A segment built by didUpdateRoute. Its color is always assigned before it is drawn, level
     * holds the signal level, and locations holds the segment's points.
     */
    open class MyMKPolyline {
        var color: Int? = null
        var level:Float? = null
        var locations: List<LatLng> = ArrayList()
    }

    companion object {

        /** Width of traces in meters */
        const val traceWidthMeters = 8f
        /**
         * Limits applied by metersToEquatorPixels. The minimum is also the line width used before
         * traceWidthPixels is known.
         */
        const val traceWidthPixelsMin = 15f
        const val traceWidthPixelsMax = 100f
        /**
         * Null until onCameraMove computes it. It lives in the companion, so every fragment
         * instance shares it.
         */
        var traceWidthPixels : Float? = null

        const val minLevel = 0.1f
        /**
         * The zoom used for tracking and address jumps; onCameraMove compares against it with a
         * tolerance of 0.1.
         */
        var mTargetZoom = 17f
        /**
         * Set to the zoom at which the trace width was computed.
         */
        var mLastZoom = 0f

        fun resetSettings(){
            // Replaces the shared Settings with a newly constructed instance.
            Settings.sharedInstance = Settings()
        }

        /**
         * Set in onCreate to the most recently created fragment.
         */
        var instance: MapsFragment? = null
            private set
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"


        var sharedInstance = MapsFragment()

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment MapsFragment.
         */
        fun newInstance(param1: String, param2: String): MapsFragment {
            val fragment = MapsFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Date filter modes in picker order; last only marks the end and is not listed.
     */
    enum class MapModeStartType {
        all,
        before,
        after,
        between,
        exclude,
        last,

    }

    /**
     * Texts for the disabled end mode picker, chosen by updateControls; last only marks the end.
     */
    enum class MapModeEndType {
        all,
        and,
        to,
        last,

    }

}
