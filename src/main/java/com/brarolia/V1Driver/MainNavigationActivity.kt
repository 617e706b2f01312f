/*
 * Runs the main screen: it lays out status labels, buttons, a speed slider and a chart, and copies
 * into them the display state that V1DriverApp keeps in shared fields. Touches and lifecycle
 * callbacks go into V1DriverApp handlers, and results come back through the refresh observer,
 * which runs refreshStatusOnUI on the UI thread to copy values and apply one-shot updates that are
 * then set to null. A bottom navigation bar swaps a map fragment in and out or opens settings, and
 * the settings result code selects a demo start, a restart or a plain refresh. The activity binds
 * to V1DForegroundService from onStart to onStop, registers itself in the app's observer lists in
 * onCreate and clears them in onDestroy. Startup dialogs and device-setting warnings all go
 * through one shared dialog reference, so they can be closed from any lifecycle exit.
 */
package com.brarolia.V1Driver

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.IBinder
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.Size
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.brarolia.V1Driver.ESPLibrary.data.UserSettings
import com.brarolia.V1Driver.tooltip.Tooltip

import java.util.Date

/**
 * Also listens to the speed slider, so this activity is the slider's SeekBar listener and gets
 * onProgressChanged and onStopTrackingTouch.
 */
class MainNavigationActivity : AppCompatActivity(), SeekBar.OnSeekBarChangeListener {

    /**
     * One map fragment instance, created with the activity and reused each time the dashboard item
     * is chosen.
     */
    var mapFragement: Fragment = MapsFragment ()

    /**
     * Handles both real bottom-bar taps and direct calls from onCreate and onActivityResult, which
     * pass the Home menu item to reset the screen.
     */
    private val mOnNavigationItemSelectedListener: BottomNavigationView.OnNavigationItemSelectedListener =
            object : BottomNavigationView.OnNavigationItemSelectedListener {
                override fun onNavigationItemSelected(item: MenuItem): Boolean {
                    // Reads the bar's selectedItemId before this item is checked on the next
                    // lines.
                    V1DriverApp.lastNavigationID = findViewById<UIBottomNavigationView>(R.id.navigation).bottomMenuView!!.selectedItemId
                    val navigation = findViewById<UIBottomNavigationView>(R.id.navigation)
                    val menu = navigation.menu
                    menu.findItem(item.itemId).setChecked(true)
                    // Returning true lets the bar show the item as selected; an id not handled
                    // here falls through to false.
                    when (item.itemId) {
                        R.id.navigation_home -> {
                            // Home shows no fragment: removing the tracked one empties the
                            // container. commitAllowingStateLoss lets this run even after state
                            // has been saved, such as from onActivityResult.
                            if (activeFragment != null) {
                                supportFragmentManager.beginTransaction().remove(activeFragment!!).commitAllowingStateLoss()
                                activeFragment = null
                            }
                            return true
                        }
                        R.id.navigation_dashboard -> {
                            // replace removes whatever the container held, so at most one fragment
                            // is shown there at a time.
                            val t = supportFragmentManager.beginTransaction()
                            t.replace(R.id.container, mapFragement)

                            t.commitAllowingStateLoss()
                            activeFragment = mapFragement
                            return true
                        }
                        R.id.navigation_notifications -> {
                            // Settings is a separate activity; its result code comes back to
                            // onActivityResult under REQUEST_SETTINGS.
                            val intent = Intent(this@MainNavigationActivity, SettingsActivity::class.java)
                            this@MainNavigationActivity.startActivityForResult(intent, REQUEST_SETTINGS)
                            return true
                        }
                    }
                    return false
                }
            }


    /**
     * True only between onServiceConnected and unbind or disconnect; guards both bindActivity and
     * unbindActivity.
     */
    private var mBound: Boolean = false
    /**
     * The service object from the local binder; null while not connected.
     */
    private var mService : V1DForegroundService? = null
    /**
     * The fragment currently shown in R.id.container, or null when Home leaves it empty.
     */
    var activeFragment: Fragment? = null
    /**
     * Holds the dialog opened during onCreate, since onStart clears the shared reference before
     * dismissDialogs could reach it.
     */
    private var startupDialog: AlertDialog? = null

