/*
 * Keeps the app's user options in one Android SharedPreferences file and exposes each option as a
 * typed Kotlin property. Every getter reads the store again on each access, and setters write
 * through an Editor, so there is no cached copy to keep in sync. The companion object holds the
 * process-wide sharedInstance and the vprint logger. vprint always writes to logcat, and also to a
 * log file when debugLogOn is set; that file is opened, rotated and closed by refreshLog,
 * renameLog and closeLog through the private StderrOutputStream. initContext must run before any
 * property is touched, and again after resetSettings replaces the instance.
 */
package com.brarolia.V1Driver

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.brarolia.V1Driver.ESPLibrary.data.BandArrowData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Settings {

    /**
     * Null until initContext runs. Every getter and setter dereferences it with !!. The setters
     * and getObject have no catch, so calling them before initContext throws NullPointerException.
     */
    var defaults: SharedPreferences? = null

    enum class HitType {
        userLock,
        new
    }

    @Suppress("unused")
    enum class MapModeFilterType {
        allHiddenMap,
        allShownMap,
        dateShownMap,
        stateShownMap,

        allHiddenMapChart,
        allShownMapChart,
        dateShownMapChart,
        stateShownMapChart,

        allShownChart,

        last
    }

    /**
     * The checks run in a fixed order: k, ka, ku, x, laser. If several flags are set, the first
     * match wins; for example, kBand and laser both true yields band.k. If no flag is set, the
     * result is badBand.
     */
    fun bandBoolEnum(bandArrowData: BandArrowData): band {
        return when {
            bandArrowData.kBand -> band.k
            bandArrowData.kaBand -> band.ka
            bandArrowData.kuBand -> band.ku
            bandArrowData.xBand -> band.x
            bandArrowData.laser -> band.laser
            else ->  band.badBand
        }
    }

    val disconnectedUUID = "0000"
    /**
     * Used as the fallback for serial when no serial has been stored yet.
     */
    val factoryResetSerial = "000000"

    /**
     * MODE_PRIVATE keeps the file readable only by this app. Calling this again with another name
     * points every later get and set at that other file.
     */
    fun initContext(context: Context, preferenceFileName: String) {
        defaults = context.getSharedPreferences(
            preferenceFileName,
            Context.MODE_PRIVATE
        )
    }

    private fun init() {
    }
    init {
        init()
    }

    //Convert distances to proper units
    val minMetersHitStr: String get() {
        // The stored value is multiplied by the unit factor and printed with no decimals. For
        // example, 100.0 with metric off gives 100 × 3.28084 = 328.084, shown as "328"; with
        // metric on it shows "100".
        return String.format("%.0f", minMetersHit * distanceConversionToMetric)
    }

    //Convert distances to proper units
    val minMetersGPSStr: String get() {
        return String.format("%.0f", minMetersGPS * distanceConversionToMetric)
    }

    //Convert speeds to proper units
    val minSpeedAlertStr: String get() {
        // Same scheme for speed. For example, 100.0 with metric off gives 62.1371, shown as "62",
        // which matches the "mph" label from speedConversionToMetricUnit.
        return String.format("%.0f", minSpeedAlert * speedConversionToMetric)
    }

    /**
     * These formatters are created on first use by the matching getters below and then reused by
     * this instance. After resetSettings, the new instance builds its own.
     */
    private var _dateFormatLocal: SimpleDateFormat? = null
    private var _timeFormatLocal: SimpleDateFormat? = null
    private var _dateFormatLocalMilliseconds: SimpleDateFormat? = null

    //Common Definitions
    companion object {
        const val BLUETOOTH_TRIGGER_PREFIX = "Bluetooth_Trigger_"
        var errStream = 1
        /**
         * A var, not a val, so resetSettings can swap it. Code that stored a reference to the old
         * instance keeps reading through that instance's own defaults handle.
         */
        var sharedInstance = Settings()
        const val logFileName = "V1Driver.Log"
        const val logBackupFileName = "V1DriverBackup.Log"
        const val defaulPOIMessage = "Warning Ahead"
        const val nullString = "null"
        const val dvrWindowMaxMinutes = 60.0 //keep for a full hour
        var dfWithMilliSeconds: SimpleDateFormat? = null
        var currentUUID = ""

        //Single V1Driver print function to both the screen and logging.
        fun vprint(vararg items: String) {
            // Builds one line of the form "timestamp caller [thread] items…" and sends it to
            // logcat. The thread name is used as the queue label, and a frame from the current
            // stack trace is used as the caller.
            val currentThread = Thread.currentThread()
            val queueName = currentThread.name
            var functionName = "unknown"
            // The caller is taken as element 3 of the stack trace; when the stack is shorter,
            // "unknown" is kept. Removing the package prefix turns
            // "com.brarolia.V1Driver.MapsFragment.onResume(MapsFragment.kt:40)" into
            // "MapsFragment.onResume(MapsFragment.kt:40)".
            if (currentThread.stackTrace.size > 3) {
                functionName = currentThread.stackTrace[3].toString()
                val removePrefix = "com.brarolia.V1Driver."
                if (functionName.startsWith(removePrefix))
                    functionName =  functionName.removePrefix(removePrefix)
            }

            // The formatter is created on the first call and reused by every call after that.
            if (dfWithMilliSeconds == null) {

                // Unlike the per-instance formats, which use UTC, this one uses the device time
                // zone. It is created once and shared by every vprint call, which format under a
                // lock because SimpleDateFormat is not thread-safe.
                dfWithMilliSeconds = SimpleDateFormat("yyyy-dd-MM HH:mm:ss:SSS", Locale.US)
                dfWithMilliSeconds!!.timeZone = TimeZone.getDefault()
            }

            // The items are joined by single spaces after the caller and the bracketed thread
            // name, and the line ends with CRLF. For example, vprint("a", "b") on the main thread
            // gives "<time> Foo.bar(Foo.kt:9) [main] a b\r\n". With seven or more items, only the
            // fixed error text is produced, with no timestamp or line ending.
            val message : String = synchronized(this) { when (items.size ) {
                0 ->  "${dfWithMilliSeconds!!.format(Date())} $functionName [$queueName]\r\n"
                1 ->  "${dfWithMilliSeconds!!.format(Date())} $functionName [$queueName] ${items[0]}\r\n"
                2 ->  "${dfWithMilliSeconds!!.format(Date())} $functionName [$queueName] ${items[0]} ${items[1]}\r\n"
                3 ->  "${dfWithMilliSeconds!!.format(Date())} $functionName [$queueName] ${items[0]} ${items[1]} ${items[2]}\r\n"
                4 ->  "${dfWithMilliSeconds!!.format(Date())} $functionName [$queueName] ${items[0]} ${items[1]} ${items[2]} ${items[3]}\r\n"
                5 ->  "${dfWithMilliSeconds!!.format(Date())} $functionName [$queueName] ${items[0]} ${items[1]} ${items[2]} ${items[3]} ${items[4]}\r\n"
                6 ->  "${dfWithMilliSeconds!!.format(Date())} $functionName [$queueName] ${items[0]} ${items[1]} ${items[2]} ${items[3]} ${items[4]} ${items[5]}\r\n"
                else ->  "Error too many args to vprint"
            } }
            // Logcat gets every message, whatever debugLogOn is set to.
            Log.d(V1DriverApp.TAG, message)

            // Writing to the file happens only when debug logging is on. Even then, nothing is
            // written unless refreshLog has opened a handle, and any IOException from the write is
            // dropped.
            if (sharedInstance.debugLogOn) {
                //write it out to the file
                try {
                    StderrOutputStream.write(message)
                }
                catch (e: IOException) {
                }
            }

        }

        /**
         * The new instance starts with a null defaults handle, so initContext must be called on it
         * before any option is read or written.
         */
        fun resetSettings() {
            sharedInstance = Settings()
        }
    }

    //Returns a the conversion from metric units to the user units.
    val distanceConversionToMetric: Double get() {
        //users wants metric
        return if (metric) 1.0
        //users wants US units
        else 3.28084
    }

    //Returns a the conversion to metric from the users units.
    val speedConversionToMetric: Double get() {
        //user wants metric
        return if (metric) 1.0
        //user wants US units
        else 0.621371
    }


    //Returns a description of the conversion to metric units from the user units.
    val distanceConversionToMetricUnit: String get() {
        // Paired with distanceConversionToMetric: whatever that factor converts to, this is the
        // unit label shown next to the result.
        return if (metric) "m"
        else "ft"
    }

    //Returns a description of the conversion to metric units from the user units.
    val speedConversionToMetricUnit: String get() {
        // Paired with speedConversionToMetric in the same way, giving the label for converted
        // speeds.
        return if (metric) "km/h"
        else "mph"
    }

    /**
     * The pattern is built once and set to UTC, so its output does not follow the device time
     * zone.
     */
    val dateFormatLocal: SimpleDateFormat get() {
        if (_dateFormatLocal == null) {
            _dateFormatLocal = SimpleDateFormat("yyyy-dd-MM HH:mm:ss", Locale.US)
            _dateFormatLocal!!.timeZone = TimeZone.getTimeZone("UTC")
        }
        return _dateFormatLocal!!
    }

    /**
     * A 12-hour clock with an AM/PM marker, also fixed to UTC. For example, 13:05:09 UTC prints as
     * "01:05:09 PM".
     */
    val timeFormatLocal: SimpleDateFormat get() {
        if (_timeFormatLocal == null) {
            _timeFormatLocal = SimpleDateFormat("hh:mm:ss a", Locale.US)
            _timeFormatLocal!!.timeZone = TimeZone.getTimeZone("UTC")
        }
        return _timeFormatLocal!!
    }

    /**
     * The same layout as the vprint timestamp, but in UTC rather than the device time zone.
     */
    val dateFormatLocalMilliseconds: SimpleDateFormat get() {
        if (_dateFormatLocalMilliseconds == null) {
            _dateFormatLocalMilliseconds = SimpleDateFormat("yyyy-dd-MM HH:mm:ss:SSS", Locale.US)
            _dateFormatLocalMilliseconds!!.timeZone = TimeZone.getTimeZone("UTC")
        }
        return _dateFormatLocalMilliseconds!!
    }

    //return the minimum meters between hits
    val minMetersHit: Double get() {
        return getDouble("minMetersHit", 0.0)
    }

    val minMetersGPS: Double get() {
        return getDouble("minMetersGPS", 0.0)
    }

    //return the maximum time between a memory channel and GPS
    val maxTimeGPS: Int get() {
        return getInt("maxTimeGPS", 0)
    }

    val visitPollingResolution: Double get() {
        return getDouble("visitPollingResolution", 0.0)
    }

    /**
     * Returns true only when the value lies strictly within half a unit of the stored
     * minSpeedAlert. With minSpeedAlert 30, the value 29.6 gives true, while 30.5 and 29.5 give
     * false. The comparison reads sharedInstance, not this instance.
     */
    fun isSavvyDefaultSpeed(value: Float) : Boolean {
        return value > Settings.sharedInstance.minSpeedAlert.toFloat() - 0.5 && value < Settings.sharedInstance.minSpeedAlert.toFloat() + 0.5
    }

    //Convenience functions to add new application data types into the the user defaults.
     fun getString(key:String, defaultValue:String) : String {
        // If the read fails, the failure is logged and the literal "BAD" is returned instead of
        // the default. This happens, for example, when the key holds a non-string type. Callers
        // that pass the result to toInt then throw NumberFormatException.
        try {
            return defaults!!.getString(key, defaultValue)!!
        }
        catch (e: Exception) {
            vprint("getString Failed ${e.toString()}")
            return "BAD"
        }
    }
    /**
     * apply updates the in-memory map at once and writes to disk in the background, so the next
     * get already sees the new value.
     */
    fun setString(key:String,  newValue: String) {
        val editor: SharedPreferences.Editor = defaults!!.edit()
        editor.putString(key, newValue)
        editor.apply()
    }

    //Convenience functions to add new application data types into the the user defaults.
    fun getObject(key:String, defaultValue: List<String>) : List<String> {
        // The values are stored as a string set. Order is therefore not kept and duplicates
        // collapse; for example, ["a", "b", "a"] reads back as two elements in unspecified order.
        // toList gives the caller a new list, not the set held by the preferences.
        val set = defaults!!.getStringSet(key, defaultValue.toMutableSet())
        return set!!.toList()
    }
    fun setObject(key:String,  newValue: List<String>) {
        val editor: SharedPreferences.Editor = defaults!!.edit()
        // Converting to a set before storing is where duplicates are dropped.
        editor.putStringSet(key, newValue.toMutableSet())
        editor.apply()
    }

    //Convenience functions to add new application data types into the the user defaults.
    fun getBool(key:String, defaultValue:Boolean) : Boolean {
        // On failure, such as a key holding a non-boolean, the result is false regardless of
        // defaultValue.
        try {
            return defaults!!.getBoolean(key, defaultValue)
        }
        catch (e: Exception) {
            vprint("getBool Failed $key ${e.toString()}")
            return false
        }
    }
    fun setBool(key:String,  newValue: Boolean) {
        val editor: SharedPreferences.Editor = defaults!!.edit()
        editor.putBoolean(key, newValue)
        editor.apply()
    }

    /**
     * Doubles are kept as 32-bit floats, so only about seven significant digits survive. For
     * example, 1234567.89 reads back as 1234567.875. If the read fails, the result is 0.0 rather
     * than the supplied default.
     */
    fun getDouble(key:String, defaultValue:Double) : Double {
        try {
            return defaults!!.getFloat(key, defaultValue.toFloat()).toDouble()
        }
        catch (e: Exception) {
            vprint("getDouble Failed $key ${e.toString()}")
            return 0.0
        }
    }

    //Convenience functions to add new application data types into the the user defaults.
    fun setDouble(key:String,  newValue: Double) {
        val editor: SharedPreferences.Editor = defaults!!.edit()
        editor.putFloat(key, newValue.toFloat())
        editor.apply()
    }

    /**
     * On failure, such as a key stored as a string, the result is 0 regardless of defaultValue.
     */
    fun getInt(key:String, defaultValue:Int) : Int {
        try {
            return defaults!!.getInt(key, defaultValue)
        }
        catch (e: Exception) {
            vprint("getInt Failed on $key ${e.toString()}")
            return 0
        }
    }
    fun setInt(key: String,  newValue: Int) {
        val editor: SharedPreferences.Editor = defaults!!.edit()
        editor.putInt(key, newValue)
        editor.apply()
    }

    //user speed values for the UI display
    val minSpeedAlert: Double get() {
        // The stored value is in the same units that minSpeedAlertStr converts for display and
        // that isSavvyDefaultSpeed compares against.
        return getDouble("minSpeedAlert", 0.0)
    }

    val maxSpeedAlert: Double get() {
        return getDouble("maxSpeedAlert", 0.0)
    }

    val roundSpeedAlert: Double get() {
        return getDouble("roundSpeedAlert", 0.0)
    }

    //Time to keep GPS
    val dvrWindow: Double get() {
        return getDouble("dvrWindow", 0.0)
    }

    //font scale
    val fontScale: Double get() {
        // A missing key falls back to 1.0, so an unset scale leaves sizes unchanged when used as a
        // multiplier.
        return getDouble("fontScale", 1.0)
    }

    /**
     * One of the few options here with a setter, so code can change it as well as the preferences
     * screen.
     */
    var sunsetDelay : Int
        get() {
            return getInt("sunsetDelay", 0)
        }
        set(newValue) {
            setInt("sunsetDelay",  newValue)
        }

    val chartResolution: Int get() {
        return getInt("chartResolution", 0)
    }

    /**
     * Every band value has a case. badBand counts as active, so a reading with no recognised band
     * is never filtered out by this check.
     */
    fun activeSavvyBand(testBand:band ) : Boolean {
        return when (testBand) {
             band.k -> kBandSavvyOn
             band.ka -> kaBandSavvyOn
             band.x -> xBandSavvyOn
             band.laser -> laserBandSavvyOn
             band.ku -> kuBandSavvyOn
             band.badBand -> true
        }
      }
    /**
     * Same mapping as activeSavvyBand, using the per-band notification flags; badBand again
     * returns true.
     */
    fun activeNotifyBand(testBand:band ) : Boolean {
        return when (testBand) {
            band.k -> notifyOnAlertKOn
            band.ka -> notifyOnAlertKaOn
            band.x -> notifyOnAlertXOn
            band.laser -> notifyOnAlertLaserOn
            band.ku -> notifyOnAlertKuOn
            band.badBand -> true
        }
    }
    /**
     * GPS-feature version of the per-band lookup; badBand returns true.
     */
    fun activeGPSBand(testBand:band ) : Boolean {
        return when (testBand) {
            band.k -> kBandGPSOn
            band.ka -> kaBandGPSOn
            band.x -> xBandGPSOn
            band.laser -> laserBandGPSOn
            band.ku -> kuBandGPSOn
            band.badBand -> true
        }
    }
    /**
     * Voice-announcement version of the per-band lookup; badBand returns true.
     */
    fun activeVoiceBand(testBand:band ) : Boolean {
        return when (testBand) {
            band.k -> voiceSpeakKBand
            band.ka -> voiceSpeakKaBand
            band.x -> voiceSpeakXBand
            band.laser -> voiceSpeakLaserBand
            band.ku -> voiceSpeakKuBand
            band.badBand -> true
        }
    }
    /**
     * Timed auto-mute version of the per-band lookup; badBand returns true.
     */
    fun activeAutoMuteBand(testBand:band ) : Boolean {
        return when (testBand) {
            band.k -> kBandTimeMuteOn
            band.ka -> kaBandTimeMuteOn
            band.x -> xBandTimeMuteOn
            band.laser -> laserBandTimeMuteOn
            band.ku -> kuBandTimeMuteOn
            band.badBand -> true
        }
    }

    /**
     * Returns true only when background retry is enabled and at least one of the five trigger
     * sources is also enabled. If retry is off, every trigger flag is ignored.
     */
    fun activeTrigger() : Boolean {
        return backgroundBluetoothRetryEnable && ((backgroundBluetoothA2DPEnable || backgroundBluetoothPowerEnable || backgroundBluetoothForegroundEnable || backgroundBluetoothLEScanEnable || backgroundBluetoothShutdownTriggerEnable))
    }

    /**
     * Returns true as soon as any one band has its savvy flag set.
     */
    fun activeSavvy() : Boolean {
        return kBandSavvyOn || kaBandSavvyOn || xBandSavvyOn || laserBandSavvyOn || kuBandSavvyOn
    }

    /**
     * A band counts as on if either its savvy feature or its GPS feature is enabled. The other
     * four bands below follow the same rule.
     */
    val kBandOn : Boolean  get()  {
        return kBandSavvyOn || kBandGPSOn
    }

    val kuBandOn : Boolean  get()  {
        return kuBandSavvyOn || kuBandGPSOn
    }
    val kaBandOn : Boolean  get()  {
        return kaBandSavvyOn || kaBandGPSOn
    }
    val xBandOn : Boolean  get()  {
        return xBandSavvyOn || xBandGPSOn
    }
    val laserBandOn : Boolean  get()  {
        return laserBandSavvyOn || laserBandGPSOn
    }
    val unlearnGPSOn : Boolean  get()  {
        return getBool("unlearnGPSOn", false)
    }
    val kBandGPSOn : Boolean  get()  {
        return getBool("kBandGPSOn", false)
    }
    val kuBandGPSOn : Boolean  get()  {
        return getBool("kuBandGPSOn", false)
    }
    val kaBandGPSOn : Boolean  get()  {
        return getBool("kaBandGPSOn", false)
    }
    val xBandGPSOn : Boolean  get()  {
        return getBool("xBandGPSOn", false)
    }
    val laserBandGPSOn : Boolean  get()  {
        return getBool("laserBandGPSOn", false)
    }
    val automuteSnoozeOn : Boolean  get()  {
        return getBool("automuteSnoozeOn", false)
    }
    val autounmuteOn : Boolean  get()  {
        return getBool("autounmuteOn", false)
    }
    val kBandTimeMuteOn : Boolean  get()  {
        return getBool("kBandTimeMuteOn", false)
    }
    val kaBandTimeMuteOn : Boolean  get()  {
        return getBool("kaBandTimeMuteOn", false)
    }
    val kuBandTimeMuteOn : Boolean  get()  {
        return getBool("kuBandTimeMuteOn", false)
    }
    val xBandTimeMuteOn : Boolean  get()  {
        return getBool("xBandTimeMuteOn", false)
    }
    val laserBandTimeMuteOn : Boolean  get()  {
        return getBool("laserBandTimeMuteOn", false)
    }
    val kBandSavvyOn : Boolean  get()  {
        return getBool("kBandSavvyOn", false)
    }
    val kBandSazzyOn : Boolean  get()  {
        return getBool("kBandSazzyOn", false)
    }
    val kuBandSavvyOn : Boolean  get()  {
        return getBool("kuBandSavvyOn", false)
    }
    val kaBandSavvyOn : Boolean  get()  {
        return getBool("kaBandSavvyOn", false)
    }
    val xBandSavvyOn : Boolean  get()  {
        return getBool("xBandSavvyOn", false)
    }
    val laserBandSavvyOn : Boolean  get()  {
        return getBool("laserBandSavvyOn", false)
    }

    /**
     * Builds the path inside the app's private files directory. V1DriverApp.instance must already
     * be set, or the !! throws.
     */
    fun logPath(logName: String) : String {
        return V1DriverApp.instance!!.applicationContext.filesDir.toString() + "/" + logName
    }

    /**
     * Points at the shared_prefs folder next to the files directory, which is where Android keeps
     * the XML files behind getSharedPreferences.
     */
    fun prefPath (prefName: String) : String {
        return "${V1DriverApp.instance!!.applicationContext.filesDir.parentFile}/shared_prefs/$prefName"
    }

    /**
     * Closes the shared log handle before deleting, even when the target is the backup file and
     * not the open one. The delete result is then logged with vprint, which at that point reaches
     * logcat only.
     */
    fun deleteLog(attachment: String ) : Boolean {
        return if (File(logPath(attachment)).exists()) {
            StderrOutputStream.redirectOutputToPath(null)
            val rc = File(logPath(attachment)).delete()
            vprint(rc.toString())
            rc
        } else {
            false
        }
    }

    /**
     * When the path exists, all stored preferences are cleared with a synchronous commit, and then
     * the app's applyPreferenceDefaults repopulates them. The result is true only in that branch.
     */
    fun deleteFile(attachment: String) : Boolean {
        return if (File(attachment).exists()) {
            val editor: SharedPreferences.Editor = defaults!!.edit()
            editor.clear().commit()
            V1DriverApp.instance!!.applyPreferenceDefaults()
            true
        } else {
            false
        }
    }

    /**
     * After this call, vprint messages go only to logcat until refreshLog opens the file again.
     */
    fun closeLog() {
        StderrOutputStream.redirectOutputToPath(null)
    }

    //makes an aged archive of the old log
    fun renameLog() {
        // Rotation is considered only while debug logging is on. When debug logging is off, only
        // refreshLog runs, and it removes both log files.
        if (Settings.sharedInstance.debugLogOn) {
            //check the last time log was open
            val last = Settings.sharedInstance.lastLogCreate + Settings.sharedInstance.minHoursHit * 3600.0
            val timeNow = V1DriverApp.timeNow()
            if (timeNow >= last ) {
                // The handle is closed and the old backup removed before the rename, so the
                // current log is not open and can take the backup's name.
                StderrOutputStream.redirectOutputToPath(null)
                deleteLog(Settings.logBackupFileName)
                File(logPath(Settings.logFileName)).renameTo(File(logPath(Settings.logBackupFileName)))
                //save the create date
                Settings.sharedInstance.lastLogCreate = timeNow
            }
        }
        // Always reopens or clears the log afterwards. After a rotation, the append-mode open
        // creates a new, empty main log.
        refreshLog()
    }


    /**
     * With debug logging on, the main log is opened for appending. With it off, both logs are
     * deleted, each through deleteLog, which also closes any open handle.
     */
    fun refreshLog() {
        if (Settings.sharedInstance.debugLogOn) {
            StderrOutputStream.appendToFile = true   // Open for append
            StderrOutputStream.redirectOutputToPath(logPath(Settings.logFileName))
        }
        else {
            deleteLog(Settings.logFileName)
            deleteLog(Settings.logBackupFileName)
        }
    }

    //user last location
    private var _lastLocation: LatLng = LatLng(
        37.4219999,
        -122.0840575
    )
    /**
     * The persisted coordinates win. The in-memory field only supplies the fallback when nothing
     * has been stored yet.
     */
    var lastLocation: LatLng
        get() {
            // Each coordinate goes through getDouble, so it comes back with float precision:
            // roughly six significant digits, not the full double.
            val lon = getDouble("lastLocationLon", _lastLocation.longitude)
            val lat = getDouble("lastLocationLat", _lastLocation.latitude)
            return LatLng(lat, lon)
        }
        set(newValue) {
            // The field and both stored keys are updated together, so the getter and the fallback
            // agree afterwards.
            _lastLocation = newValue
            setDouble("lastLocationLon", newValue.longitude)
            setDouble("lastLocationLat", newValue.latitude)
        }

    val debugMask : Int
        get() {
            return getInt("debugMask", 0)
        }

    val savvyWarmup: Int get() {
        return getInt("savvyWarmup", 0)

    }

    //time in seconds to automute form a new hit.
    val automuteTime: Double get() {
        return getDouble("automuteTime", 0.0)
    }

    val snoozemuteTime: Double get() {
        return getDouble(
            "snoozemuteTime",
            0.0
        )
    }

    //Out of Band Alert
    val kOutOfBandOn: Boolean get() {
        return getBool("kOutOfBandOn", false)
    }
    val kOutOfBoxLow: Double get() {
        return getDouble("kOutOfBoxLow", 0.0)
    }
    val kOutOfBoxHigh: Double get() {
        return getDouble("kOutOfBoxHigh", 0.0)
    }

    //Out of Box Alert
    fun getVoiceBoxOn(index: Int) : Boolean {
        return getBool("voiceBoxOn$index", false)
    }
    fun getVoiceBoxPhrase(index: Int) : String {
        return getString("VoiceBoxPhrase$index", nullString)
    }
    fun getVoiceBoxLow(index: Int) : Double {
        return getDouble("VoiceBoxLow$index", 0.0)
    }
    fun getVoiceBoxHigh(index: Int) : Double {
        return getDouble("VoiceBoxHigh$index", 0.0)
    }

    val smoothSignal: Int get() {
        return getInt("smoothSignal", 0)
    }

    val debugLogOn: Boolean get() {
        return getBool("debugLogOn", false)
    }
    val debugPlaybackOn: Boolean get() {
        return getBool("debugPlaybackOn", false)
    }

    val debugLogIgnoredOn: Boolean get() {
        return getBool("debugLogIgnoredOn", false)
    }

    val tipsOn: Boolean get() {
        return getBool("tipsOn", false)
    }

    val bluetoothRSSIOn: Boolean get() {
        return getBool("bluetoothRSSIOn", false)
    }
    val voltageOn: Boolean get() {
        return getBool("voltageOn", false)
    }
    val debugPOIDistanceOn: Boolean get() {
        return getBool("debugPOIDistanceOn", false)
    }
    val debugGPSAlwaysOn: Boolean get() {
        return getBool("debugGPSAlwaysOn", false)
    }
    val debugGPSOnlyOn: Boolean get() {
        return getBool("debugGPSOnlyOn", false)
    }
    var debugGPSSpeedAAOn: Boolean
        get() {
            return getBool("debugGPSSpeedAAOn", true)
        }
        set(newValue) {
            setBool("debugGPSSpeedAAOn", newValue)
        }


    val debugPOIDistanceDelay: Double get() {
        return getDouble("debugPOIDistanceDelay", 0.0)
    }

    var mapMode : Int
        get() {
            return getInt("mapMode", 1)
        }
        set(newValue) {
            setInt("mapMode",  newValue)
        }

    var mapDataPickerPinPosition : Int
        get() {
            return getInt("mapDataPickerPinPosition", 0)
        }
        set(newValue) {
            setInt("mapDataPickerPinPosition",  newValue)
        }

    var mapDataPickerBandPosition : Int
        get() {
            return getInt("mapDataPickerBandPosition", 0)
        }
        set(newValue) {
            setInt("mapDataPickerBandPosition",  newValue)
        }

    var mapModeStartModePickerPosition : Int
        get() {
            // The default is the ordinal of MapsFragment's start type all. Reordering that enum
            // changes what already-stored numbers mean.
            return getInt("mapModeStartModePickerPosition", MapsFragment.MapModeStartType.all.ordinal)
            }
            set(newValue) {
            setInt("mapModeStartModePickerPosition",  newValue)
            }

    var mapFilterMode : Int
        get() {
            // Stores an ordinal of MapModeFilterType, so inserting or reordering its entries
            // changes what already-stored numbers mean.
            return getInt("mapFilterMode", MapModeFilterType.allShownMap.ordinal)
        }
        set(newValue) {
            setInt("mapFilterMode",  newValue)
        }

    val mapHeadingUp: Boolean get() {
            return getBool("mapHeadingUp", false)
        }

    val coverageStatusOn: Boolean get() {
        return getBool("coverageStatusOn", false)
    }

    val coverageStatusLow: Double get() {
        return getDouble("coverageStatusLow", 0.0)
    }

    val coverageStatusHigh: Double get() {
        return getDouble("coverageStatusHigh", 0.0)
    }

    val notifyOnConnectOn: Boolean get() {
        return getBool("notifyOnConnectOn", false)
    }

    val notifyOnReConnectOn: Boolean get() {
        return getBool("notifyOnReConnectOn", false)
    }

    val soundCheckDelay: Int get() {
        return getInt("soundCheckDelay", 0)
    }

    val soundVolume: Int get() {
        return getInt("soundVolume", 0)
    }

    val voiceSpeakRate: Int get() {
        return getInt("voiceSpeakRate", 0)
    }

    val voiceSpeakDelay: Double get() {
        return getDouble("voiceSpeakDelay", 0.0)
    }

    val voiceSpeakPostDelay: Double get() {
        return getDouble("voiceSpeakPostDelay", 0.0)
    }

    val voiceLanguage: String get() {
        return getString("voiceLanguage", "us-en")
    }

    val soundOn: Boolean get() {
        return getBool("soundOn", false)
    }

    val voiceOn: Boolean get() {
        return getBool("voiceOn", false)
    }

    val voiceSpeakPOI: Boolean get() {
        return getBool("voiceSpeakPOI", false) // default false
    }

    val voiceSpeakDisconnect: Boolean get() {
        return getBool("voiceSpeakDisconnect", false)  // default false
    }

    val voiceSpeakKBand: Boolean get() {
        return getBool("voiceSpeakKBand", false)  // default false
    }

    val voiceSpeakKaBand: Boolean get() {
        return getBool("voiceSpeakKaBand", false)  // default false
    }

    val voiceSpeakKuBand: Boolean get() {
        return getBool("voiceSpeakKuBand", false)  // default false
    }

    val voiceSpeakXBand: Boolean get() {
        return getBool("voiceSpeakXBand", false)  // default false
    }

    val voiceSpeakLaserBand: Boolean get() {
        return getBool("voiceSpeakLaserBand", false)  // default false
    }

    val voiceSpeakDirection: Boolean get() {
        return getBool("voiceSpeakDirection", false)  // default false
    }

    val voiceSpeakFrequency: Boolean get() {
        return getBool("voiceSpeakFrequency", false)  // default false
    }

    val mapShowFrequency: Boolean get() {
        return getBool("mapShowFrequency", false)
    }

    val voiceSpeakBogeyCount: Boolean get() {
        return getBool("voiceSpeakBogeyCount", false) // default false
    }

    val voiceSpeakAutomuted: Boolean get() {
        return getBool("voiceSpeakAutomuted", false)
    }

    val voiceSpeakAllClear: Boolean get() {
        return getBool("voiceSpeakAllClear", false)
    }

    val voiceFrequencyPrecision: Int get() {
        return getInt("voiceFrequencyPrecision", 0) // default 0
    }

    val voiceFrequencyPrecisionFormat: String get() {
        // Builds a format pattern from the stored precision. For example, precision 2 gives
        // "%.2f", which formats 24.1489 as "24.15"; precision 0 gives "%.0f" and prints "24".
        return "%." + voiceFrequencyPrecision + "f"
    }

    val mapFrequencyPrecision: Int get() {
        return getInt("mapFrequencyPrecision", 0) // default 0
    }

    val mapFrequencyPrecisionFormat: String get() {
        return "%." + mapFrequencyPrecision + "f"
    }

    val soundMode: Int get() {
        // Kept as a string and parsed on every read. A stored value that is not a decimal integer
        // makes toInt throw NumberFormatException. rotation, autoDark and the other string-backed
        // integers below behave the same way.
        return getString("soundMode", "0").toInt()
    }

    val speakerOnlyOn: Boolean get() {
        return getBool("speakerOnlyOn", false)
    }

    val speakerAutoOn: Boolean get() {
        return getBool("speakerAutoOn", false)
    }

    val allowVolumeAdjustOn: Boolean get() {
        return getBool("allowVolumeAdjustOn", false)
    }

    //android settings for HFP only
    val hfpOn: Boolean get() {
        return getBool("HFPOn", false)
    }

    val notifyAlertType: Int get() {
        // Unlike most integers here, the fallback is "2", so an unset preference reads as 2, not
        // 0.
        return getString("notifyAlertType", "2").toInt()
    }

    val notifyViaOverlayOn: Boolean get()  {
        return getBool("notifyViaOverlayOn", false)
    }

    val overlayMatchParentOn: Boolean get()  {
        return getBool("overlayMatchParentOn", false)
    }

    val overlayVerticalPositionOn: Int get()  {
        return getInt("overlayVerticalPositionOn", 0)
    }

    val notifyOnAlertKOn: Boolean get() {
        return getBool("notifyOnAlertKOn", false)
    }
    val notifyOnAlertKaOn: Boolean get() {
        return getBool("notifyOnAlertKaOn", false)
    }
    val notifyOnAlertKuOn: Boolean get() {
        return getBool("notifyOnAlertKuOn", false)
    }

    val notifyOnAlertXOn: Boolean get() {
        return getBool("notifyOnAlertXOn", false)
    }

    val notifyOnAlertLaserOn: Boolean get() {
        return getBool("notifyOnAlertLaserOn", false)
    }

    val notifyOnMutedAlertOn: Boolean get() {
        return getBool("notifyOnMutedAlertOn", false)
    }

    val notifyOnGPSStatusOn: Boolean get() {
        return getBool("notifyOnGPSStatusOn", false)
    }
    val notifyOnRSSIStatusOn: Boolean get() {
        return getBool("notifyOnRSSIStatusOn", false)
    }
    val notifyOnVoltageStatusOn: Boolean get() {
        return getBool("notifyOnVoltageStatusOn", false)
    }


    val notifyOnPOIOn: Boolean get() {
        return getBool("notifyOnPOIOn", false)
    }

    //android savvy learn
    var savvyGPSLearnOn: Boolean get() {
        return getBool("savvyGPSLearnOn", false)
    }
    set( newValue:Boolean) {
        setBool("savvyGPSLearnOn", newValue)
    }

    val vibrateConnectedOn: Boolean get() {
        return getBool("vibrateConnectedOn", false)
    }

    //android start up sound
    val startUpSoundConnectedOn: Boolean get() {
        return getBool("startUpSoundConnectedOn", false)
    }

    val keepScreenOn: Boolean get() {
        return getBool("keepScreenOn", false)
    }

    //use Bluetooth LE to connect
    var useBluetoothLEEnable : Boolean
        get() {
            return getBool("useBluetoothLEEnable", true)
        }
        set(newValue) {
            setBool("useBluetoothLEEnable", newValue)
        }



    //use Bluetooth Tries to connect in the background
    val backgroundBluetoothRetryEnable: Boolean get() {  // default false
        return getBool("backgroundBluetoothRetryEnable", false)
    }

    val quickConnectBluetoothEnable: Boolean get() {  // default false
        return getBool("quickConnectBluetoothEnable", false)
    }



    //give me the address
    fun getBluetoothTriggerByAddress(address: String): Boolean {
        // Returns false for an address with no stored entry, as well as for one explicitly stored
        // as false.
        if (defaults!!.contains( BLUETOOTH_TRIGGER_PREFIX + address)) {
            return getBool(BLUETOOTH_TRIGGER_PREFIX + address, false)
        }
        return false
    }

    /**
     * Writes only when the key is absent, so the first value stored for a key stays in place. The
     * key is used exactly as given, while the getter above prepends BLUETOOTH_TRIGGER_PREFIX to an
     * address; a caller pairing the two passes the already prefixed key.
     */
    fun setBluetoothTriggerByAddress( key:String, newValue:Boolean) {
        if (!defaults!!.contains(key)) {
            //already enabled, then do nothing.
            setBool(key, newValue)
        }
    }

    //use Bluetooth Tries to connect in the background
    val backgroundBluetoothA2DPEnable: Boolean get() {  // default false
        return getBool("backgroundBluetoothA2DPEnable", false)
    }

    //use Bluetooth Tries to connect in the background
    val backgroundBluetoothA2DPServiceEnable: Boolean get() {  // default false
        return getBool("backgroundBluetoothA2DPServiceEnable", false)
    }

    //use Bluetooth Tries to connect in the background
    val backgroundBluetoothPowerEnable: Boolean get() {  // default false
        return getBool("backgroundBluetoothPowerEnable", false)
    }

    //use Bluetooth Tries to scan in the background
    val backgroundBluetoothLEScanEnable: Boolean get() {  // default false
        return getBool("backgroundBluetoothLEScanEnable", false)
    }

    var backgroundBluetoothLELegacyScanEnable: Boolean
        get() {
            return getBool("backgroundBluetoothLELegacyScanEnable", true) // default to true.
        }
        set(newValue) {
            setBool("backgroundBluetoothLELegacyScanEnable", newValue)
        }

    val backgroundBluetoothForegroundEnable: Boolean get() {  // default false
        return getBool("backgroundBluetoothForegroundEnable", false)
    }

    val backgroundBluetoothLowBatteryEnable: Boolean get() {  // default false
        return getBool("backgroundBluetoothLowBatteryEnable", false)
    }

    val backgroundBluetoothShutdownTriggerEnable: Boolean get() {  // default false
        return getBool("backgroundBluetoothShutdownTriggerEnable", false)
    }

    val bluetoothScanRetryMax: Int get() {
        return getInt("bluetoothScanRetryMax", 0)
    }

    var bluetoothMACAddress: String get() {
        return getString("bluetoothMACAddress", "")
    }
    set(newValue: String) {
        setString("bluetoothMACAddress", newValue)
    }


    //timer for bluetooth auto shutdown
    val timeoutShortBluetoothShutdownSecs: Int get() {
        return getInt("timeoutShortBluetoothShutdownSecs", 2)
    }


    //timer for bluetooth auto shutdown
    val timeoutBluetoothShutdownSecs: Int get() {
        // The stored key carries a "1" suffix that the property name lacks. The two timeouts
        // below, minHertzHit and noticeDate likewise read keys that differ from their names.
        return getInt("timeoutBluetoothShutdownSecs1", 0)
    }

    val timeoutAlertDataSecs: Int get() {
        return getInt("timeoutAlertDataSecs1", 0)
    }

    val timeoutDisplayDataSecs: Int get() {
        return getInt("timeoutDisplayDataSecs1", 0)
    }

    /**
     * Held only in memory on this instance. It is not written to preferences and starts empty
     * again after resetSettings.
     */
    private var _includeUUIDs: List<Int> = ArrayList<Int>()
    var includeUUIDs : List<Int>
        get() {
            return _includeUUIDs
        }
        set(newValue) {
            _includeUUIDs = newValue
        }

    fun containsIncludedUUID(uuid: String) : Boolean {
        return false
    }

    fun containsUUID(uuid: String) : Boolean {
        return false
    }

    fun setUUIDIncludeState(uuid: String, include: Boolean) {
        includeUUIDs = includeUUIDs
    }

    var exclusiveDongleEnable: Boolean get() {
        return getBool("exclusiveDongleEnable", false)
    }
    set( newValue:Boolean) {
        setBool("exclusiveDongleEnable", newValue)
    }

    //seconds of window for bluetooth to look
    val bluetoothScanTimeOutSeconds: Int get() {
        return getInt("bluetoothScanTimeOutSeconds", 0)
    }

    //Metric displays on or off
    var metric: Boolean get() {
        // Stored as the string "1" or "0", not as a boolean. Any other stored text reads as false.
        return getString("metric", "0") == "1"
    }

    set(newValue: Boolean ) {
        setString("metric", if (newValue) "1" else "0")
    }

    var running : Boolean
        get() {
            return getBool("running",false)
        }
        set(newValue) {
            setBool("running",  newValue)
        }

    //Night mode off or on
    var themeSetting : Int
        get() {
            // The setter stores the number and keeps themeName in step: 0 sets "night" and 1 sets
            // "day". Other values leave themeName unchanged.
            return getString("themeSetting", "0").toInt()
        }
        set(newValue) {
            setString("themeSetting",  newValue.toString())
            when(newValue) {
                0 -> {
                    themeName = "night"
                }
                1 -> {
                    themeName = "day"
                }
            }
        }

    //Night mode off or on
    var themeName : String
        get() {
            return getString("themeName", "night")
        }
        set(newValue) {
            setString("themeName",  newValue)
       }

    //the minimum hours between hits to be considered new
    val minHoursHit: Double get() {
        // Besides hit timing, renameLog uses this value as the number of hours between log
        // rotations.
        return getDouble("minHoursHit", 0.0) /* Hours*/
    }

    val minNumberHit: Int get() {
        return getInt("minNumberHit", 0)
    }

    //rotation angle used to add to the detected lat lon of alerted direction
    val rotation: Int get() {
        return getString("rotation", "0").toInt()
    }

    var bogey : Int
        get() {
            return getString("bogey", "0").toInt()
        }
        set(newValue) {
            // Only 0 and 1 are accepted. Anything outside that range is dropped silently, and the
            // stored value stays as it was.
            if (newValue < 0 ) return
            if (newValue > 1) return
            setString("bogey", newValue.toString())
        }

    //Check Dongle on start
    val checkV1SettingsOn: Boolean get() {
        return getBool("checkV1SettingsOn", true)
    }

    //Check Dongle on start
    val checkKBandEnabledOn: Boolean get() {
        return getBool("checkKBandEnabledOn", true)
    }

    val checkComaptibleApps: Boolean get() {
        return getBool("checkComaptibleApps", true)
    }

    //this is the ones the user says are incompatile
    var incomaptibleApps : String
            get() {
                return getString("incomaptibleApps", "")
            }
            set(newValue) {
                setString( "incomaptibleApps",newValue)
            }

    var checkV1SettingsBogeyOn : Boolean
        get() {
            return getBool("checkV1SettingsBogeyOn", true)
        }
        set(newValue) {
            setBool("checkV1SettingsBogeyOn", newValue)
        }

    var checkV1SettingsLegacyOn : Boolean
        get() {
            return getBool("checkV1SettingsLegacyOn", true)
        }
        set(newValue) {
            setBool("checkV1SettingsLegacyOn", newValue)
        }
    var checkV1SettingsKMuteTimerLow : Boolean
        get() {
            return getBool("checkV1SettingsKMuteTimerLow", true)
        }
        set(newValue) {
            setBool("checkV1SettingsKMuteTimerLow", newValue)
        }

    var userV1SettingsKMuteTimer : Int
        get() {
            return getString("userV1SettingsKMuteTimer", "0").toInt()
        }
        set(newValue) {
            setString("userV1SettingsKMuteTimer", newValue.toString())
        }


    var userV1SettingsKMuteOn : Boolean
        get() {
            return getBool("userV1SettingsKMuteOn", true)
        }
        set(newValue) {
            setBool("userV1SettingsKMuteOn", newValue)
        }

    var checkV1SettingsKMuteOn : Boolean
        get() {
            return getBool("checkV1SettingsKMuteOn", true)
        }
        set(newValue) {
            setBool("checkV1SettingsKMuteOn", newValue)
        }

    var checkV1SettingsSweepsOn : Boolean
        get() {
            return getBool("checkV1SettingsSweepsOn", true)
        }
        set(newValue) {
            setBool("checkV1SettingsSweepsOn", newValue)
        }

    var checkV1SettingsKBandOn : Boolean
        get() {
            return getBool("checkV1SettingsKBandOn", true)
        }
        set(newValue) {
            setBool("checkV1SettingsKBandOn", newValue)
        }

    var checkV1SettingsKBandRearOn : Boolean
        get() {
            return getBool("checkV1SettingsKBandRearOn", true)
        }
        set(newValue) {
            setBool("checkV1SettingsKBandRearOn", newValue)
        }

    var checkV1SettingsFilterOn : Boolean
        get() {
            return getBool("checkV1SettingsFilterOn", true)
        }
        set(newValue) {
            setBool("checkV1SettingsFilterOn", newValue)
        }


    var checkV1VersionLE : Boolean
        get() {
            return getBool("checkV1VersionLE", true)
        }
        set(newValue) {
            setBool("checkV1VersionLE", newValue)
        }

    var checkV1Version : Boolean
        get() {
            return getBool("checkV1Version", true)
        }
        set(newValue) {
            setBool("checkV1Version", newValue)
        }



   //Auto Dark mode off or on or GPS
    val autoDark : Int
        get() {
            return getString("autoDark", "0").toInt()
        }


    //Statistics Gathering Enabled
    val errorStatistics : Int
        get() {
            return getInt("errorStatistics", 0)
        }

    val errorStdDev: Double get() {
        return getDouble("errorStdDev", 0.0)
    }
    //minimum hertz before hit
    val minHertzHit: Double get() {
        return getDouble("minHertzHit1", 0.0)
    }

    //minimum hertz before auto mute
    val minHertzAutoMute: Double get() {
        return getDouble("minHertzAutoMute", 0.0)
    }


    //minimum RSSI value to warn on.
    val warnThresholdRSSI: Int get() {
        return getInt("warnThresholdRSSI", 0)
    }

    //minimum Voltage value to warn on.
    val warnThresholdVoltage: Double get() {
        return getDouble("warnThresholdVoltage", 0.0)
    }


    //minimum Voltage value to warn on.
    val warnThresholdVoltageHigh: Double get() {
        return getDouble("warnThresholdVoltageHigh", 16.0)
    }


    //minimum (roughly) direction before procutuion hit
    val minDirectionHit: Double get() {
        return getDouble("minDirectionHit", 0.0)
    }

    ///Last Valid serial number store
    var serial : String
        get() {
            // Falls back to factoryResetSerial when no serial has been stored yet.
            return getString("serial", factoryResetSerial)
        }
        set(newValue) {
            setString( "serial", newValue)
        }

    var lastPromote : Double
        get() {
            return getDouble("lastPromote", 0.0)
        }
        set(newValue) {
            setDouble("lastPromote", newValue)
        }

    /**
     * renameLog writes this value and compares against it, in the same units that
     * V1DriverApp.timeNow returns. Being float-backed, large values are rounded when stored.
     */
    var lastLogCreate : Double
        get() {
            return getDouble("lastLogCreate", 0.0)
        }
        set(newValue) {
            setDouble("lastLogCreate", newValue)
        }

    var acceptanceDate : String
        get() {
            return getString("acceptanceDate", "")
        }
        set(newValue) {
            setString("acceptanceDate" , newValue)
        }

    //Last Notice shown.
    var noticeDate : String
        get() {
            return getString("noticeDate2", "")
        }
        set(newValue) {
            setString("noticeDate2" , newValue)
        }

    var donglePrompt : Boolean
        get() {
            return getBool("donglePrompt", false)
        }
        set(newValue) {
            setBool("donglePrompt" , newValue)
        }

    var firmware : String
        get() {
            return getString("firmware", "000000")
        }
        set(newValue) {
            setString("firmware" , newValue)
        }

    private var _version: String = "0.0.0.0"
    var version : String
        get() {
            val versionMajor = defaults!!.getInt("versionMajor",0)
            val versionMinor1 = defaults!!.getInt("versionMinor1",0)
            val versionMinor2 = defaults!!.getInt("versionMinor2",0)
            val versionBuild = defaults!!.getInt("versionBuild",0)
            _version = "$versionMajor.$versionMinor1.$versionMinor2.$versionBuild"
            return _version
         }
        set(newValue) {
            // The value is split on dots and stored only when there are exactly four parts. "2.1"
            // is ignored, and "2.x.0.1" throws NumberFormatException before anything is written.
            val components = newValue.splitToSequence('.')
            if (components.count() == 4) {
                val major = components.elementAt(0).toInt()
                val minor1 = components.elementAt(1).toInt()
                val minor2 = components.elementAt(2).toInt()
                val build = components.elementAt(3).toInt()
                // One editor carries all four parts, so they are applied together.
                val editor: SharedPreferences.Editor = defaults!!.edit()
                editor.putInt("versionMajor" , major)
                editor.putInt("versionMinor1" , minor1)
                editor.putInt("versionMinor2" , minor2)
                editor.putInt("versionBuild" , build)
                editor.apply()
                _version = "$major.$minor1.$minor2.$build"
            }
        }

    /**
     * A single static log handle shared by every Settings instance. vprint writes through it, and
     * the log methods above open, replace or close it.
     */
    private class StderrOutputStream {
        companion object {
            /**
             * Null whenever no log file is open. write then does nothing.
             */
            var logHandle: FileOutputStream? = null
            var appendToFile = true

            fun redirectOutputToPath(path: String?) {
                if (path != null) {
                    // With appendToFile false the file is truncated on open; true keeps earlier
                    // contents. A handle still open is closed before it is replaced.
                    logHandle?.close()
                    logHandle = if (appendToFile) {
                        FileOutputStream(path, true)
                    } else {
                        FileOutputStream(path, false)
                    }
                } else {
                    // Passing null closes any open handle and clears it; calling this with nothing
                    // open is harmless.
                    if (logHandle != null) {
                        logHandle!!.close()
                    }
                    logHandle = null
                }
            }

            /**
             * Converts the text to bytes with Kotlin's default UTF-8. An IOException from the
             * stream reaches the caller, and vprint catches it.
             */
            @Throws(IOException::class)
            fun write(string: String) {
                if (logHandle != null) {
                    logHandle!!.write(string.toByteArray())
                }
            }
        }
    }

}
