/*
 * Presents the app's settings as a header list of preference fragments on a preference activity,
 * binds to the foreground service while visible, and reports an outcome code to its caller through
 * setResult. onCreate applies the theme before the activity builds its views and defaults the
 * result to an error code; a back press at the top level, the demo header or a cloud result
 * replaces it before finishing. Every fragment extends a shared base that points the preference
 * manager at one preferences file, fills summaries from stored values and shows tooltips on click.
 * Some fragments keep related switches consistent, add one switch per paired Bluetooth device, or
 * email a log through a chooser. The one alert dialog in use is kept in a shared app field so that
 * pause, stop and destroy can dismiss it.
 */
package com.brarolia.V1Driver

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.StrictMode
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.preference.PreferenceScreen
import android.preference.SwitchPreference
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.view.MenuItem
import android.view.WindowManager

import com.brarolia.V1Driver.PrefsPlus.AbstractFloatPreference
import com.brarolia.V1Driver.PrefsPlus.AbstractIntPreference
import com.brarolia.V1Driver.PrefsPlus.AbstractListPreference
import com.brarolia.V1Driver.PrefsPlus.EditDistancePreference
import com.brarolia.V1Driver.PrefsPlus.EditIntPreference
import com.brarolia.V1Driver.PrefsPlus.EditListPreference
import com.brarolia.V1Driver.PrefsPlus.EditSpeedPreference
import com.brarolia.V1Driver.tooltip.Tooltip

import java.io.File
import java.io.FileOutputStream