    /**
     * The cast on the next line holds only for a binder from V1DForegroundService in this process;
     * another binder type would throw.
     */
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = service as V1DForegroundService.LocalBinder
            mService = binder.service
            mBound = true
        }

        // Android calls this when the service's process is lost, not after unbindService, which is
        // why unbindActivity resets mBound itself.
        override fun onServiceDisconnected(name: ComponentName?) {
            mService = null
            mBound = false
        }

        override fun onBindingDied(name: ComponentName?) {
            mService = null
            mBound = false
        }
    }

    /**
     * Starts as AppBaseTheme, so refreshTheme does nothing on a first request that maps to the
     * same style.
     */
    var currentTheme = R.style.AppBaseTheme

    /**
     * Binds with BIND_AUTO_CREATE, so the service is created if it is not running; mBound turns
     * true only once the connection callback arrives.
     */
    fun bindActivity() {
        if (!mBound) {
            // Bind to the service
            val serviceIntent = Intent(this, V1DForegroundService::class.java)
            bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
            // Set as soon as binding is asked for, before the connection completes;
            // onActivityResult sets it back to false for demo mode.
            V1DForegroundService.wasBound = true
        }
    }

    /**
     * Unbinds only while connected, and clears mBound right away because no disconnect callback
     * follows a normal unbind.
     */
    fun unbindActivity() {
        if (mBound) {
            unbindService(mServiceConnection)
            mBound = false
        }
    }

    /**
     * Closes the shared dialog if it is showing, then always drops the reference, so a later call
     * with nothing open does nothing.
     */
    fun dismissDialogs() {
        if (V1DriverApp.alertDialogMain != null) {
            if (V1DriverApp.alertDialogMain!!.isShowing) {
                V1DriverApp.alertDialogMain!!.dismiss()
            }
        }
        V1DriverApp.alertDialogMain = null
    }

    /**
     * Once every requested permission is granted and fine location is confirmed, starts the
     * Bluetooth connection through the app with shutdown false.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        when (requestCode) {
            // The request code must match the code used when location permission is requested.
            // Cancelled requests deliver empty arrays, and all() is true for an empty array, so
            // isNotEmpty must come first.
            V1DriverApp.V1DRIVER_PERMISSIONS_REQUEST -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() &&
                        grantResults.all { it == PackageManager.PERMISSION_GRANTED}) {
                    if ((ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED)
                    ) {
                        V1DriverApp.instance!!.blueToothButtonClicked(false)
                    }
                }
                return
            }
        }
    }

    /**
     * Binding here and unbinding in onStop keeps the service bound only while the activity is
     * visible. The shared dialog reference is cleared without dismissing anything.
     */
    override fun onStart() {
        super.onStart()
        bindActivity()
        V1DriverApp.alertDialogMain = null
    }
    /**
     * Any open shared dialog is closed whenever the activity loses focus.
     */
    override fun onPause() {
        dismissDialogs()
        super.onPause()
    }
    override fun onStop() {
        unbindActivity()
        dismissDialogs()
        super.onStop()
    }
    /**
     * The observer lists live in V1DriverApp and hold callbacks built from this activity, so they
     * are emptied before the activity goes away.
     */
    override fun onDestroy() {
        V1DriverApp.themeObserver.themeObservers.clear()
        V1DriverApp.refreshObserver.refreshObservers.clear()
        V1DriverApp.timerObserver.doubleObservers.clear()
        V1DriverApp.recordsTimeWidthObserver.recordObservers.clear()
        unbindActivity()
        dismissDialogs()
        // Closes the dialog opened during onCreate, which the shared reference may no longer point
        // to.
        startupDialog?.dismiss()
        super.onDestroy()
    }
    override fun onBackPressed()
    {
        dismissDialogs()
        super.onBackPressed()
    }
    /**
     * Reapplies orientation and colors each time the screen returns, after asking the app to
     * auto-connect.
     */
    override fun onResume() {
        super.onResume()
        V1DriverApp.instance!!.onForegroundAutoConnect()
        V1DriverApp.alertDialogMain = null
        viewWillAppear(false)
    }

    /**
     * Only logs the intent; the activity keeps its first intent, so the EXIT extra is read only in
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        Settings.vprint("OnNewIntent", intent.toString())
    }

    /**
     * Setup order matters: the exit check comes before any layout work, colors load before the
     * layout is inflated, and the final refreshStatusOnUI overwrites the placeholder values set
     * along the way.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Set first so code that reads the companion instance, such as promptLogMarker, sees this
        // activity.
        instance = this

        // A launch with EXIT true finishes and ends the whole process before any views or
        // observers are set up.
        if (intent.getBooleanExtra("EXIT", false)) {
            finish()
            System.exit(0)
            return
        }


        // Clearing before adding leaves this activity's callback as the only theme observer,
        // replacing one left by an earlier instance.
        V1DriverApp.themeObserver.themeObservers.clear()
        V1DriverApp.themeObserver.themeObservers.add(ThemeRefreshCallback(this))

        V1DriverApp.checkSunset(false)
        val context: Context = this
        V1DriverApp.instance!!.reloadColors(context)

        setContentView(R.layout.activity_main_navigation)

        // Portrait stacks the two grids vertically with full width and 0 height; landscape places
        // them side by side with full height and 0 width.
        if (isPortrait(windowManager)) {
            findViewById<LinearLayout>(R.id.main_layout).orientation = LinearLayout.VERTICAL
            findViewById<LinearLayout>(R.id.main_grid).layoutParams.height = 0
            findViewById<LinearLayout>(R.id.main_grid).layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
            findViewById<LinearLayout>(R.id.main_grid_top).layoutParams.height = 0
            findViewById<LinearLayout>(R.id.main_grid_top).layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        } else {
            findViewById<LinearLayout>(R.id.main_layout).orientation = LinearLayout.HORIZONTAL
            findViewById<LinearLayout>(R.id.main_grid).layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT
            findViewById<LinearLayout>(R.id.main_grid).layoutParams.width = 0
            findViewById<LinearLayout>(R.id.main_grid_top).layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT
            findViewById<LinearLayout>(R.id.main_grid_top).layoutParams.width = 0
        }

        // The listener is attached first, so the bar routes later taps through the same code as
        // the direct call below.
        findViewById<UIBottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // Selecting home at startup checks Home and records lastNavigationID.
        mOnNavigationItemSelectedListener.onNavigationItemSelected(findViewById<UIBottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_home))
        // A fragment that Android restored into the container (after a rotation or a theme change)
        // stays shown, and is tracked so that Home removes it.
        activeFragment = supportFragmentManager.findFragmentById(R.id.container)

        // Slider moves reach onProgressChanged, and releases reach onStopTrackingTouch.
        findViewById<UISpeedSlider>(R.id.savvyOverideSlider).setOnSeekBarChangeListener(this)

        // Kept on from the start. refreshStatusOnUI clears it when
        // UIApplicationSharedIsIdleTimerDisabled is false.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A placeholder value until the refreshStatusOnUI call at the end of onCreate copies in
        // the shared value.
        findViewById<UISegmentedProgressView>(R.id.signalStrengthProgress).segmentProgress = 0.5f

        // Each label keeps its layout text size, rescaled by scaleFonts; see that function for a
        // worked example.
        findViewById<UIChartButton>(R.id.muteButton).setTextSize(scaleFonts(findViewById<UIChartButton>(R.id.muteButton).textSize))

        findViewById<Button>(R.id.savvyOverrideButton).setTextSize(scaleFonts(findViewById<Button>(R.id.savvyOverrideButton).textSize))
        findViewById<Button>(R.id.bluetoothButton).setTextSize(scaleFonts(findViewById<Button>(R.id.bluetoothButton).textSize))
        findViewById<TextView>(R.id.speedStatusLabel).setTextSize(scaleFonts(findViewById<TextView>(R.id.speedStatusLabel).textSize))
        findViewById<TextView>(R.id.connectStatusLabel).setTextSize(scaleFonts(findViewById<TextView>(R.id.connectStatusLabel).textSize))
        findViewById<TextView>(R.id.disconnectStatusLabel).setTextSize(scaleFonts(findViewById<TextView>(R.id.disconnectStatusLabel).textSize))
        findViewById<TextView>(R.id.gpsStatusLabel).setTextSize(scaleFonts(findViewById<TextView>(R.id.gpsStatusLabel).textSize))
        findViewById<TextView>(R.id.dataStatusLabel).setTextSize(scaleFonts(findViewById<TextView>(R.id.dataStatusLabel).textSize))
        findViewById<TextView>(R.id.muteSubStatusLabel).setTextSize(scaleFonts(findViewById<TextView>(R.id.muteSubStatusLabel).textSize))

        // The hit label's scaled size is also given to the mute button's fontSize, so both use the
        // same size.
        var scaledFontSize =  scaleFonts(findViewById<UIBandFrequencyLabel>(R.id.hitStatusLabel).textSize)
        findViewById<UIBandFrequencyLabel>(R.id.hitStatusLabel).setTextSize(scaledFontSize)
        findViewById<UIChartButton>(R.id.muteButton).fontSize = scaledFontSize

        // Starts the chart label and sub-status empty; the sub-status is tinted with the alert
        // color at half opacity.
        findViewById<UIChartLabel>(R.id.muteStatusLabel).text = ""
        findViewById<TextView>(R.id.muteSubStatusLabel).text = ""
        findViewById<TextView>(R.id.muteSubStatusLabel).setTextColor(V1DriverApp.alertColor)
        findViewById<TextView>(R.id.muteSubStatusLabel).alpha = 0.5f
        findViewById<Button>(R.id.bluetoothButton).text = "bluetooth"
        // Kotlin's assert runs only when runtime assertions are enabled, and then throws
        // AssertionError if the slider's max is not 16093.
        assert(findViewById<UISpeedSlider>(R.id.savvyOverideSlider).max == 16093)
        // Refresh and timer observers are also cleared and replaced, so the app calls back only
        // into this instance.
        V1DriverApp.refreshObserver.refreshObservers.clear()
        V1DriverApp.refreshObserver.refreshObservers.add({refreshStatusFromObserver()})
        V1DriverApp.timerObserver.doubleObservers.clear()
        V1DriverApp.timerObserver.doubleObservers.add(MuteCursorCallback(this))

        // Colors are loaded a second time, now that the views and observers exist.
        V1DriverApp.instance!!.reloadColors(context)

        // The recorder grid starts hidden; an upward swipe on the mute button shows it.
        hideRecorderControls(true, false)

        // SwipeTouchListener sorts touches on the mute button into swipes, taps, double taps and
        // long presses, and each one is routed to a method below.
        findViewById<UIChartButton>(R.id.muteButton).setOnTouchListener(object: SwipeTouchListener(context, findViewById<UIChartButton>(R.id.muteButton)) {
            override fun onSwipeRight() {
                muteButtonRightSwiped()
            }

            override fun onSwipeLeft() {
                muteButtonLeftSwiped()
            }

            override fun onSwipeUp() {
                muteButtonUpSwiped()
            }

            override fun onSwipeDown() {
                muteButtonDownSwiped()
            }

            override fun onClick(e: MotionEvent) {
                muteButtonSingleClick()
            }

            override fun onDoubleClick() {
                muteButtonDoubleClick()
            }

            override fun onLongClick() {
                handleLongPress()
            }
        })


        // On the savvy button, a swipe either way opens the log marker prompt, a tap toggles the
        // speed override, and a long press toggles GPS learning.
        findViewById<Button>(R.id.savvyOverrideButton).setOnTouchListener(object: SwipeTouchListener(context, findViewById<Button>(R.id.savvyOverrideButton)) {

            override fun onSwipeRight() {
                promptLogMarker()
            }

            override fun onSwipeLeft() {
                promptLogMarker()
            }

            override fun onSwipeUp() {
            }

            override fun onSwipeDown() {
            }

            override fun onClick(e: MotionEvent) {
                savvyOverrideButtonClicked(findViewById<Button>(R.id.savvyOverrideButton))
            }

            override fun onDoubleClick() {
            }

            override fun onLongClick() {
                handleLongPressSavvy()
            }
        })

        // Only taps on the chart label act; the tap's x position is used to seek during playback.
        findViewById<UIChartLabel>(R.id.muteStatusLabel).setOnTouchListener(object: SwipeTouchListener(context, findViewById<UIChartLabel>(R.id.muteStatusLabel)) {

            override fun onSwipeRight() {
            }

            override fun onSwipeLeft() {
            }

            override fun onSwipeUp() {
            }

            override fun onSwipeDown() {
            }

            override fun onClick(e: MotionEvent) {
                muteStatusLabelButtonGesture(e)
            }

            override fun onDoubleClick() {
            }

            override fun onLongClick() {
            }
        })



        // A tap calls bluetoothButtonClicked(false); a long press vibrates for 100 ms and calls it
        // with true, which the tip text describes as shutting down.
        findViewById<Button>(R.id.bluetoothButton).setOnTouchListener(object: SwipeTouchListener(context, findViewById<Button>(R.id.bluetoothButton)) {
            override fun onSwipeRight() {
            }

            override fun onSwipeLeft() {
            }

            override fun onSwipeUp() {
            }

            override fun onSwipeDown() {
            }

            override fun onClick(e: MotionEvent) {
                bluetoothButtonClicked(false)
            }

            override fun onDoubleClick() {
            }

            override fun onLongClick() {
                V1DriverApp.vibrateNow(applicationContext, 100)
                bluetoothButtonClicked(true)
            }
        })

        // The GPS-side button behaves the same as the Bluetooth button.
        findViewById<Button>(R.id.gpsLeftButton).setOnTouchListener(object: SwipeTouchListener(context, findViewById<Button>(R.id.gpsLeftButton)) {
            override fun onSwipeRight() {
            }

            override fun onSwipeLeft() {
            }

            override fun onSwipeUp() {
            }

            override fun onSwipeDown() {
            }

            override fun onClick(e: MotionEvent) {
                bluetoothButtonClicked(false)
            }

            override fun onDoubleClick() {
            }

            override fun onLongClick() {
                V1DriverApp.vibrateNow(applicationContext, 100)
                bluetoothButtonClicked(true)
            }
        })

        viewDidAppear()
        // onStart drops the shared reference, so the startup dialog is kept to dismiss at destroy.
        startupDialog = V1DriverApp.alertDialogMain


        // Chart loading callbacks go only to this activity, registered with the same
        // clear-then-add step as the other observers.
        V1DriverApp.recordsTimeWidthObserver.recordObservers.clear()
        V1DriverApp.recordsTimeWidthObserver.recordObservers.add(ChartLoadCallback(this))
        V1DriverApp.recordsTimeWidthObserver.recorder = V1DriverApp.recordsTimeWidthObserver.recorder
        // Copies all current shared state into the views at the end of setup.
        refreshStatusOnUI()

    }

    /**
     * Maps "day" to the day style and any other name to the default style; nothing happens if that
     * style is already current.
     */
    fun refreshTheme(name: String, create: Boolean) {
        val theme = when (name) {
            "day" -> R.style.AppBaseThemeDay
            "night" -> R.style.AppBaseTheme
            else -> R.style.AppBaseTheme
        }
        if (theme != currentTheme) {
            setTheme(theme)
            // When create is true, the requested orientation is first set to the opposite of the
            // current screen shape, then setOrientation applies the rotation setting, and recreate
            // rebuilds the activity with the new theme.
            if (create) {
                requestedOrientation = when (isPortrait(windowManager)) {
                    true -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    false -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                setOrientation()
                recreate()
            }
            // Recorded after recreate is requested, so a repeated call with the same name is
            // ignored.
            currentTheme = theme
        }
    }

    /**
     * Asks for a log note with a text field; the OK listener gets the field so it can read the
     * entered text.
     */
    fun promptLogMarker() {
        val text = EditText(this)
        text.hint = "Log Mark Here"
        text.setHintTextColor(V1DriverApp.textBackgroundColor)
        // Kept in the shared dialog reference so dismissDialogs closes it on pause, stop, back or
        // destroy.
        V1DriverApp.alertDialogMain = AlertDialog.Builder(instance)
                .setTitle("Mark Log")
                .setMessage("Enter Message")
                .setView(text)
                .setPositiveButton("Ok", PromptLogMarkerOkListener(text))
                .setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, _ ->
                    dialog.cancel()
                })
                .show()
    }

    /**
     * Every result code, handled or not, ends with a fresh Location stored on the database
     * observer and a status refresh.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Demo mode returns to Home, marks the service as connected and not bound, posts a red
        // "Starting Demo..." notification, then loads the recorder and starts playback.
        if (resultCode == RESULT_SETTINGS_DEMO_OK) {
            mOnNavigationItemSelectedListener.onNavigationItemSelected(findViewById<UIBottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_home))
            V1DForegroundService.wasBound = false
            V1DForegroundService.bluetoothConnectionState = V1DForegroundService.ConnectStates.Connected
            V1DForegroundService.updateForegroundNotification(applicationContext, NotificationType.bt, "Starting Demo...", Color.RED)
            V1DriverApp.instance!!.loadRecorder(false)
            V1DriverApp.instance!!.startPlayer()
        } else if (resultCode == RESULT_SETTINGS_OK) {
            mOnNavigationItemSelectedListener.onNavigationItemSelected(findViewById<UIBottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_home))
            Settings.vprint("Normal Settings Return")
        } else if (resultCode == RESULT_SETTINGS_RESET) {
            Settings.vprint("Shutdown due to Settings Reset")
            V1DriverApp.restartDelayed(2, true)
        } else if (resultCode == RESULT_SETTINGS_CLOUD_RESET_OK) {
            Settings.vprint("Shutdown due to Cloud Restore")
            V1DriverApp.restartDelayed(2, true)
        } else if (resultCode == RESULT_SETTINGS_CLOUD_BACKUP_OK) {
            Settings.vprint("Normal Settings Return Cloud Backup")
        } else if (resultCode == RESULT_SETTINGS_ERROR) {
            Settings.vprint("Unexpected Settings Return Canceled")
        } else {
            // Unknown codes are logged with the intent's action, or "null" when no intent came
            // back.
            Settings.vprint("Activity Result ignored", resultCode.toString(),
                    when (data != null) {
                        true -> data!!.action
                        false -> "null"
                    })
        }
        // The Location's provider string names this method; no coordinates are set on it.
        V1DriverApp.databaseImmediateObserver.location = Location("SettingsActivity::onActivityResult")
        V1DriverApp.instance!!.refreshStatus(false)
    }

    /**
     * Shows the gesture tip once, then forwards the tap and refreshes the screen at once instead
     * of waiting for the observer.
     */
    fun muteButtonSingleClick() {
        if (V1DriverApp.muteButtonTip && Settings.sharedInstance.tipsOn) {
            displayTip("Tap - Mute Frequency<br>Tap (muted) - Add Mute Frequency<br>Tap Twice - Manual Snooze<br>Tap (snoozed) - Snooze Cancel<br>Tap (long) - Save Recording<br>Swipe Right - Manual Lockout<br>Swift Left - Lockout Cancel<br>Swipe Down - Hide Nav Bar<br>Swipe Up - Show Recorder",
            findViewById<UIChartButton>(R.id.muteButton))
            V1DriverApp.muteButtonTip = false}
        V1DriverApp.instance!!.muteButtonSingleClick()
        refreshStatusOnUI()
    }

    /**
     * Double tap, and the left and right swipes below, only forward to the app; the two-finger
     * variants only log.
     */
    fun muteButtonDoubleClick() {
        V1DriverApp.instance!!.muteButtonDoubleClick()
    }

    fun muteButtonRightSwiped() {
        Settings.vprint("right swiped ")
        V1DriverApp.instance!!.muteButtonRightSwiped()
    }

    fun muteButtonLeftSwiped() {
        V1DriverApp.instance!!.muteButtonLeftSwiped()
        Settings.vprint("left swiped ")

    }

    fun muteButtonRightSwipedTwoFinger() {
        Settings.vprint("right swiped two fingers")
    }

    fun muteButtonLeftSwipedTwoFinger() {
        Settings.vprint("left swiped two fingers")
    }

    /**
     * GONE removes the grid from the layout so it takes no space; VISIBLE brings it back.
     */
    fun hideRecorderControlsImmediate(hide: Boolean) {
        findViewById<GridLayout>(R.id.recorderGrid).setVisibility(if(hide) View.GONE else View.VISIBLE)
    }
    /**
     * Both branches apply the change at once.
     */
    fun hideRecorderControls(hide: Boolean, animated: Boolean) {
        if (animated) {
            hideRecorderControlsImmediate(hide)
        } else {
            hideRecorderControlsImmediate(hide)
        }
    }

    /**
     * Hides the recorder only when it is not already GONE, so an INVISIBLE grid is also set to
     * GONE.
     */
    fun muteButtonDownSwiped() {
        Settings.vprint( "down swiped ")
        if (findViewById<GridLayout>(R.id.recorderGrid).getVisibility() != View.GONE) {
            hideRecorderControls(true, true)
        }
    }

    /**
     * Shows the recorder only when it is GONE.
     */
    fun muteButtonUpSwiped() {
        Settings.vprint("Up swiped ")
        if (findViewById<GridLayout>(R.id.recorderGrid).getVisibility() == View.GONE) {
            hideRecorderControls(false, true)
        }
    }


    /**
     * Shows the tip once, then passes the shutdown flag to the app's handler.
     */
    fun bluetoothButtonClicked(shutdown: Boolean) {
        if (V1DriverApp.bluetoothButtonTip && Settings.sharedInstance.tipsOn) {
            displayTip("Stop/Start the bluetooth connection. Normally this is started with Auto-Run Bluetooth Enabled<br><br>Tap (long) - Shuts down V1-Driver",
            findViewById<GridLayout>(R.id.bluetoothGrid))
            V1DriverApp.bluetoothButtonTip = false
            }
        V1DriverApp.instance!!.blueToothButtonClicked(shutdown)

    }

    /**
     * The app reports whether playback is now running; the service stays bound while playing and
     * is unbound when playback stops.
     */
    fun playButtonClicked(view: View) {
        if (V1DriverApp.playButtonTip && Settings.sharedInstance.tipsOn) {
            displayTip("Tap - Start Playing<br>Tap Again - Stop Playing<br>Plays back all information that was previously recorded.",
                findViewById<GridLayout>(R.id.recorderGrid))
            V1DriverApp.playButtonTip = false
            }
        val playing = V1DriverApp.instance!!.playButtonClicked()
        if (playing) {
            bindActivity()
        } else{
            unbindActivity()
        }
    }

    fun updateRecorderColors() {
        when (V1DriverApp.recorderOn) {
            V1DriverApp.RecorderMode.off -> {
            }
            V1DriverApp.RecorderMode.play -> {
            }
            V1DriverApp.RecorderMode.record -> {
            }
            V1DriverApp.RecorderMode.saving -> {
            }
            else -> {
            }
        }

    }

    /**
     * Recording and saving are handled by the app; here the tip is shown once and the view is
     * passed on.
     */
    fun recordButtonClicked(view: View) {
        if (V1DriverApp.recordButtonTip && Settings.sharedInstance.tipsOn) {
            displayTip("Tap - Start Recording<br>Tap Again - Stop Recording<br>Records all information from V1 and GPS. If you kill the app your recording is gone unless you saved it with the Save Button. Note, with the Instant Replay Window Set, V1Driver will automatically start recording upon each V1 Connection. Nothing in a recording is saved unless you explicitly Save it.",
                findViewById<GridLayout>(R.id.recorderGrid))
            V1DriverApp.recordButtonTip = false
        }
        V1DriverApp.instance!!.recordButtonClicked(view)
    }

    fun saveButtonClicked(view: View) {
        if (V1DriverApp.saveButtonTip && Settings.sharedInstance.tipsOn) {
            displayTip("Save recording to disk. This same operation can be issued by long press on Mute Button. This does NOT \"Enable\" saving. It saves everything in the current recording up until you clicked save or stopped the recorder. Recordings are saved and restored with the Cloud Backup feature",
                findViewById<GridLayout>(R.id.recorderGrid))
            V1DriverApp.saveButtonTip = false
        }
        V1DriverApp.instance!!.saveButtonClicked(view)
    }

    /**
     * Posts the check to the UI thread, so it can be called from any thread.
     */
    fun checkV1HardwareLE(firmware : String , minLEVersion : String ) {
    runOnUiThread( CheckV1HardwareLERunnable(firmware, minLEVersion) )
    }


    fun checkV1Hardware(firmware : String , minV1Version : String ) {
        runOnUiThread( CheckV1HardwareRunnable(firmware, minV1Version) )
    }
    /**
     * Stores the device's K-muting flag and timer in settings right away on the calling thread;
     * only the dialog work is posted to the UI thread.
     */
    fun checkHardware(currentUserBytes : UserSettings) {
        Settings.sharedInstance.userV1SettingsKMuteOn = currentUserBytes.getFeatureBGKMutingAsBoolean()
        Settings.sharedInstance.userV1SettingsKMuteTimer = currentUserBytes.getKMuteTimer().toInt()

        // At most one warning is shown per call: the first branch whose device state and check
        // flag both match wins, in the order written.
        runOnUiThread(object : Runnable {
            override fun run() {
                // Each branch replaces the shared dialog reference. Suppress and Keep each have
                // their own listener for that warning.
                if( !currentUserBytes.getFeatureBGKMutingAsBoolean() && Settings.sharedInstance.checkV1SettingsKMuteOn) {
                    V1DriverApp.alertDialogMain = AlertDialog.Builder(this@MainNavigationActivity).create()
                    val alertDialog = V1DriverApp.alertDialogMain
                    alertDialog!!.setTitle("K-Muting in V1 is Off")
                    alertDialog.setMessage("Suggestion\r\nUse V1Connection App to Enable K-Muting\r\n\nReason\r\nThis will reduce Blind Spot Monitor falses and allow for totally silent gps based Lockouts. You only need minimal settings\r\n\nSuppress or Keep Warning?")
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"Suppress", CheckHardwareKMuteOffListener)
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Keep", CheckHardwareKMuteNoOpListener)
                    // BadTokenException is thrown when the window can no longer host a dialog, for
                    // example while the activity is finishing; it is logged instead of crashing.
                    try {
                        alertDialog.show()
                    } catch(e: WindowManager.BadTokenException) {
                        Settings.vprint( e.toString() )
                    }
                } else if( currentUserBytes.getFeatureBGKMutingAsBoolean() && currentUserBytes.getKMuteTimer().toInt() > 10 && Settings.sharedInstance.checkV1SettingsKMuteTimerLow) {
                    V1DriverApp.alertDialogMain = AlertDialog.Builder(this@MainNavigationActivity).create()
                    val alertDialog = V1DriverApp.alertDialogMain
                    alertDialog!!.setTitle("K-Muting timer in V1 is High")
                    alertDialog.setMessage("Suggestion\r\nUse V1Connection App to Reduce K-Muting Timer\r\n\nReason\r\nThis is risky running this timer so high as it mutes first for this amount of time\r\n\nSuppress or Keep Warning?")
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"Suppress", CheckHardwareKMuteTimerLowOffListener)
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Keep", CheckHardwareKMuteTimerLowNoOpListener)
                    try {
                        alertDialog.show()
                    } catch(e: WindowManager.BadTokenException) {
                        Settings.vprint( e.toString() )
                    }
                }  else if( !currentUserBytes.getFeatureBGKMutingAsBoolean() && Settings.sharedInstance.checkV1SettingsKMuteOn) {
                    V1DriverApp.alertDialogMain = AlertDialog.Builder(this@MainNavigationActivity).create()
                    val alertDialog = V1DriverApp.alertDialogMain
                    alertDialog!!.setTitle("K-Muting in V1 is Off")
                    alertDialog.setMessage("Suggestion\r\nUse V1Connection App to Enable K-Muting\r\n\nReason\r\nThis will reduce Blind Spot Monitor falses and allow for totally silent gps based Lockouts. You only need minimal settings\r\n\nSuppress or Keep Warning?")
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"Suppress", CheckHardwareKMuteRepeatOffListener)
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Keep", CheckHardwareKMuteRepeatNoOpListener)
                    try {
                        alertDialog.show()
                    } catch(e: WindowManager.BadTokenException) {
                        Settings.vprint( e.toString() )
                    }
                }else if( currentUserBytes.getForceLegacyAsBoolean() && Settings.sharedInstance.checkV1SettingsLegacyOn) {
                    V1DriverApp.alertDialogMain = AlertDialog.Builder(this@MainNavigationActivity).create()
                    val alertDialog = V1DriverApp.alertDialogMain
                    alertDialog!!.setTitle("Legacy Mode is On")
                    alertDialog.setMessage("Suggestion\r\nUse V1Connection App to disable Legacy Mode\r\n\nReason\r\nV1Driver Cannot run in Legacy Mode\r\n\nSuppress or Keep Warning?")
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"Suppress", CheckHardwareLegacyOffListener)
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Keep", CheckHardwareLegacyNoOpListener)
                    try {
                        alertDialog.show()
                    } catch(e: WindowManager.BadTokenException) {
                        Settings.vprint( e.toString() )
                    }
                }else if( currentUserBytes.getPostMuteBogeyLockVolumeAsBoolean() && Settings.sharedInstance.checkV1SettingsBogeyOn) {
                    V1DriverApp.alertDialogMain = AlertDialog.Builder(this@MainNavigationActivity).create()
                    val alertDialog = V1DriverApp.alertDialogMain
                    alertDialog!!.setTitle("Bogey-lock Volume on Knob")
                    alertDialog.setMessage("Suggestion\r\nUse V1Connection App to change Bogey-lock Volume to Lever\r\n\nReason\r\nEven if V1Driver has muted a lockout you will still get Bogey-lock tone at alert volume every time the Bogey counter goes up\r\n\nSuppress or Keep Warning?")
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"Suppress", CheckHardwareBogeyOffListener)
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Keep", CheckHardwareBogeyNoOpListener)
                    try {
                        alertDialog.show()
                    } catch(e: WindowManager.BadTokenException) {
                        Settings.vprint( e.toString() )
                    }
                }else if( ! currentUserBytes.getEuroAsBoolean() && Settings.sharedInstance.checkV1SettingsSweepsOn) {
                    V1DriverApp.alertDialogMain = AlertDialog.Builder(this@MainNavigationActivity).create()
                    val alertDialog = V1DriverApp.alertDialogMain
                    alertDialog!!.setTitle("Custom Sweeps is Off")
                    alertDialog.setMessage("Suggestion\r\nUse V1Connection App to enable Custom Sweeps\r\n\nReason\r\nYou will significantly improve V1 Range by using Custom Sweeps\r\n\nHelp\r\nhttp://apphelp.example/customize.html\r\n\nSuppress or Keep Warning?")
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"Suppress", CheckHardwareSweepsOffListener)
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Keep", CheckHardwareSweepsNoOpListener)
                    try {
                        alertDialog.show()
                    } catch(e: WindowManager.BadTokenException) {
                        Settings.vprint( e.toString() )
                    }
                }else if( ! currentUserBytes.getFilterAsBoolean() &&  Settings.sharedInstance.checkV1SettingsFilterOn) {
                    V1DriverApp.alertDialogMain = AlertDialog.Builder(this@MainNavigationActivity).create()
                    val alertDialog = V1DriverApp.alertDialogMain
                    alertDialog!!.setTitle("TMF Junk-K is Off")
                    alertDialog.setMessage("Suggestion\r\nUse V1Connection App to enable TMF & Junk-K Fighter\r\n\nReason\r\nThis is a very effective tool at reducing K-Band falses from Blind Spot Monitors\r\n\nSuppress or Keep Warning?")
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"Suppress", CheckHardwareFilterOffListener)
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Keep", CheckHardwareFilterNoOpListener)
                    try {
                        alertDialog.show()
                    } catch(e: WindowManager.BadTokenException) {
                        Settings.vprint( e.toString() )
                    }
                }else if( ! currentUserBytes.getKBandAsBoolean() && Settings.sharedInstance.checkV1SettingsKBandOn) {
                    V1DriverApp.alertDialogMain = AlertDialog.Builder(this@MainNavigationActivity).create()
                    val alertDialog = V1DriverApp.alertDialogMain
                    alertDialog!!.setTitle("K Band is Off")
                    alertDialog.setMessage("Suggestion\r\nHold the Volume Knob in on the V1 until the display changes from Small c to Big C\r\n\nReason\r\nOne of the main reasons for running V1Driver is to manage K band fales\r\n\nSuppress or Keep Warning?")
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"Suppress", CheckHardwareKBandOffListener)
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Keep", CheckHardwareKBandNoOpListener)
                    try {
                        alertDialog.show()
                    } catch(e: WindowManager.BadTokenException) {
                        Settings.vprint( e.toString() )
                    }
                }else if(currentUserBytes.getKRearMuteAsBoolean() && Settings.sharedInstance.checkV1SettingsKBandRearOn) {
                    V1DriverApp.alertDialogMain = AlertDialog.Builder(this@MainNavigationActivity).create()
                    val alertDialog = V1DriverApp.alertDialogMain
                    alertDialog!!.setTitle("K-Band Rear mute is On")
                    alertDialog.setMessage("Suggestion\r\nUse V1Connection App to disable K-band rear mute\r\n\nReason\r\nMost moving K-Band falses are from the rear of vehicles ahead of you from Blind Side Monitors. You will increase the ability to ID these falses as well as real threats with little cost in added noise\r\n\nSuppress or Keep Warning?")
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"Suppress", CheckHardwareKBandRearOffListener)
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Keep", CheckHardwareKBandRearNoOpListener)
                    try {
                        alertDialog.show()
                    } catch(e: WindowManager.BadTokenException) {
                        Settings.vprint( e.toString() )
                    }
                }
            }
        })


    }

    /**
     * Loads the saved recording with loadRecorder(true), then refreshes status so the chart and
     * play controls update.
     */
    fun loadButtonClicked(view: View) {
        if (V1DriverApp.loadButtonTip && Settings.sharedInstance.tipsOn) {
            displayTip("Load previously saved recording from disk to memory to make available to play",
            findViewById<GridLayout>(R.id.recorderGrid))
            V1DriverApp.loadButtonTip = false}
        V1DriverApp.instance!!.loadRecorder(true)
        V1DriverApp.instance!!.refreshStatus(false)

    }

    /**
     * Stores the slider's own position, not the progress argument, so the shared value uses the
     * slider's units.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        V1DriverApp.savvyOverideSliderPosition = findViewById<UISpeedSlider>(R.id.savvyOverideSlider).position
        refreshSavvyOverride()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    /**
     * Releasing the slider notifies the app, then goes through the same path as a slider click,
     * with its tip and label refresh.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        V1DriverApp.instance!!.savvyOverrideSliderStopTrackingTouch()
        savvyOverrideSliderClicked(findViewById<UISpeedSlider>(R.id.savvyOverideSlider))
    }

    fun savvyOverrideSliderClicked(view: View) {
        if (V1DriverApp.savvyOverrideSliderTip && Settings.sharedInstance.tipsOn) {
            displayTip("Slide - Override default Savvy", findViewById<UISpeedSlider>(R.id.savvyOverideSlider))
            V1DriverApp.savvyOverrideSliderTip = false}
        V1DriverApp.instance!!.savvyOverrideSliderClicked()
        refreshSavvyOverride()
    }

    fun onPreferenceTitleClicked(view: View) {
        Settings.vprint("onPreferenceTitleClicked")
    }

    /**
     * Toggles the override: at the default speed the slider goes back to the saved override;
     * otherwise the current position is saved and the slider drops to minSpeedAlert.
     */
    fun savvyOverrideButtonClicked(view: View) {
        if (V1DriverApp.savvyOverrideButtonTip && Settings.sharedInstance.tipsOn) {
            displayTip("Tap - Reset slider<br>Tap (again) - Reset to override<br>Tap (long) - Toggle Savvy GPS learn<br>Swipe - Mark Log Here<br><br>Leading (*) Savvy GPS learn enabled<br>Capital (S) Hardware Savvy active",
            findViewById<Button>(R.id.savvyOverrideButton))
            V1DriverApp.savvyOverrideButtonTip = false }
        // Example: with the slider at a custom 40 (not the default), the first tap saves 40 and
        // sets minSpeedAlert; a second tap sees the default and restores 40.
        if (Settings.sharedInstance.isSavvyDefaultSpeed(findViewById<UISpeedSlider>(R.id.savvyOverideSlider).position)) {
            findViewById<UISpeedSlider>(R.id.savvyOverideSlider).position = V1DriverApp.previousSavvyOverride
        } else {
            // Saves the shared position, which onProgressChanged keeps in step with the slider.
            V1DriverApp.previousSavvyOverride = V1DriverApp.savvyOverideSliderPosition
            findViewById<UISpeedSlider>(R.id.savvyOverideSlider).position = Settings.sharedInstance.minSpeedAlert.toFloat()
        }
        refreshSavvyOverride()
    }

    /**
     * The tooltip is anchored at the view's center, no wider than the view, and is closed and
     * consumed by a touch anywhere. The builder is given the view's id.
     */
    fun displayTip(text: String, view: View) {
        Tooltip.make(
                this,
                Tooltip.Builder(view.id)
                        .anchor(view, Tooltip.Gravity.CENTER)
                        .text(text)
                        .textSize(18f)
                        .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 0)
                        .maxWidth(view.width)
                        .withArrow(true)
                        .withOverlay(true)
                        .build()
        ).show()
    }

    /**
     * Run from onResume: applies the rotation setting and reloads colors.
     */
    fun viewWillAppear(animated: Boolean) {
        setOrientation()
        V1DriverApp.instance!!.reloadColors(this)
    }
    /**
     * Rotation 0 follows the sensor, 1 locks to sensor portrait and 2 to sensor landscape; any
     * other value leaves the orientation unchanged.
     */
    fun setOrientation() {
        when (Settings.sharedInstance.rotation) {
            0 ->
                this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            1 ->
                this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            2 ->
                this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }


    /**
     * Redraws the chart label and reloads colors.
     */
    fun didChange() {
        findViewById<UIChartLabel>(R.id.muteStatusLabel).invalidate()
        V1DriverApp.instance!!.reloadColors(this)
    }

    /**
     * Shows at most one startup step per call: terms first, then the notice, and only when neither
     * is needed and location permission is granted does it check installed packages.
     */
    fun viewDidAppear() {
        if (! showStartupEULA()) {
            if (! showStartupNotice()) {
                if (V1DriverApp.instance!!.checkLocationPermission(false)) {
                    showIncompatibleApps()
                }
            }
        }
    }

    /**
     * Writes the display names of the installed packages into settings as a list's toString, for
     * example "[]" when none are found. The return value is always false.
     */
    private fun showIncompatibleApps(): Boolean {
        val apps = mutableListOf(
                Pair("com.johnboysoftware.jbv1", "JBV1"),
                Pair("com.jwsoft.nfcactionlauncher", "Trigger")
        )
        val activeApps = apps.filter { checkApplication(it.first) }.map { it.second }
        Settings.sharedInstance.incomaptibleApps = activeApps.toString()
        return false
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package it cannot find, which is
     * reported as not installed.
     */
    fun checkApplication(packageName: String) : Boolean {
        var app_installed: Boolean
        try {
            val info: ApplicationInfo = packageManager.getApplicationInfo(packageName, 0)
            app_installed = true
        }
        catch ( e: PackageManager.NameNotFoundException ){
            app_installed = false
        }
        return app_installed
    }

    /**
     * An empty acceptanceDate means no acceptance is stored; the dialog is then shown and true
     * stops the rest of the startup chain.
     */
    private fun showStartupEULA(): Boolean {
        if (Settings.sharedInstance.acceptanceDate == "") {
            V1DriverApp.alertDialogMain = AlertDialog.Builder(this).create()
            val alertDialog = V1DriverApp.alertDialogMain
            alertDialog!!.setTitle("EULA")
            alertDialog.setMessage("By choosing Accept, you agree to not hold Google or the developer of V1Driver accountable for any damages caused directly or indirectly by the use or installation of this application.\r\n\r\nV1Driver will not accept messages from V1 until accepted")
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"Deny", StartupEulaDeclineListener )
            // Accept stores the current date text, then shows the notice if needed, or else calls
            // checkLocationPermission(true).
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Accept", object: DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    Settings.sharedInstance.acceptanceDate = Date().toString()
                    if (!showStartupNotice()) {
                        V1DriverApp.instance!!.checkLocationPermission(true)
                    }

                } } )
            try {
                alertDialog.show()
            } catch(e: WindowManager.BadTokenException) {
                Settings.vprint( e.toString() )
            }
            return true
        }
        return false
    }

    /**
     * Shown while noticeDate is empty. With donglePrompt set there is one OK button; otherwise the
     * message asks for a dongle type and offers LE and Non-LE buttons.
     */
    private fun showStartupNotice(): Boolean {
        if (Settings.sharedInstance.noticeDate == "") {
            V1DriverApp.alertDialogMain = AlertDialog.Builder(this).create()
            val alertDialog = V1DriverApp.alertDialogMain
            alertDialog!!.setTitle("Notice")
            var message = "Backup your database in Cloud Settings\r\n\r\nV1Driver Misbehaving: Send Log in Debug Settings\r\n\r\nIssues Connecting: Try Legacy Scan in Bluetooth Settings\r\n\r\nTired of Tips: Disable Tips in Presentation Settings"
            if(Settings.sharedInstance.donglePrompt) {
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", StartupNoticeListener)
            } else {
                message = message + "\r\n\r\nMust Choose: V1 Bluetooth Dongle Type"
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "LE", StartupNoticeBluetoothOnListener)
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Non-LE", StartupNoticeBluetoothOffListener)
            }
            // The message is set after the buttons because the dongle branch may add a line to it.
            alertDialog.setMessage(message)
            try {
                alertDialog.show()
            } catch(e: WindowManager.BadTokenException) {
                Settings.vprint( e.toString() )
            }
            return true
        }
        return false
    }


    /**
     * These label handlers show their tip once per flag when tips are on, and some also forward
     * the tap to the app.
     */
    fun signalStrengthProgressClicked(view: View) {
            if (V1DriverApp.signalStrengthProgressTip && Settings.sharedInstance.tipsOn) {
                displayTip(
                        "This control shows your current signal strength. It will show the strength of the highest priority alert. The V1 will show the strongest signal regardless of band. V1Driver puts Ka band at higher priority than K. So when both are present this may not agree with the V1 Display. It will also display at a higher resolution than what you see on the V1",
                        findViewById<UISegmentedProgressView>(R.id.signalStrengthProgress)
                )
                V1DriverApp.signalStrengthProgressTip = false
            }
    }

    fun speedStatusLabelClicked(view: View) {
        if (V1DriverApp.speedStatusLabelTip && Settings.sharedInstance.tipsOn) {
            displayTip("This control shows your current speed. It will show Red when you are under your currently Set Savvy Speed (and therefore mute alerts on bands you enabled for Savvy Muting)",
            findViewById<GridLayout>(R.id.speedGrid))
            V1DriverApp.speedStatusLabelTip = false }
    }

    fun dataStatusLabelClicked(view: View) {
        if (V1DriverApp.dataStatusLabelTip && Settings.sharedInstance.tipsOn) {
            displayTip("This control is a combination of reporting the reason something is being muted or not and the type of information that is being stored about the current location.",
            findViewById<TextView>(R.id.dataStatusLabel))
            V1DriverApp.dataStatusLabelTip = false }
        // Besides the tip, a tap sets the latch flag and recomputes the point-of-interest distance
        // at the current time.
        V1DriverApp.lastPOILatchSplitFlag = true
        V1DriverApp.instance!!.refreshPOIDistance(V1DriverApp.timeNow())
    }

    fun gpsStatusLabelClicked(view: View) {
        if (V1DriverApp.gpsStatusLabelTip && Settings.sharedInstance.tipsOn) {
            displayTip("This control informs you if your GPS is meeting accuracy that is set in settings. If it's red, it is not being met and V1Driver will not mute anything (unless still in Savvy Warmup period)",
            findViewById<GridLayout>(R.id.gpsGrid))
            V1DriverApp.gpsStatusLabelTip = false }
    }

    fun disconnectStatusLabelClicked(view: View) {
        if (V1DriverApp.disconnectStatusLabelTip && Settings.sharedInstance.tipsOn) {
            displayTip("This control informs you of your last reason for bluetooth disconnect. While connected it will show your bluetooth RSSI (if enabled) and V1 Battery Level (if enabled), updated every 5 seconds.",
            findViewById<GridLayout>(R.id.bluetoothGrid))
            V1DriverApp.disconnectStatusLabelTip = false }
        V1DriverApp.instance!!.disconnectStatusLabelClicked()
    }

    fun connectStatusLabelClicked(view: View) {
        if (V1DriverApp.connectStatusLabelTip && Settings.sharedInstance.tipsOn) {
            displayTip("This control informs you of your state of connecting to V1. It will display \"-aa\" at the end if Android Auto is detected",
            findViewById<GridLayout>(R.id.bluetoothGrid))
            V1DriverApp.connectStatusLabelTip = false  }
    }

    fun hitStatusLabelClicked(view: View) {
        if (V1DriverApp.hitStatusLabelTip && Settings.sharedInstance.tipsOn) {
            displayTip("This control informs you of your highest current Alert (which may or may not be muted). It includes the Ramp Rate, Band, Frequency and number of threats. The Ramp rate is a little gauge (or needle) in front of the Band. It will point up if the signal is increasing and down if the signal is decreasing (proportionally). When decreasing it will also mark it green.",
            findViewById<UIBandFrequencyLabel>(R.id.hitStatusLabel))
            V1DriverApp.hitStatusLabelTip = false     }
    }

    /**
     * During playback the tap's share of the label width becomes the next playback position: a tap
     * at x 150 on a 600-pixel label sets 0.25.
     */
    fun muteStatusLabelButtonGesture(e: MotionEvent) {
        if (V1DriverApp.muteStatusLabelTip && Settings.sharedInstance.tipsOn) {
            displayTip("This control is a Histogram of your signal strength over time. The length of time is determined by the \"Instant Replay Window\" in Settings. If \"Instant Replay Window\" is 0 this control will not display. When loading recordings it will show a profile of the recording. When a recording is playing back you can tap any part of this control to make the play back jump to that time in the recording. Blue Trace - No Radar, Grey Trace - Locked Out Radar, Red - Threat Radar",
            findViewById<UIChartLabel>(R.id.muteStatusLabel))
            V1DriverApp.muteStatusLabelTip = false     }
        if (V1DriverApp.recorderOn == V1DriverApp.RecorderMode.play) {
            V1DriverApp.recorderProgressNext = e.x / findViewById<UIChartLabel>(R.id.muteStatusLabel).width
        }
    }

    /**
     * A long press on the mute button saves the recording, passing the Bluetooth button as the
     * view.
     */
    fun handleLongPress() {
        val button = findViewById<Button>(R.id.bluetoothButton)
        saveButtonClicked(button)
    }

    /// Process gesture
    fun handleLongPressSavvy() {
        // Flips Savvy GPS learning and refreshes, which shows or hides the leading * on the savvy
        // button.
        Settings.sharedInstance.savvyGPSLearnOn = !Settings.sharedInstance.savvyGPSLearnOn
        V1DriverApp.instance!!.refreshStatus(false)
    }

    /**
     * Runs f once on the next global layout pass; the listener removes itself first so later
     * layouts do not call f again.
     */
    inline fun View.waitForLayout(crossinline f: () -> Unit) =

        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)

                f()
            }
        })


    /**
     * Builds the savvy button text. Example: hardware override set, slider off its default, a
     * GPS-set value present, learning on and slider text "25" give "*Savvy GPS Set to 25".
     */
    fun refreshSavvyOverride() {
        var currentSavvySetting = "savvy "
        if ( (V1DriverApp.savvyHardwareOverrideSet)) {
            currentSavvySetting = "Savvy "
        }
        // The "GPS Set to" or "User Set to" part is added only when the slider is off its default
        // speed.
        if (! (Settings.sharedInstance.isSavvyDefaultSpeed(V1DriverApp.savvyOverideSliderPosition)) ) {
            currentSavvySetting = currentSavvySetting + (if (V1DriverApp.lastSavvySet != null) "GPS Set to " else "User Set to ")
        }
        if (Settings.sharedInstance.savvyGPSLearnOn) {
            currentSavvySetting = "*" + currentSavvySetting
        }
        var savvyOverideButtonText = currentSavvySetting + V1DriverApp.savvyOverideSliderStr
        // With savvy inactive the text becomes "Savvy Off", adding the hardware error note if set,
        // and both controls are disabled with the slider held at minSpeedAlert.
        if (! (Settings.sharedInstance.activeSavvy())) {
            savvyOverideButtonText = "Savvy Off"
            if (V1DriverApp.savvyHardwareOverrideSet) {
                savvyOverideButtonText = savvyOverideButtonText + " with Hardware error"
            }
            findViewById<Button>(R.id.savvyOverrideButton).isEnabled = false
            findViewById<UISpeedSlider>(R.id.savvyOverideSlider).setEnabled(false)
            findViewById<UISpeedSlider>(R.id.savvyOverideSlider).position = Settings.sharedInstance.minSpeedAlert.toFloat()
        } else {
            findViewById<Button>(R.id.savvyOverrideButton).isEnabled = true
            findViewById<UISpeedSlider>(R.id.savvyOverideSlider).setEnabled(true)
        }
        // The final text is also stored on the app so other code can read what the button shows.
        V1DriverApp.savvyOverideButtonText = savvyOverideButtonText
        findViewById<Button>(R.id.savvyOverrideButton).text = savvyOverideButtonText
    }

    /**
     * Views can only be changed on the UI thread; runOnUiThread runs the refresh at once when
     * already on it, and otherwise posts it.
     */
    fun refreshStatusFromObserver() {
        runOnUiThread(object : Runnable {
            override fun run() {
                refreshStatusOnUI()
            }
        })
    }

    /**
     * Copies the app's shared label texts, colors and slider values into the views, then applies
     * each pending one-shot update and sets it to null so it is applied only once.
     */
    fun refreshStatusOnUI() {
        findViewById<TextView>(R.id.disconnectStatusLabel).text = V1DriverApp.disconnectStatusLabelText
        findViewById<TextView>(R.id.disconnectStatusLabel).setTextColor(V1DriverApp.disconnectStatusLabelColor)
        findViewById<TextView>(R.id.connectStatusLabel).text = V1DriverApp.connectStatusLabelText
        findViewById<TextView>(R.id.speedStatusLabel).setTextColor(V1DriverApp.speedStatusLabelColor)
        findViewById<TextView>(R.id.speedStatusLabel).text = V1DriverApp.speedStatusLabelText
        findViewById<UISpeedSlider>(R.id.savvyOverideSlider).stripColor = V1DriverApp.savvyOverideSliderColor
        findViewById<UISpeedSlider>(R.id.savvyOverideSlider).percentFull = V1DriverApp.savvyOverideSliderPercentFull
        findViewById<UISpeedSlider>(R.id.savvyOverideSlider).percentLabel = V1DriverApp.savvyOverideSliderPercentLabel
        findViewById<UISpeedSlider>(R.id.savvyOverideSlider).position = V1DriverApp.savvyOverideSliderPosition
        findViewById<UIChartLabel>(R.id.muteStatusLabel).setTextColor(V1DriverApp.muteStatusLabelTextColor)
        findViewById<UIChartLabel>(R.id.muteStatusLabel).risingColor = V1DriverApp.muteStatusLabelRisingColor
        findViewById<UISegmentedProgressView>(R.id.signalStrengthProgress).segmentProgress = V1DriverApp.signalStrengthProgressSegmentProgress
        findViewById<UIBandFrequencyLabel>(R.id.hitStatusLabel).risingColor = V1DriverApp.hitStatusLabelRisingColor
        findViewById<UIBandFrequencyLabel>(R.id.hitStatusLabel).setTextColor(V1DriverApp.hitStatusLabelTextColor)
        findViewById<UIBandFrequencyLabel>(R.id.hitStatusLabel).rising = V1DriverApp.hitStatusLabelRising
        findViewById<UIBandFrequencyLabel>(R.id.hitStatusLabel).text = V1DriverApp.hitStatusLabelText
        findViewById<UIBandFrequencyLabel>(R.id.hitStatusLabel).drawDot = V1DriverApp.hitStatusLabelDrawDot
        // The Bluetooth button uses the dim tint while connected and the full tint otherwise.
        if(V1DriverApp.instance!!.isConnected) {
            findViewById<Button>(R.id.bluetoothButton).setTextColor(V1DriverApp.tintColorDim)
        } else{
            findViewById<Button>(R.id.bluetoothButton).setTextColor(V1DriverApp.tintColor)
        }
        findViewById<TextView>(R.id.dataStatusLabel).text = V1DriverApp.dataStatusLabelText
        findViewById<TextView>(R.id.dataStatusLabel).setTextColor(V1DriverApp.dataStatusLabelTextColor)
        findViewById<TextView>(R.id.gpsStatusLabel).text = V1DriverApp.gpsStatusLabelText
        findViewById<TextView>(R.id.gpsStatusLabel).setTextColor(V1DriverApp.gpsStatusLabelTextColor)
        findViewById<Button>(R.id.playButton).setText(V1DriverApp.playButtonText)
        findViewById<Button>(R.id.recordButton).setText(V1DriverApp.recordButtonText)
        // The keep-screen-on flag changes only when the shared value is not null; null leaves the
        // current window flag as it is.
        V1DriverApp.UIApplicationSharedIsIdleTimerDisabled?.let {
            if(V1DriverApp.UIApplicationSharedIsIdleTimerDisabled!!) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
            else{
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } }
        refreshSavvyOverride()
        // Chart cursor, mute button updates, coverage and recorder visibility are pending values:
        // each is applied only when set, then cleared.
        if (V1DriverApp.muteStatusLabelUpdateCursor != null) {
            val frame = V1DriverApp.muteStatusLabelUpdateCursor
            findViewById<UIChartLabel>(R.id.muteStatusLabel).updateCursor(frame!!)
            V1DriverApp.muteStatusLabelUpdateCursor = null
        }
        if (V1DriverApp.muteButtonUpdate != null) {
            val muteButtonTuple = V1DriverApp.muteButtonUpdate
            findViewById<UIChartButton>(R.id.muteButton).Update(muteButtonTuple!!)
            V1DriverApp.muteButtonUpdate = null
        }
        if (V1DriverApp.muteButtonUpdateCoverage != null) {
            val rectTuple = V1DriverApp.muteButtonUpdateCoverage
            findViewById<UIChartButton>(R.id.muteButton).UpdateCoverage(rectTuple!!)
            V1DriverApp.muteButtonUpdateCoverage = null
        }
        if (V1DriverApp.hideRecorderControls != null) {
            val hideRecorderParameters = V1DriverApp.hideRecorderControls
            hideRecorderControls(hideRecorderParameters!!, true)
            V1DriverApp.hideRecorderControls = null
        }
        // Both clear requests call ClearAlert on the mute button.
        if (V1DriverApp.muteButtonClearAlert != null) {
            findViewById<UIChartButton>(R.id.muteButton).ClearAlert()
            V1DriverApp.muteButtonClearAlert = null
        }
        if (V1DriverApp.muteButtonClear != null) {
            findViewById<UIChartButton>(R.id.muteButton).ClearAlert()
            V1DriverApp.muteButtonClear = null
        }
        if (V1DriverApp.muteButtonUpdateMute != null) {
            val muteButtonUpdateMute = V1DriverApp.muteButtonUpdateMute
            findViewById<UIChartButton>(R.id.muteButton).UpdateMute(muteButtonUpdateMute!!)
            V1DriverApp.muteButtonUpdateMute = null
        }

        // Mute-active and mode state are copied on every refresh, not only when changed.
        findViewById<UIChartButton>(R.id.muteButton).muteActive = V1DriverApp.muteButtonMuteActive

        findViewById<UIChartButton>(R.id.muteButton).modeState = V1DriverApp.modeState

    }

    /**
     * Always returns false.
     */
    fun watchAvailable(): Boolean {
        return false
    }

    companion object {

        /**
         * REQUEST_SETTINGS is the code used to start settings; the RESULT_SETTINGS values are the
         * codes onActivityResult compares.
         */
        val REQUEST_SETTINGS = 100
        val RESULT_SETTINGS_OK = 200
        val RESULT_SETTINGS_DEMO_OK = 201
        val RESULT_SETTINGS_ERROR = 202
        val RESULT_SETTINGS_RESET = 203
        val RESULT_SETTINGS_CLOUD_RESET_OK = 204
        val RESULT_SETTINGS_CLOUD_BACKUP_OK = 205

        val REQUEST_CLOUD = 101
        val RESULT_CLOUD_BACKUP_OK = 300
        val RESULT_CLOUD_ERROR = 301
        val RESULT_CLOUD_CANCEL = 302
        val RESULT_CLOUD_RESTORE_OK = 303

        /**
         * Set in onCreate and only from inside this class; read by promptLogMarker when building
         * its dialog.
         */
        var instance: MainNavigationActivity? = null
            private set
        /**
         * The system scaledDensity, read once when the class loads; convertToScaled is its
         * inverse.
         */
        var convertToPixel = Resources.getSystem().displayMetrics.scaledDensity
        var convertToScaled = 1.0f / convertToPixel

        /**
         * With a scaledDensity of 2 this is 1.5, and with 3 it is 1.0.
         */
        var scaleFont : Float = 3.0f / convertToPixel

        /**
         * Compares pixel height to width; a square screen counts as landscape. Example: 1080 by
         * 1920 is portrait.
         */
        fun isPortrait(windowManager: WindowManager): Boolean {
            val screenSize = getScreenSize(windowManager)
            return screenSize.height > screenSize.width
        }

        /**
         * Fills DisplayMetrics from the default display and returns its width and height in
         * pixels.
         */
        fun getScreenSize(windowManager: WindowManager): Size {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            return Size(displayMetrics.widthPixels, displayMetrics.heightPixels)
        }
        /**
         * Multiplies a pixel size by 1/density, 3/density and the font-scale setting. Example:
         * density 2, size 30 px and scale 1 give 30 × 0.5 × 1.5 = 22.5, which TextView.setTextSize
         * reads as sp, so 45 px are drawn.
         */
        fun scaleFonts(textSize: Float) : Float {
            return textSize * convertToScaled * scaleFont * Settings.sharedInstance.fontScale.toFloat()
        }
    }


}