class SettingsActivity : AppCompatPreferenceActivity() {
    companion object {
        /**
         * Set to the activity in onCreate and readable from anywhere; only this class can assign
         * it.
         */
        var instance:SettingsActivity? = null
            private set

        /**
         * Opens the system screen for granting draw-over-other-apps only when the permission is
         * missing; if it is already granted nothing happens. The outcome comes back to the given
         * activity's onActivityResult under ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE.
         */
        fun checkOverlayPermission(activity: Activity) {
            if (!android.provider.Settings.canDrawOverlays(activity)) {
                activity.startActivityForResult(
                        Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.packageName)),
                        ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)
            }
        }

        const val ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469

        /**
         * Helper method to determine if the device has an extra-large screen. For
         * example, 10" tablets are extra-large.
         */
        private fun isXLargeTablet(context: Context): Boolean {
            // The infix `and` binds tighter than `>=`, so the size bits are masked out of
            // screenLayout first and then compared, which makes XLARGE and any larger size class
            // count.
            return context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_XLARGE
        }

        /**
         * Refreshes a preference's summary (line of text below the preference
         * title) from its stored value. The exact display format is
         * dependent on the type of preference.
         */
        private fun bindPreferenceSummaryToValue(preference: Preference) {
            // Reads the stored value from the shared defaults rather than from the preference, so
            // the summary shows what is persisted.
            val prefs = Settings.sharedInstance.defaults

            // Every stored value is turned into text and then parsed back to the type that the
            // matching preference class expects; for example, a stored Int 5 becomes "5" and
            // reaches refreshSummary as 5.
            val prefstr = prefs!!.all[preference.key].toString()
             // Only these five preference kinds get a summary; any other kind, such as a plain
             // SwitchPreference, is passed over without change.
             if (preference is AbstractIntPreference) {
                preference.refreshSummary(Integer.parseInt(prefstr))
             } else if (preference is AbstractListPreference) {
                preference.refreshSummary(prefstr)
              } else if (preference is AbstractFloatPreference) {
                preference.refreshSummary(prefstr.toFloat())
              } else if (preference is EditDistancePreference) {
                preference.refreshSummary(prefstr.toFloat())
             } else if (preference is EditSpeedPreference) {
                 preference.refreshSummary(prefstr.toFloat())
             }
        }
    }
    /**
     * Set only once the service connection delivers the binder; null before that and after a
     * disconnect.
     */
    private var mService: V1DForegroundService? = null
    /**
     * True from a successful bindService call in onStart, even before onServiceConnected runs, so
     * onStop knows whether it must unbind.
     */
    private var mBound = false

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast works only because the service runs in this process and returns its
            // LocalBinder; the binder then hands back the service object itself.
            val myBinder = service as V1DForegroundService.LocalBinder
            mService = myBinder.service
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mService = null
            mBound = false
        }
    }

    /**
     * Starts as the default theme, so refreshTheme skips setTheme on the first onCreate unless
     * "day" is picked.
     */
    var currentTheme:Int = R.style.AppBaseThemeActionBar
    /**
     * Registered with the app's theme observers in onCreate and removed in onDestroy, so the app
     * never keeps a destroyed activity registered.
     */
    private val settingsThemeObserver = ThemeRefreshHandler(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Re-apply the theme whenever it changes; onDestroy removes the observer again
        V1DriverApp.themeObserver.themeObservers.add(settingsThemeObserver)

        // The theme must be set before super.onCreate builds the window and views; recreate is
        // false because the activity is not built yet.
        refreshTheme(Settings.sharedInstance.themeName,false)

        super.onCreate(savedInstanceState)
        instance = this
        setupActionBar()
        val data = Intent()
        // The caller sees this error code unless a back press at the top level, the demo header or
        // a cloud result replaces it before finishing.
        setResult(MainNavigationActivity.RESULT_SETTINGS_ERROR, data)
    }

    /**
     * Maps the theme name to a style: "day" gives the day style and any other name the default
     * one. Nothing happens when the style is unchanged, which avoids a recreate loop when the
     * observer fires with the current theme.
     */
    fun refreshTheme(themeName:String, doRecreate:Boolean) {
        val newTheme = when(themeName) {
            "day" -> R.style.AppBaseThemeActionBarDay
            else -> R.style.AppBaseThemeActionBar
        }
        if (newTheme != currentTheme) {
            // With doRecreate true the activity is rebuilt so that the new style reaches views
            // that already exist.
            setTheme(newTheme)
            if (doRecreate) this.recreate()
            currentTheme = newTheme
        }
    }

    /**
     * Shows a single OK dialog and keeps it in the shared app field, so dismissDialogs can close
     * it when the activity pauses, stops or is destroyed.
     */
    fun alertOK(title:String, message:String) {
        val builder = AlertDialog.Builder(this)
        V1DriverApp.alertDialogSettings = builder.create()
        V1DriverApp.alertDialogSettings!!.setTitle(title)
        V1DriverApp.alertDialogSettings!!.setMessage(message)
        V1DriverApp.alertDialogSettings!!.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        try {
            V1DriverApp.alertDialogSettings!!.show()
        } catch (bad: WindowManager.BadTokenException) {
            Settings.vprint("${bad}")
        }
    }

    override fun onStart() {
        super.onStart()
        val service = Intent(this, V1DForegroundService::class.java)
        // BIND_AUTO_CREATE starts the service if it is not already running; the return value
        // records whether unbinding will be needed.
        mBound = bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE)
        // Drops any stored dialog reference without dismissing it, so a dialog from an earlier
        // visible period is no longer tracked.
        V1DriverApp.alertDialogSettings = null
    }

    override fun onStop() {
        // Unbinds whenever onStart's bind succeeded, even before onServiceConnected has run.
        if (mBound) {
            unbindService(mServiceConnection)
            mBound = false
        }
        // Dialogs are closed before super.onStop so that none stays attached to a window that is
        // going away.
        dismissDialogs()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Clears the shared dialog field each time the activity returns to the foreground; a
        // dialog that is still open is then no longer tracked.
        V1DriverApp.alertDialogSettings = null
    }

    override fun onPause() {
        dismissDialogs()
        super.onPause()
    }

    override fun onDestroy() {
        V1DriverApp.themeObserver.themeObservers.remove(settingsThemeObserver)
        dismissDialogs()
        super.onDestroy()
    }

    /**
     * Dismisses the tracked dialog only if it is showing, then always clears the field, so calling
     * this twice or with no dialog does nothing.
     */
    fun dismissDialogs() {
        if (V1DriverApp.alertDialogSettings != null && V1DriverApp.alertDialogSettings!!.isShowing) {
            V1DriverApp.alertDialogSettings!!.dismiss()
        }
        V1DriverApp.alertDialogSettings = null
    }

    /**
     * Checks headers by title or fragment class before normal navigation; returning early keeps
     * the click from opening any fragment.
     */
    override fun onHeaderClick(header: PreferenceActivity.Header?, position: Int) {
        if (header != null) {
            if (header.title != null) {
                val title = header.title
                // The version header only shows version and serial text, so clicking it does
                // nothing.
                if (title.startsWith("Version")) return

                //
                // Demo - intercept demo and quit
                //
                if (title.startsWith("DEMO")) {
                    // The demo may start only in the User Off state; otherwise an alert explains
                    // how to get there and the activity stays open.
                    if (!V1DriverApp.instance!!.isUserOff) {
                        alertOK("Launch Demo", "Must be in User Off State before you start the Demo (click the bluetooth button on main screen first)")
                        return
                    }
                    val data = Intent()
                    // The demo-OK result tells the calling activity to start the demo once this
                    // activity finishes.
                    setResult(MainNavigationActivity.RESULT_SETTINGS_DEMO_OK, data)
                    finish()
                    return
                }
            }

            // The reset fragment is matched by its class name and is guarded by the same User Off
            // condition as the demo.
            if (header.fragment.endsWith(ResetPreferenceFragment::class.java.name)) {
                if (!V1DriverApp.instance!!.isUserOff) {
                    alertOK("Cloud and Reset", "Must be in User Off State before you enter these settings (click the bluetooth button on main screen first)")
                    return
                }
            }
        }
        super.onHeaderClick(header, position)
    }

    /**
     * Set up the support action bar.
     */
    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayUseLogoEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
    }

    /**
     * The action bar title shows "Settings" only on the header list, because fragments replace it
     * with their screen title in onActivityCreated. At that level the result becomes OK and the
     * activity finishes; inside a fragment the title is reset before super goes back to the
     * headers.
     */
    override fun onBackPressed() {
        dismissDialogs()
        if (supportActionBar?.title == "Settings") {
            val data = Intent()
            setResult(MainNavigationActivity.RESULT_SETTINGS_OK, data)
            finish()
        }
        supportActionBar?.title = "Settings"
        super.onBackPressed()
    }

    /**
     * Any item, including the home arrow, is treated as a back press and reported as handled.
     */
    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
        // Every menu item acts as back
        onBackPressed()
        return true
    }

    /**
     * Headers and a fragment are shown side by side only on extra-large screens.
     */
    override fun onIsMultiPane(): Boolean {
        return isXLargeTablet(this)
    }

    override fun onBuildHeaders(target: List<PreferenceActivity.Header>) {
        // The headers come from the pref_headers resource; only the one titled exactly "Version"
        // has its title rebuilt.
        loadHeadersFromResource(R.xml.pref_headers, target)
        for (header:PreferenceActivity.Header in target) {
            if (header.title == "Version") {
                // Adds the current version and serial number to the title; the loop stops after
                // the first match.
                header.title = "Version " + Settings.sharedInstance.version + " S/N " + Settings.sharedInstance.serial
                break
            }
        }
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    override fun isValidFragment(fragmentName: String): Boolean {
        // The allowed names are the base PreferenceFragment plus each nested fragment class
        // declared below; any other name is refused.
        return PreferenceFragment::class.java.name == fragmentName
                || GPSPreferenceFragment::class.java.name == fragmentName
                || SavvyPreferenceFragment::class.java.name == fragmentName
                || AutomutePreferenceFragment::class.java.name == fragmentName
                || SoundPreferenceFragment::class.java.name == fragmentName
                || NotifyPreferenceFragment::class.java.name == fragmentName
                || VoicePreferenceFragment::class.java.name == fragmentName
                || VoiceBoxPreferenceFragment::class.java.name == fragmentName
                || PresentationPreferenceFragment::class.java.name == fragmentName
                || ResetPreferenceFragment::class.java.name == fragmentName
                || BluetoothPreferenceFragment::class.java.name == fragmentName
                || HardwarePreferenceFragment::class.java.name == fragmentName
                || DebugPreferenceFragment::class.java.name == fragmentName
                || EmptyPreferenceFragment::class.java.name == fragmentName
    }

    /**
     * Shared base for every settings page: fixes the preferences file, fills summaries, shows
     * tooltips from preference extras, sets the action bar title and builds the log email.
     */
    abstract class BasePreferenceFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Set after super.onCreate but before the subclasses call addPreferencesFromResource,
            // so every preference they inflate reads and writes this named file.
            preferenceManager.sharedPreferencesName = "com.brarolia.V1Driver.prefs"
            setHasOptionsMenu(true)
        }

        /**
         * Visits only the direct children of the preference screen; preferences nested inside
         * categories are not reached. With zero children the range 0..-1 is empty and nothing
         * runs.
         */
        fun bindAllPreferences() {
            for (i in 0..preferenceScreen.preferenceCount -1) {
                val pref = preferenceScreen.getPreference(i)
                SettingsActivity.bindPreferenceSummaryToValue(pref)
            }
        }

        override fun onPreferenceTreeClick(prefScreen: PreferenceScreen?, pref: Preference?): Boolean {
            if (pref != null ) {
                // A "help" extra is shown at most once per preference key, because the key is
                // recorded in the app-wide shown list before the tooltip appears.
                if (pref.extras.containsKey("help") && !V1DriverApp.preferenceTipShownList.contains(pref.key)) {
                    val message = pref.extras["help"] as String
                    V1DriverApp.preferenceTipShownList.add(pref.key)
                    val context = prefScreen!!.context
                    // The tooltip is placed at the centre of the fragment's root view, not at the
                    // clicked row, and its width is capped at that view's width.
                    val builder = Tooltip.Builder(view!!.id)
                                .anchor(view, Tooltip.Gravity.CENTER)
                                .text(message)
                                .textSize(18.0f)
                                .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 0 /* no delay to manual close */)
                    Tooltip.make(context, builder.maxWidth(view!!.width).withArrow(true).withOverlay(true).build()).show()
                }
                // A "warn" extra is shown in red on every click; if a preference has both extras,
                // both tooltips appear.
                if (pref.extras.containsKey("warn")) {
                    val message = pref.extras["warn"] as String
                    val context = prefScreen!!.context
                    val builder = Tooltip.Builder(view!!.id)
                            .anchor(view, Tooltip.Gravity.CENTER)
                            .text(message)
                            .textSize(18.0f)
                            .backGroundColor(Color.RED)
                            .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 0 /* no delay to manual close */)
                    Tooltip.make(context, builder.maxWidth(view!!.width).withArrow(true).withOverlay(true).build()).show()
                }
            }
            // Tooltips do not stop normal handling; the click still reaches the default tree
            // handling.
            return super.onPreferenceTreeClick(prefScreen, pref)
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            if (preferenceScreen != null) {
                val actionBar = (activity as SettingsActivity).supportActionBar
                if (actionBar != null) {
                    // Placing the screen title in the action bar is what lets onBackPressed tell
                    // that a fragment is open, because the title is no longer "Settings".
                    actionBar.title = preferenceScreen.title
                }
            }
        }

        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            val id = item.itemId
            if (id == android.R.id.home) {
                // The home item starts a new settings activity showing the header list instead of
                // going back.
                val intent = Intent(activity, SettingsActivity::class.java)
                startActivity(intent)
                return true
            } else {
                return super.onOptionsItemSelected(item)
            }
        }

        /**
         * Copies a log into a temp file in the external cache and returns a FileProvider URI for
         * it, or null when the source is missing or empty. Backup content is written before the
         * main file. Only when a backup file is passed are sorted settings and device details
         * appended.
         */
        private fun copyFileToTemp(file:File,fileBackup:File?):Uri? {
            // This temp file is read by the mailer
            val fileOut = File.createTempFile(file.nameWithoutExtension, "." + file.extension, MainNavigationActivity.instance!!.applicationContext.externalCacheDir)
            if (!file.exists() || file.length() == 0.toLong()) return null
            val fileOutputStream = FileOutputStream(fileOut)
            // The backup is included only when it exists and is non-empty, so an empty backup adds
            // nothing before the main log.
            if (fileBackup != null && fileBackup.exists() && fileBackup.length() > 0) fileOutputStream.write(fileBackup.readBytes())
            fileOutputStream.write(file.readBytes())

            if (fileBackup != null) {
                val map = Settings.sharedInstance.defaults!!.all
                // Sorting by key gives the settings dump a fixed order; each entry prints as a
                // Kotlin Pair, for example "(theme, day)".
                val sortedEntries = map.toList().sortedBy { (key, _) -> key }
                for (value in sortedEntries) {
                    val line = value.toString() + "\r\n"
                    fileOutputStream.write(line.toByteArray())
                }

                var line = "Version SDK  = " + Build.VERSION.SDK_INT.toString() + "\r\n"
                fileOutputStream.write(line.toByteArray())
                line = "Device       = " + Build.DEVICE + "\r\n"
                fileOutputStream.write(line.toByteArray())
                line = "MANUFACTURER = " + Build.MANUFACTURER + "\r\n"
                fileOutputStream.write(line.toByteArray())
                line = "Hardware     = " + Build.HARDWARE + "\r\n"
                fileOutputStream.write(line.toByteArray())
                line = "Brand        = " + Build.BRAND + "\r\n"
                fileOutputStream.write(line.toByteArray())
                // Milliseconds since boot become hours: 7,200,000 ms / 1000 / 3600 = 2.0.
                val hrs = android.os.SystemClock.uptimeMillis() / 1000.0f / 3600.0f
                line = "Uptime       = ${hrs} (hrs)\r\n"
                fileOutputStream.write(line.toByteArray())
                line = "Build Date   = ${Location.DateNativeStr(BuildConfig.buildTime)}\r\n"
                fileOutputStream.write(line.toByteArray())

                line = "Build Flavor = free\r\n"
                fileOutputStream.write(line.toByteArray())
            }

            fileOutputStream.close()
            // The authority given here has to match the FileProvider declared for the app, or
            // getUriForFile throws.
            return FileProvider.getUriForFile(MainNavigationActivity.instance!!.applicationContext, "com.brarolia.V1Driver.fileprovider", fileOut)
        }

        /**
         * With a null name, sends the live log together with its backup and afterwards deletes and
         * restarts logging; with a name, sends that file from the log folder as is. The body text
         * says what is attached or why nothing could be.
         */
        fun composeEmailWithAttachment(attachmentName:String?) {
            val builder = StrictMode.VmPolicy.Builder()
            // Replaces the VM policy with one that has no checks enabled, so no VM-level
            // StrictMode rule fires while the mail intent is built and sent.
            StrictMode.setVmPolicy(builder.build())

            var backupFile:File? = null
            val intentEmail = Intent(Intent.ACTION_SEND)
            intentEmail.putExtra(Intent.EXTRA_EMAIL, arrayOf("logs@vendor.example")) // Email address to recipient
            val file = when(attachmentName) {
                null -> {
                    // Attachment depends on contents
                    // Close the log so we can read all the contents
                    Settings.sharedInstance.closeLog()

                    backupFile = File(Settings.sharedInstance.logPath("V1DriverBackup.Log"))
                    File(Settings.sharedInstance.logPath("V1Driver.Log"))
                }
                else -> File(Settings.sharedInstance.logPath(attachmentName))
            }
            var uripath:Uri? = null
            intentEmail.putExtra(Intent.EXTRA_SUBJECT, file.name + " " + Settings.sharedInstance.version) // Email subject
            intentEmail.type = "text/plain" // Email type plain text
            val filesize = file.length()
            // The copy is attempted only for a file that exists and has content; otherwise uripath
            // stays null and the body explains why nothing is attached.
            if (filesize > 0 && file.exists()) uripath = copyFileToTemp(file,backupFile)
            var msg = "See Attached " + file.name + "\r\n\r\n"
            if (uripath != null) {
                when (attachmentName) {
                    // Only the live log is deleted after copying; a named recording stays in
                    // place.
                    null -> {
                        // Delete after copying
                        Settings.sharedInstance.deleteLog(file.name)
                        Settings.sharedInstance.deleteLog(backupFile!!.name)

                        // refresh log so we have a new valid one
                        Settings.sharedInstance.refreshLog()
                    }
                }

                msg += "Please Summarize what situation caused the reason for sending the log"
                // Reports the size of the temp copy, found in the external cache by the URI's last
                // path segment.
                msg += "\r\nSize: " + File(MainNavigationActivity.instance!!.applicationContext.externalCacheDir, uripath.lastPathSegment).length().toString()
                intentEmail.putExtra(Intent.EXTRA_STREAM, uripath) // Attachment
                // Lets the chosen mail app read the content URI without any storage permission.
                intentEmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else if (attachmentName== null) {
                // With no name the log was wanted, and an empty or missing log means debug logging
                // was off, which this text tells the user.
                msg = "There is no " + file.name + " to send\r\n"
                msg += "\r\n"
                msg += "Debug Logging MUST be enabled to collect a log"
            } else {
                msg = "There is no " + file.name + " to send\r\n"
                msg += "\r\n"
                msg += "You must Save a Recording to Send it"
            }

            intentEmail.putExtra(Intent.EXTRA_TEXT, msg) // Email body text

            // Opens the chooser from the main navigation activity held in its static instance
            // rather than from this fragment's activity.
            ContextCompat.startActivity(
                    MainNavigationActivity.instance!!,
                    Intent.createChooser(intentEmail, "V1Driver File"),
                    Bundle()
            )
        }
    }


    /**
     * Shows the pref_savvy screen with summaries filled from stored values.
     */
    class SavvyPreferenceFragment: BasePreferenceFragment()  {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_savvy)
            bindAllPreferences()
        }
    }

    /**
     * Shows the GPS screen and sends changes of minNumberHit to GpsPreferenceChangeListener.
     */
    class GPSPreferenceFragment : BasePreferenceFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_gps)

            val minNumberHit: EditIntPreference = findPreference("minNumberHit") as EditIntPreference

            minNumberHit.onPreferenceChangeListener = GpsPreferenceChangeListener

            // Summaries are filled after the listener is set; filling them does not call the
            // change listener.
            bindAllPreferences()
        }

    }


    /**
     * Shows the automute screen with summaries filled from stored values.
     */
    class AutomutePreferenceFragment : BasePreferenceFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_automute)

            bindAllPreferences()
        }

    }

    /**
     * Shows the sound screen with summaries filled from stored values.
     */
    class SoundPreferenceFragment : BasePreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_sound)
            bindAllPreferences()
        }
    }

    /**
     * Shows the notification screen; switching overlay notification on also asks for the overlay
     * permission.
     */
    class NotifyPreferenceFragment : BasePreferenceFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_notify)

            val notifyViaOverlayPref:SwitchPreference = findPreference("notifyViaOverlayOn") as SwitchPreference
            notifyViaOverlayPref.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(pref: Preference?, obj: Any?): Boolean {
                    // The permission request starts only when the switch is turned on; returning
                    // true saves the new value whatever the user decides on the permission screen.
                    if (obj as Boolean)  SettingsActivity.checkOverlayPermission(activity)
                    return true
                }
            }
            bindAllPreferences()
        }
    }

    /**
     * Shows the voice screen with summaries filled from stored values.
     */
    class VoicePreferenceFragment : BasePreferenceFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            addPreferencesFromResource(R.xml.pref_voice)
            bindAllPreferences()
        }
    }


    /**
     * Shows the presentation screen. Bogey, theme and sunset-delay changes are copied into the
     * shared Settings; theme and sunset changes also close the activity.
     */
    class PresentationPreferenceFragment : BasePreferenceFragment() {
        /**
         * Kept as fields because refreshEnables runs again from the bogey listener after onCreate
         * has returned.
         */
        var mapFrequencyPrecision:EditIntPreference? = null
        var mapShowFrequency:SwitchPreference? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            addPreferencesFromResource(R.xml.pref_presentation)
            // bind the abstract list preferences to the base type
            val themeSetting:EditListPreference = findPreference("themeSetting") as EditListPreference
            val sunsetDelay:EditIntPreference = findPreference("sunsetDelay") as EditIntPreference
            mapFrequencyPrecision = findPreference("mapFrequencyPrecision") as EditIntPreference
            mapShowFrequency = findPreference("mapShowFrequency") as SwitchPreference
            val bogey:EditListPreference = findPreference("bogey") as EditListPreference
            // Must run after both map fields are assigned, since refreshEnables dereferences them.
            refreshEnables()
            bogey.onPreferenceChangeListener= object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(pref: Preference?, newValue: Any?): Boolean {
                    // The new value is copied to Settings only when the preference's own change
                    // handler accepts it; a refused value leaves Settings and the enables
                    // unchanged.
                    return if ((pref as EditListPreference).onPreferenceChange(pref, newValue)) {
                        // List values arrive as strings, so "1" becomes bogey 1, which disables
                        // the two map frequency preferences.
                        Settings.sharedInstance.bogey = (newValue as String).toInt()
                        refreshEnables()
                        true
                    } else {
                        false
                    }
                }
            }

            themeSetting.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(pref: Preference?, newValue: Any?): Boolean {
                    return if ((pref as EditListPreference).onPreferenceChange(pref, newValue)) {
                        Settings.sharedInstance.themeSetting = (newValue as String).toInt()
                        // The sunset check runs again with the new setting and the activity then
                        // finishes, so the caller is rebuilt with the theme that results.
                        V1DriverApp.checkSunset(true)
                        activity.finish()
                        true
                    } else {
                        false
                    }
                }
            }

            sunsetDelay.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(pref: Preference?, newValue: Any?): Boolean {
                    return if ((pref as EditIntPreference).onPreferenceChange(pref, newValue)) {
                        // The delay also arrives as a string and is parsed before being stored;
                        // the same sunset check and finish follow.
                        Settings.sharedInstance.sunsetDelay = (newValue as String).toInt()
                        V1DriverApp.checkSunset(true)
                        activity.finish()
                        true
                    } else {
                        false
                    }
                }
            }

            bindAllPreferences()
        }

        /**
         * Bogey 1 disables both map frequency preferences; any other value, such as 0 or 2,
         * enables them.
         */
        fun refreshEnables() {
            mapFrequencyPrecision!!.isEnabled = (Settings.sharedInstance.bogey != 1)
            mapShowFrequency!!.isEnabled = (Settings.sharedInstance.bogey != 1)
        }
    }


    /**
     * Shows the voice box screen with summaries filled from stored values.
     */
    class VoiceBoxPreferenceFragment : BasePreferenceFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_voice_box)
            bindAllPreferences()
        }
    }

    /**
     * Shows the cloud and reset screen and handles the result codes that come back to this
     * fragment after a backup, restore or reset.
     */
    class ResetPreferenceFragment : BasePreferenceFragment() {
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)

            if (resultCode == MainNavigationActivity.RESULT_CLOUD_BACKUP_OK) {
                // Gives the database observer the last known location, or an empty Location named
                // "Restore Null" when none has been recorded.
                V1DriverApp.databaseImmediateObserver.location = V1DriverApp.lastLocation ?: android.location.Location("Restore Null")
                val data = Intent()
                // The returned Intent has clear-top and new-task flags, and the backup-OK code
                // goes to the caller before this activity finishes.
                data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.setResult(MainNavigationActivity.RESULT_SETTINGS_CLOUD_BACKUP_OK, data)
                activity.finish()
            } else if (resultCode == MainNavigationActivity.RESULT_CLOUD_RESTORE_OK) {
                V1DriverApp.databaseImmediateObserver.location = V1DriverApp.lastLocation ?: android.location.Location("Restore Null")
                // From Android O on, the caller gets a reset code and handles what follows; on
                // older versions the activity finishes and the app restarts itself through
                // restartDelayed.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    val data = Intent()
                    data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.setResult(MainNavigationActivity.RESULT_SETTINGS_CLOUD_RESET_OK, data)
                    activity.finish()
                } else {
                    Settings.vprint("Shutdown due to Cloud Restore - DIRECT")
                    activity.finish()

                    // restart the app after a delay
                    V1DriverApp.restartDelayed(2,true)
                }
            } else if (resultCode == MainNavigationActivity.RESULT_CLOUD_CANCEL) {
                (activity as SettingsActivity).alertOK("Cloud Cancel","Operation canceled, try again if you added an account")
            } else if (resultCode == MainNavigationActivity.RESULT_CLOUD_ERROR) {
                (activity as SettingsActivity).alertOK("Cloud Error","Operation did not succeed")
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_reset)
            bindAllPreferences()
            findPreference("backup_button_cloud").onPreferenceClickListener = BackupPreferenceClickListener(this)
            findPreference("restore_button_cloud").onPreferenceClickListener = RestorePreferenceClickListener(this)
            findPreference("reset_button_cloud").onPreferenceClickListener = ResetPreferenceClickListener(this)
        }
    }

    /**
     * Shows the Bluetooth screen, keeps its background switches consistent with each other, and
     * adds one include switch for each suitable paired device.
     */
    class BluetoothPreferenceFragment : BasePreferenceFragment() {
        /**
         * Kept as fields because refreshEnables reads them from the change listeners long after
         * onCreate.
         */
        var  backgroundBluetoothA2DPEnable:SwitchPreference? = null
        var backgroundBluetoothPowerEnable:SwitchPreference? = null
        var backgroundBluetoothForegroundEnable:SwitchPreference? = null
        var backgroundBluetoothLEScanEnable:SwitchPreference? = null
        var backgroundBluetoothShutdownTriggerEnable:SwitchPreference? = null
        var backgroundBluetoothA2DPServiceEnable:SwitchPreference? = null
        var useBluetoothLEEnable: SwitchPreference? = null
        var backgroundBluetoothLELegacyScanEnable:SwitchPreference? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_bluetooth)

            useBluetoothLEEnable = findPreference("useBluetoothLEEnable") as SwitchPreference
            backgroundBluetoothA2DPEnable = findPreference("backgroundBluetoothA2DPEnable") as SwitchPreference
            backgroundBluetoothPowerEnable = findPreference("backgroundBluetoothPowerEnable") as SwitchPreference
            backgroundBluetoothForegroundEnable = findPreference("backgroundBluetoothForegroundEnable") as SwitchPreference
            backgroundBluetoothLEScanEnable = findPreference("backgroundBluetoothLEScanEnable") as SwitchPreference
            backgroundBluetoothShutdownTriggerEnable = findPreference("backgroundBluetoothShutdownTriggerEnable") as SwitchPreference
            backgroundBluetoothA2DPServiceEnable = findPreference("backgroundBluetoothA2DPServiceEnable") as SwitchPreference
            backgroundBluetoothLELegacyScanEnable = findPreference("backgroundBluetoothLELegacyScanEnable") as SwitchPreference
            // Runs once with the stored values before any listener is attached, so the screen
            // opens in a consistent state.
            refreshEnables()
            backgroundBluetoothLELegacyScanEnable!!.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    // A change listener runs before the new value is saved, so the switch is set
                    // by hand first; refreshEnables then reads the new state rather than the old
                    // one.
                    backgroundBluetoothLELegacyScanEnable!!.isChecked = (newValue as Boolean)
                    refreshEnables()
                    return true
                }
            }

            useBluetoothLEEnable!!.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    useBluetoothLEEnable!!.isChecked = (newValue as Boolean)
                    refreshEnables()
                    return true
                }
            }

            backgroundBluetoothA2DPEnable!!.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    backgroundBluetoothA2DPEnable!!.isChecked = (newValue as Boolean)
                    refreshEnables()
                    return true
                }
            }

            backgroundBluetoothA2DPServiceEnable!!.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    backgroundBluetoothA2DPServiceEnable!!.isChecked = (newValue as Boolean)
                    refreshEnables()
                    return true
                }
            }

            backgroundBluetoothForegroundEnable!!.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    backgroundBluetoothForegroundEnable!!.isChecked = (newValue as Boolean)
                    refreshEnables()
                    return true
                }
            }

            bindAllPreferences()
            // Repeats the setHasOptionsMenu call already made in the base onCreate; calling it
            // twice has the same effect as once.
            setHasOptionsMenu(true)

            createBluetoothDevicePreferences()
        }

        /**
         * Works out each switch's enabled state from the LE choice and the legacy-scan switch,
         * then unchecks every disabled switch. Example: on Android O or later with LE on and
         * legacy off, A2DP, Power and Foreground are disabled and unchecked and LE scan is
         * enabled. Before O, legacy and LE scan are disabled and unchecked while A2DP, Power and
         * Foreground are enabled.
         */
        private fun refreshEnables() {
            // LE counts only from Android O on; on older versions the LE switch's state is
            // ignored.
            val localBluetoothUseLE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && useBluetoothLEEnable!!.isChecked)
            backgroundBluetoothLELegacyScanEnable!!.isEnabled = localBluetoothUseLE
            if (!backgroundBluetoothLELegacyScanEnable!!.isEnabled) {
                backgroundBluetoothLELegacyScanEnable!!.isChecked = false
            }
            // These three are disabled only when LE is in use without legacy scanning; in every
            // other case they are enabled.
            backgroundBluetoothA2DPEnable!!.isEnabled = !(localBluetoothUseLE && !backgroundBluetoothLELegacyScanEnable!!.isChecked)
            backgroundBluetoothPowerEnable!!.isEnabled = !(localBluetoothUseLE && !backgroundBluetoothLELegacyScanEnable!!.isChecked)
            backgroundBluetoothForegroundEnable!!.isEnabled = !(localBluetoothUseLE && !backgroundBluetoothLELegacyScanEnable!!.isChecked)

            backgroundBluetoothLEScanEnable!!.isEnabled = localBluetoothUseLE && !backgroundBluetoothLELegacyScanEnable!!.isChecked

            // The shutdown trigger starts enabled on each refresh and is disabled again below only
            // when one of the two conditions holds.
            backgroundBluetoothShutdownTriggerEnable!!.isEnabled = true

            // these trigger the shutdown
            if ((backgroundBluetoothA2DPEnable!!.isEnabled && backgroundBluetoothA2DPEnable!!.isChecked && !backgroundBluetoothA2DPServiceEnable!!.isChecked) ||
                    (backgroundBluetoothPowerEnable!!.isEnabled && backgroundBluetoothForegroundEnable!!.isChecked))  {
                backgroundBluetoothShutdownTriggerEnable!!.isEnabled = false
            }


            // Legacy scanning excludes the LE scan option
            if (backgroundBluetoothLELegacyScanEnable!!.isChecked) {
                backgroundBluetoothLEScanEnable!!.isEnabled = false
            }
            // Runs after every enabled state is final, so no disabled switch is left checked and
            // saved.
            if (!backgroundBluetoothA2DPEnable!!.isEnabled) backgroundBluetoothA2DPEnable!!.isChecked = false
            if (!backgroundBluetoothPowerEnable!!.isEnabled) backgroundBluetoothPowerEnable!!.isChecked = false
            if (!backgroundBluetoothForegroundEnable!!.isEnabled) backgroundBluetoothForegroundEnable!!.isChecked = false
            if (!backgroundBluetoothLEScanEnable!!.isEnabled) backgroundBluetoothLEScanEnable!!.isChecked = false
            if (!backgroundBluetoothShutdownTriggerEnable!!.isEnabled) backgroundBluetoothShutdownTriggerEnable!!.isChecked = false
        }

        /**
         * Adds an include switch for each bonded device whose trimmed name does not start with
         * either V1 prefix. Each switch is keyed by the device address, so the same device keeps
         * its setting across visits.
         */
        private fun createBluetoothDevicePreferences() {
            val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            if (null != bluetoothAdapter) {
                // Dynamic switches take order values from 30 upward in the order the adapter lists
                // bonded devices.
                var i = 30
                for (bt in bluetoothAdapter.bondedDevices) {
                    val trimmedName = bt.getName()?.trim() ?: ""
                    if (!trimmedName.startsWith("V1connection-") && !trimmedName.startsWith("V1C-LE")) {
                        val screen = preferenceScreen
                        val context = screen.context
                        val btTriggerPref = SwitchPreference(context)
                        btTriggerPref.setTitle("    Include: " + bt.getName())
                        btTriggerPref.setKey("Bluetooth_Trigger_" + bt.getAddress())
                        btTriggerPref.order = i++
                        preferenceScreen.addPreference(btTriggerPref)
                        // The dependency is set after the switch is added so the A2DP key can be
                        // found in the hierarchy; these switches are disabled while A2DP is off or
                        // unchecked.
                        btTriggerPref.setDependency("backgroundBluetoothA2DPEnable")
                    }
                }
            }

        }
    }


    /**
     * Shows the hardware screen; turning the V1 settings check on turns back on every check that
     * had been suppressed.
     */
    class HardwarePreferenceFragment : BasePreferenceFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_hardware)

            bindAllPreferences()

            val checkV1SettingsOnPref = findPreference("checkV1SettingsOn")
            checkV1SettingsOnPref.onPreferenceChangeListener = object  : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, obj: Any?): Boolean {
                    // When enabling, re-enable all suppressed checks
                    if (obj as Boolean) {
                        (activity as SettingsActivity).alertOK("Suppression Reset", "Any Suppressed checks are enabled again")

                        // Each of these flags is set back to true, so every check that had been
                        // turned off runs again.
                        Settings.sharedInstance.checkV1SettingsSweepsOn = true
                        Settings.sharedInstance.checkV1SettingsBogeyOn = true
                        Settings.sharedInstance.checkV1SettingsKMuteOn = true
                        Settings.sharedInstance.checkV1SettingsKBandOn = true
                        Settings.sharedInstance.checkV1SettingsFilterOn = true

                        Settings.sharedInstance.checkV1VersionLE = true
                        Settings.sharedInstance.checkV1Version = true

                        Settings.sharedInstance.checkV1SettingsKMuteTimerLow = true

                        Settings.sharedInstance.checkV1SettingsLegacyOn = true
                        Settings.sharedInstance.checkV1SettingsKBandRearOn = true
                    }
                    return true
                }

            }
        }
    }

    /**
     * Adds no preference resource, so this page shows nothing.
     */
    class EmptyPreferenceFragment : BasePreferenceFragment() {
     }

    /**
     * Shows the debug screen with buttons that email the log or the saved recording, and shows the
     * last promote date.
     */
    class DebugPreferenceFragment : BasePreferenceFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_debug)
            bindAllPreferences()

            findPreference("send_log_button_debug").onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    // A null name sends the live log together with its backup, and logging
                    // restarts after a successful copy.
                    composeEmailWithAttachment(null)
                    return true
                }
            }

            findPreference("send_recording_button_debug").onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    // Sends the saved recording file by name; it stays in place after sending.
                    composeEmailWithAttachment("V1Driver.recording")
                    return true
                }
            }

            //update the promote date
            val promotedPref = findPreference("promoted_date_debug")
            // The title is rebuilt from the stored lastPromote each time the fragment is created.
            promotedPref.title = "Promoted: " + Location.DateStr(Settings.sharedInstance.lastPromote)
        }

    }
}
