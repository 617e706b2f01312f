/*
 * Stores a geographic record that pairs a position with a signal frequency and a classification
 * state, as a Room table, together with static helpers that format and compare such values. Hit
 * and Visit check an incoming position and frequency against the stored record using NearDistance,
 * NearBand and a dynamic tolerance. That tolerance is derived from Base64-packed frequency offsets
 * that AddError maintains. State and visit state are stored as enum ordinals and read back through
 * values() for display and decisions. Insert, Update, UpdateImmediate and Delete write through the
 * app database DAO and can also hand the point to an observer.
 */
package com.brarolia.V1Driver

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey
import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Latitude and longitude each get their own index, not a combined one, so a query can use either
 * column alone.
 */
@Entity(
    tableName = "location",
    indices = [
        Index(value = ["latitude"]),
        Index(value = ["longitude"])
    ]
)
/**
 * Persisted row. state holds a HitType ordinal and visitstate holds a VisitType ordinal, so
 * reordering either enum changes what stored rows mean.
 */
class Location {
    /**
     * Room assigns the id on insert when it is 0. Refresh and the DAO writes locate the row by
     * this value.
     */
    @PrimaryKey(autoGenerate = true)      public  var    lid        : Int    = 0

    @ColumnInfo(name= "state")            public  var    state      : Int    = 0
    /**
     * Seconds as a Double. The helpers multiply by 1000 to build a millisecond Date.
     */
    @ColumnInfo(name= "date")             public  var    date       : Double = V1DriverApp.timeNow()    // Date/time in Seconds
    @ColumnInfo(name= "band")             public  var    band       : Int    = 0
    /**
     * A negative value means "None" in speedStr. The savvySetSpeed getter replaces a negative
     * value with frequency / 1000.
     */
    @ColumnInfo(name= "speed")            public  var    speed      : Float  = 0F
    /**
     * Holds signed byte offsets from frequency, written by AddError. An empty string means no
     * samples.
     */
    @ColumnInfo(name= "errors")           public  var    errors     : String = ""                       // Base64 encoded array of bytes
    /**
     * 0 makes both strengthStr and ratioStr show "Not set", even when ratio itself is non-zero.
     */
    @ColumnInfo(name= "normal")           public  var    normal     : Float  = 0F
    @ColumnInfo(name= "ratio")            public  var    ratio      : Float  = 0F
    /**
     * For a poi, a value of 0 is shown as "Infinite" occurrences left. For learning, Hit compares
     * occurance + 1 with requiredHitsToMute.
     */
    @ColumnInfo(name= "occurance")        public  var    occurance  : Int    = 0
    @ColumnInfo(name= "latitude")         public  var    latitude   : Double = 0.0
    @ColumnInfo(name= "longitude")        public  var    longitude  : Double = 0.0
    /**
     * A value of 0.1 or less makes the metadata fall back to Settings.minMetersHit for the
     * displayed distance.
     */
    @ColumnInfo(name= "radius")           public  var    radius     : Double = 0.0
    @ColumnInfo(name= "notify")           public  var    notify     : Boolean  = false
    /**
     * An integer that FrequencyStr divides by 1000. For example, 24150 is shown as 24.150.
     */
    @ColumnInfo(name= "frequency")        public  var    frequency  : Int    = 0
    @ColumnInfo(name= "visitstate")       public  var    visitstate : Int    = 0
    @ColumnInfo(name= "visitdate")        public  var    visitdate  : Double = V1DriverApp.timeNow()    // Date/time in Seconds
    @ColumnInfo(name= "visitcount")       public  var    visitcount : Int    = 0
    @ColumnInfo(name= "visitpromoted")    public  var    visitpromoted: Int = 0
    @ColumnInfo(name= "visitdemoted")     public  var    visitdemoted : Int = 0
    @ColumnInfo(name= "message")          public  var    message    : String   = ""
    /**
     * In degrees. A negative value means any direction is accepted, both in AlongHeading and in
     * directionStr.
     */
    @ColumnInfo(name= "direction")        public  var    direction  : Double = 0.0

    /**
     * The ordinal of each constant is what gets stored in state, so constants must only be
     * appended, never reordered or removed.
     */
    public enum class HitType {userLock,new,gpsMute,learning,demoted,userLockPend,savvySet,whiteArea,poi,
                                                logged,gpsMuteDem,gpsMuteTol,dud,lastPersisted,duplicate,miss,error,savvyMute,

                                                quiet,ignored,unsupported,unknown,bad,poorGPS,savvyHardMute,radar,
                                                userMute,notifyMute,userSnooze,mixed,notifySnooze,gpsMuteLocked,cancelSnooze,
                                                savvyWarmup,autoMute,gpsMuteConfirmed,loggedConfirmed,kOutOfBox,autoSnooze}

    /**
     * Stored as an ordinal in visitstate. Hit sets it to confirmed, and Visit returns false once
     * it is confirmed.
     */
    public enum class VisitType {unVisitedUnConfirmed, visitedUnConfirmed, confirmed, lastPersisted}

    companion object {

        /**
         * Converts seconds to milliseconds before formatting. For example, 1.5 becomes 1500 ms.
         * Locale.US keeps month names fixed regardless of device language.
         */
        public fun DateStr(date: Double): String {
            return SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US).format(Date((date * 1000).toLong()))
        }

        public fun DateFineStr(date: Double): String {
            return SimpleDateFormat("MMM dd, yyyy hh:mm:ss:SSS a", Locale.US).format(Date((date * 1000).toLong()))
        }

        public fun TimeStr(date: Double): String {
            return SimpleDateFormat("hh:mm:ss a", Locale.US).format(Date((date * 1000).toLong()))
        }

        /**
         * Unlike the others, this takes a value that is already in milliseconds.
         */
        public fun DateNativeStr(date: Long): String {
            return SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US).format(Date(date))
        }

        public fun Dater(date: Double): Date {
            return Date((date * 1000).toLong())
        }

        /**
         * For example, 24150 with the default format gives "24.150". The format string is used as
         * given.
         */
        public fun FrequencyStr(frequency: Int, format: String = "%.3f"): String {
            return String.format(format, (frequency / 1000.0))
        }

        public fun AgeStr(age: Double, format: String = "%.2f"): String {
            return String.format(format, age)
        }

        public fun DynamicToleranceStr(frequency: Double, format: String = "%.3f"): String {
            return String.format(format, frequency)
        }

        /**
         * Multiplies by the shared speed conversion factor, rounds to a whole number and appends
         * the unit text from Settings.
         */
        public fun SavvySetSpeedStr(speed: Float): String {
            return (String.format("%.0f", (speed * Settings.sharedInstance.speedConversionToMetric)) + " " +
                    Settings.sharedInstance.speedConversionToMetricUnit)
        }

        public fun RadiusStr(distance: Double): String {
            return (String.format("%.0f", (distance * Settings.sharedInstance.distanceConversionToMetric)) + " " +
                    Settings.sharedInstance.distanceConversionToMetricUnit)
        }

        public fun DirectionStr(direction: Double): String {
            return String.format("%.0f", direction) + " Deg"
        }

        public fun StrengthStr(strength: Float): String {
            return String.format("%.1f", strength)
        }

        public fun RatioStr(ratio: Float): String {
            return String.format("%.1f", ratio)
        }

        /**
         * Checks voice-box slots 1 to 9 in order and stops at the first slot whose phrase is the
         * literal text "null". The first enabled slot whose range contains the frequency wins,
         * with the low bound inclusive and the high bound exclusive. For example, slot 1 on with
         * low 24.0 and high 24.3 returns its phrase for 24150. When no slot matches, a spoken band
         * name is returned.
         */
        public fun BandPubSpeech(bandNum: Alert): String {
            val num = bandNum.frequency / 1000.0
            for (idx in 1..9) {
                if (Settings.sharedInstance.getVoiceBoxPhrase(idx) == "null") break

                if (Settings.sharedInstance.getVoiceBoxOn(idx)  &&
                    (num >= Settings.sharedInstance.getVoiceBoxLow(idx))  &&
                    (num < Settings.sharedInstance.getVoiceBoxHigh(idx)))
                    return Settings.sharedInstance.getVoiceBoxPhrase(idx) + " "
            }

            // Each branch returns a value, so every band constant must have a case here for the
            // when to compile.
            return when(bandNum.band) {
                band.ka       -> "K A"
                band.k        -> "K"
                band.x        -> "EX"
                band.laser    -> "Laser"
                band.ku       -> "K U"
                band.badBand  -> "Bad"
                } + " Band "
            }

        /**
         * The tolerance is halved on each side after scaling by 1000. For example, 0.05 gives diff
         * 25, so freq 24150 accepts tests from 24125 to 24175, both ends inclusive.
         */
        public fun NearBand(test: Int, freq: Int, bandTolerance: Double): Boolean {
            val diff = ((bandTolerance * 1000) / 2).toInt()
            return ((test <= freq + diff) && (test >= freq - diff))
        }

        /**
         * Uses the platform distanceTo in meters, with a strict less-than comparison.
         */
        public fun NearDistance(target: android.location.Location, test: android.location.Location, radiusMeter: Double): Boolean {
            return (target.distanceTo(test) < radiusMeter)
        }

        /**
         * Wraps the difference around 360. For example, target 350 and test 10 give raw difference
         * 340, which becomes 20. That passes for an angle of 30 but not for 20.
         */
        public fun NearHeading(target: Double, test: Double, angleDegrees: Double): Boolean {
            var diff = abs (target - test)
            if (diff > 180) diff = 360 - diff
            return ( diff < angleDegrees )
        }

        /**
         * Delegates directly to NearDistance, so both give the same answer.
         */
        public fun NearDistance2D(target: android.location.Location, test: android.location.Location, radiusMeter: Double): Boolean {
            return NearDistance(target, test, radiusMeter)
        }

        /**
         * Returns true for exactly eight hit types: ignored, learning, new, poorGPS, duplicate,
         * whiteArea, logged and cancelSnooze. Every other type returns false.
         */
        public fun isHighAlert(hit: HitType): Boolean {
            return when(hit) {
                Location.HitType.ignored,
                Location.HitType.learning,
                Location.HitType.new,
                Location.HitType.poorGPS,
                Location.HitType.duplicate,
                Location.HitType.whiteArea,
                Location.HitType.logged,
                Location.HitType.cancelSnooze -> true
                else                          -> false
            }
        }

        /**
         * Maps stored band codes to labels. -1 gives "...", and any code outside -1 to 7 gives
         * "Default".
         */
        public fun BandPub(bandNum: Int): String {
            return when(bandNum) {
                -1   -> "..."
                0  -> "Laser"
                1  -> "Ka"
                2  -> "K"
                3  -> "X"
                4  -> "Ku"
                5  -> "Ka33"
                6  -> "Ka34"
                7  -> "Ka35"
                else -> "Default"
            }
        }

        /**
         * Same code mapping as BandPub. Only laser differs, using the two-letter "La".
         */
        public fun BandPubShort(bandNum: Int): String {
            return when(bandNum) {
                -1   -> "..."
                0  -> "La"
                1  -> "Ka"
                2  -> "K"
                3  -> "X"
                4  -> "Ku"
                5  -> "Ka33"
                6  -> "Ka34"
                7  -> "Ka35"
                else -> "Default"
            }
        }
    }

    /**
     * These getters format on every read and nothing is cached.
     */
    public val    dateStr               get() = Companion.DateStr(date)
    public val    dateFineStr           get() = Companion.DateFineStr(date)
    public val    visitDateStr          get() = Companion.DateStr(visitdate)

    public val    dater                 get() = Companion.Dater(date)

    public val summaryStr       : String
        get() {
            // Throws if state is not a valid HitType ordinal. Longitude is printed before
            // latitude.
            return  "${HitType.values()[state]} ${dateFineStr} ${bandStr} ${occurance} ${FrequencyStr()}${String.format(" %.3f %.3f", longitude, latitude)} $lid"
        }

    /**
     * Builds every line with its default value, then the state switch blanks or replaces the lines
     * that do not apply. The final concatenation order is fixed no matter which lines stay.
     */
    public val metadataStr      : String
        get()
        {
            val stateLine = "State: "            + HitType.values()[state] + "\r\n"
            val dateLine = "Date: "              + dateStr + "\r\n"
            var hitsLine = "Hits: "              + occurance + "\r\n"
            var bandLine = "Band: "              + bandStr + "\r\n"
            var frequencyLine = "Frequency: "    + FrequencyStr() + "\r\n"
            var visitStateLine = "Visit State: " + VisitType.values()[visitstate] + "\r\n"
            var visitDateLine = "Visit Date: "   + visitDateStr + "\r\n"
            var visitsLine = "Visits: "          + visitcount + "\r\n"
            var demotedLine = "Demoted: "        + visitdemoted + "\r\n"
            var promotedLine = "Promoted: "      + visitpromoted + "\r\n"
            var sayLine = ""
            var distanceLine = ""
            var speedLine = "Speed: "            + speedStr + "\r\n"
            var directionLine = "Direction: "    + directionStr + "\r\n"
            // Needs V1DriverApp.instance to be set, because the !! throws otherwise.
            val poiLine = "POI: "                + V1DriverApp.instance!!.TestPOI(location) + "\r\n"
            // The frequency-error list ends with its own line break, so this line has no explicit
            // one.
            var toleranceLine = "Tolerance: "    + DynamicToleranceStr() + FrequencyErrorsStr()
            var ratioLine = "Ratio: "            + ratioStr + "\r\n"
            var strengthLine = "Strength: "      + strengthStr + "\r\n"
            var notifyLine = ""

            when (HitType.values()[state]) {
                Location.HitType.savvySet -> {
                    bandLine = ""
                    // Uses savvySetSpeed, which can overwrite a negative speed as a side effect of
                    // building this text.
                    speedLine = "Speed: " + savvySetSpeedStr + "\r\n"
                    toleranceLine = ""
                    ratioLine = ""
                    strengthLine = ""
                    frequencyLine = ""
                    visitStateLine = ""
                    demotedLine = ""
                    promotedLine = ""
                    hitsLine = ""
                }
                Location.HitType.poi -> {
                    directionLine = ""
                    toleranceLine = ""
                    bandLine = ""
                    frequencyLine = ""
                    promotedLine = ""
                    demotedLine = ""
                    visitStateLine = ""
                    strengthLine = ""
                    ratioLine = ""
                    visitDateLine = ""
                    visitsLine = ""
                    // For example, occurance 3 gives "Occurrences left: 3" and 0 gives "Infinite".
                    hitsLine = "Occurrences left: " + (if (occurance > 0) "$occurance" else "Infinite") + "\r\n"
                    sayLine = "Say: "  + messageStr  + "\r\n"
                    val Warnspeed: String
                    // Speeds of 0.1 or less are treated as no speed limit.
                    Warnspeed = if (speed > 0.1) speedStr else "Any Speed"
                    distanceLine = "Distance: "     + Companion.RadiusStr((if (radius > 0.1) radius else Settings.sharedInstance.minMetersHit))  + "\r\n"
                    speedLine = "Warn Speed: "   + Warnspeed + "\r\n"
                    notifyLine = "Notify: "       + notify    + "\r\n"
                }
                Location.HitType.whiteArea -> {
                    bandLine = ""
                    frequencyLine = ""
                    visitStateLine = ""
                    visitDateLine = ""
                    demotedLine = ""
                    promotedLine = ""
                    visitsLine = ""
                    toleranceLine = ""
                    ratioLine = ""
                    strengthLine = ""
                    directionLine = ""
                    speedLine = ""
                    hitsLine = ""
                    distanceLine = "Distance: " + Companion.RadiusStr( if (radius > 0.1) radius else Settings.sharedInstance.minMetersHit)  + "\r\n"
                }
                else -> {
                }
            }

            // Empty lines add nothing, so fields blanked by the state switch simply drop out.
            return (stateLine + dateLine + hitsLine + bandLine + frequencyLine + visitStateLine + visitDateLine + visitsLine + demotedLine + promotedLine + sayLine + distanceLine + speedLine + directionLine +
                    poiLine + toleranceLine + notifyLine + ratioLine + strengthLine)
        }

    /**
     * Re-reads the row by lid. singleOrNull gives null when no row is found and also when more
     * than one is returned.
     */
    public fun Refresh(): Location? {
        return AppDatabase.appDatabase.locationDao().refresh( lid )
        .singleOrNull()
    }

    /**
     * Writes this row, then, when update is true, hands its position to the invalidate observer.
     * This is the only write that does not use the immediate observer.
     */
    public fun Update(update: Boolean, who: String) {
        // Logs only when that bit of debugMask is set. summaryStr is built only in that case.
        if ((Settings.sharedInstance.debugMask and 2) != 0) Settings.vprint("Database Update $who update:$update $summaryStr")
        AppDatabase.appDatabase.locationDao().update(this)
        if (update) V1DriverApp.databaseInvalidateObserver.location = location
    }
    public fun UpdateImmediate(update: Boolean, who: String) {
        if ((Settings.sharedInstance.debugMask and 2) != 0) Settings.vprint("Database UpdateImmediate $who update:$update $summaryStr")
        AppDatabase.appDatabase.locationDao().update(this)
        if (update) V1DriverApp.databaseImmediateObserver.location = location
    }
    /**
     * The observer receives the position of the deleted row, and it is read from this object after
     * the delete.
     */
    public fun Delete(update: Boolean, who: String) {
        if ((Settings.sharedInstance.debugMask and 2) != 0) Settings.vprint("Database Delete $who update:$update $summaryStr")
        AppDatabase.appDatabase.locationDao().delete(this)
        if (update) V1DriverApp.databaseImmediateObserver.location = location
    }

    /**
     * With lid 0, Room generates the key. This object's lid field is not changed here.
     */
    public fun Insert(update: Boolean, who: String) {
        if ((Settings.sharedInstance.debugMask and 2) != 0) Settings.vprint("Database Insert $who update:$update $summaryStr")
        AppDatabase.appDatabase.locationDao().insert(this)
        if (update) V1DriverApp.databaseImmediateObserver.location = location
    }

    public fun    LatLng()      : com.google.android.gms.maps.model.LatLng
                                    = com.google.android.gms.maps.model.LatLng(latitude, longitude)

    public fun FrequencyStr(format: String = "%.3f"): String = Companion.FrequencyStr(frequency, format)

    /**
     * Returns just a line break unless that debug bit is set and samples exist. Each decoded
     * offset is added to frequency and formatted. For example, offset -3 on 24150 gives "24.147
     * GHz".
     */
    public fun FrequencyErrorsStr(format: String = "%.3f GHz"): String {
        if ((Settings.sharedInstance.debugMask and 0x10) == 0) return "\r\n"
        if (errors == "") return    "\r\n"

        var ret = " (" + errors.length + ")\r\n"

        for (value in Base64.decode(errors, Base64.DEFAULT))
            ret += "    " + Companion.FrequencyStr(frequency + value, format) + "\r\n"
        return ret
    }

    /**
     * "Only 0 Samples" covers both no data and statistics being turned off. When DynamicTolerance
     * is NaN, the decoded sample count is shown instead.
     */
    public fun DynamicToleranceStr(format: String = "%.3f GHz"): String {
        if (errors == "" || Settings.sharedInstance.errorStatistics == 0) return "Only 0 Samples"
        val tole = DynamicTolerance()
        if (tole.isNaN())  return "Only " + Base64.decode(errors, Base64.DEFAULT).size + " Samples"
        return Companion.DynamicToleranceStr(tole, format)
    }

    /**
     * Reads through savvySetSpeed, so a negative speed is first converted and saved back into
     * speed.
     */
    public val savvySetSpeedStr : String
                            get() = Companion.SavvySetSpeedStr(savvySetSpeed)
    public val speedStr         : String
                            get()
                            {
                                if (speed < 0.0)
                                    return "None"
                                
                                return Companion.SavvySetSpeedStr(speed)
                            }
    public val radiusStr        : String
                            get() = Companion.RadiusStr(radius)

    public val directionStr     : String
                            get()
                            {
                                if (direction < 0) return "Any Direction"

                                return Companion.DirectionStr(direction)
                            }
    public val strengthStr      : String
                            get()
                            {
                                if (normal == 0.0f) return "Not set"

                                return Companion.StrengthStr(normal)
                            }
    public val ratioStr         : String
                            get()
                            {
                                if (normal == 0.0f) return "Not set"

                                return Companion.RatioStr(ratio)
                            }
    public val messageStr       : String  get() = message
    public val bandStr          : String  get() = Companion.BandPub(band)

    /**
     * The getter has a side effect. A negative speed becomes frequency / 1000, for example 65000
     * gives 65.0, and is stored in speed. After that, speedStr no longer reports "None".
     */
    public var savvySetSpeed    : Float
                            get()
                            {
                                if (speed < 0.0)
                                    speed = (frequency.toFloat() / 1000.0).toFloat()
                                return speed
                            }
                            set(newValue) {
                                speed = newValue
                            }

    /**
     * Accepts the heading or its opposite. For example, direction 90 and test 265 give 445 after
     * adding 180, and that wraps to a difference of 5. An angle below 0.1 accepts everything.
     */
    public fun AlongHeading(test: Double, angleDegrees: Double): Boolean {
        if (direction < 0.0)                            return true
        if (angleDegrees < 0.1)                         return true
        if (NearHeading(direction, test, angleDegrees)) return true
        return (NearHeading(direction, test + 180.0, angleDegrees))
    }

    /**
     * A new platform Location is built on every read, with only latitude and longitude set, so
     * distance checks ignore altitude.
     */
    public val location         : android.location.Location
                                    get() {
                                    val response = android.location.Location("foo")
                                    response.latitude = latitude
                                    response.longitude = longitude
                                    return response
                                }

    /**
     * Appends the offset of the new frequency as a signed byte and keeps only the last
     * errorStatistics samples. It then moves frequency by the rounded mean offset and re-centres
     * the stored offsets around the new frequency. Offsets outside -128 to 127 wrap when converted
     * to a byte.
     */
    public fun AddError(newFrequency: Int)                                      // Adds a frequency for error statistics
    {
        if (Settings.sharedInstance.errorStatistics > 0) {
            var array = Base64.decode(errors, Base64.DEFAULT).toMutableList()
            array.add((newFrequency - frequency).toByte())
            array = array.takeLast(Settings.sharedInstance.errorStatistics).toMutableList()
            // Adjust hit frequency
            var average = Math.round((array.sum()).toDouble() / array.size).toDouble()
            if (average != 0.0) {
                frequency += average.toInt()
                average = -average
                var tmp = mutableListOf<Byte>()
                for (value in array) {
                    val value2 = average.toInt() + value.toInt()
                    tmp.add(value2.toByte())
                }
                array = tmp
            }
            errors = android.util.Base64.encodeToString(array.toByteArray(), android.util.Base64.DEFAULT)
        }
        else {
            // With statistics turned off, any stored samples are discarded.
            errors = ""
        }
    }

    /**
     * Reports gpsMute as gpsMuteTol only while a dynamic tolerance can be computed. All other
     * states pass through unchanged.
     */
    public val dynamicState: Int get() {
        val dynamic = state == HitType.gpsMute.ordinal && !DynamicTolerance().isNaN()
        return when (dynamic) {
            true                    -> HitType.gpsMuteTol.ordinal
            else                    -> state
        }
    }

    public
    /**
     * Returns NaN until at least errorStatistics samples exist, and also when errorStatistics is
     * below 2. Otherwise it returns twice the population standard deviation of the offsets,
     * divided by 1000 and scaled by errorStdDev.
     */
    fun DynamicTolerance(): Double {
        // Returns the Dynamic Tolerance of Recorded Found Frequencies

        if (errors == "" || Settings.sharedInstance.errorStatistics < 2)
            return Double.NaN

        val array = Base64.decode(errors, Base64.DEFAULT)
        if (array.size < Settings.sharedInstance.errorStatistics) return Double.NaN
        // Example: [-3, -1, 5] has mean 0.333 and squared deviations summing to 34.67. Dividing by
        // 3 gives 11.56, and its square root is 3.40. The result is 2 × 3.40 / 1000 × errorStdDev,
        // so 0.0136 when errorStdDev is 2.
        val average = array.sum() / array.size.toDouble()
        val  shifted = array.map {
            Math.pow(it.toDouble() - average, 2.0)
        }
        val sum = shifted.sum()
        var deviation = 0.0
        if (sum > 0) {
            deviation = sqrt( shifted.sum() / array.size)
        }
        // Identical samples would give 0, so a floor of 0.5 keeps the tolerance from collapsing to
        // an exact match.
        if (deviation < 0.5) deviation = 0.5
        return 2.0 * deviation /     1000.0 * Settings.sharedInstance.errorStdDev
    }

    public
    fun NearDistance(test: android.location.Location, radiusMeter: Double): Boolean {
        return Companion.NearDistance(location, test, radiusMeter)
    }

    public
    fun NearBand(test: Int, bandTolerance: Double): Boolean {
        return Companion.NearBand(test, frequency, bandTolerance)
    }

    public
    /**
     * Compares age in seconds. For example, deltaHours 2 requires the record to be more than 7200
     * seconds older than now.
     */
    fun Persist(deltaHours: Double): Boolean {
        return ((V1DriverApp.timeNow() - date) > deltaHours * 3600)
    }

    public
    /**
     * savvySet and poi records always count as persisted. Other records need at least deltaHours
     * since visitdate, counted inclusively.
     */
    fun PersistVisit(deltaHours: Double): Boolean {
        if (state == HitType.savvySet.ordinal) return true
        if (state == HitType.poi.ordinal) return true
        var hours = (V1DriverApp.timeNow() - visitdate)
        hours = hours / 60.0 / 60.0
        return (hours >= deltaHours)
    }

    /**
     * Uses the tighter of the two tolerances. The dynamic one applies only when it exists and is
     * smaller than bandTolerance.
     */
    fun filterDynamicTolerance(bandTolerance: Double): Double {
        val dynamic = DynamicTolerance()
        if ((!dynamic.isNaN()) && (dynamic < bandTolerance))
            return dynamic
        return bandTolerance
    }

    public
    /**
     * The position must be within radius first, and whiteArea returns before any band check. On a
     * band match, a non-zero visit count is reset and an unconfirmed visit is confirmed. Each of
     * these changes is written at once with Update(false), so it is not reported to the observer.
     * Older records then map their state to a confirmed or promoted type. Everything else in range
     * reports its current state or duplicate.
     */
    fun Hit(test: com.google.android.gms.maps.model.LatLng, frequency: Int, requiredHitsToMute: Int, radiusMeter: Double, bandTolerance: Double, deltaHours: Double): HitType
    {
        val testHit = android.location.Location("Hit")
        testHit.latitude = test.latitude
        testHit.longitude = test.longitude

        if (NearDistance(testHit, radiusMeter)) {
            if (state == HitType.whiteArea.ordinal) return HitType.whiteArea

            // The frequency parameter hides the field here, so this checks the incoming value
            // against the stored frequency.
            if (NearBand(frequency, bandTolerance)) {
                if (state == HitType.userLock.ordinal) return HitType.userLock
                if (state == HitType.userLockPend.ordinal) return HitType.userLockPend

                // A band match near this location confirms the visit
                if (visitcount != 0) {
                    visitcount = 0
                    // Runs before the demoted and dud returns, so those records also have their
                    // visit data reset.
                    Update(false, "Visit Reset")
                }
                if (visitstate != VisitType.confirmed.ordinal) {
                    visitstate = VisitType.confirmed.ordinal
                    Update(false, "Visit Confirm")
                }

                if (state == HitType.demoted.ordinal) return HitType.demoted
                if (state == HitType.dud.ordinal) return HitType.dud

                if (Persist(deltaHours))
                {
                    // Test for out of tolerance band
                    val dynamic = DynamicTolerance()
                    // Even inside the static tolerance, a tighter dynamic tolerance that excludes
                    // the frequency makes the result a miss.
                    if ((!dynamic.isNaN()) && (dynamic < bandTolerance) && (!NearBand(frequency, dynamic)))
                    {
                        return HitType.miss
                    }

                    if (state == HitType.logged.ordinal) return HitType.loggedConfirmed
                    // Counts this hit too. For example, occurance 2 with requiredHitsToMute 3
                    // returns gpsMuteLocked.
                    if (state == HitType.learning.ordinal) return (if ((occurance + 1) >= requiredHitsToMute) HitType.gpsMuteLocked else HitType.learning)
                    if (state == HitType.new.ordinal) return HitType.learning
                    if (state == HitType.gpsMute.ordinal) return HitType.gpsMuteConfirmed
                    if (state == HitType.gpsMuteDem.ordinal) return HitType.gpsMuteConfirmed
                }

                // Reached either when the record is not yet old enough or when its state has no
                // promotion above.
                if (state == HitType.gpsMute.ordinal) return HitType.gpsMute
                if (state == HitType.gpsMuteDem.ordinal) return HitType.gpsMuteDem
                if (state == HitType.logged.ordinal) return HitType.logged
                
                return HitType.duplicate
            }
        }

        // Returned both for positions outside the radius and for a frequency outside the band
        // tolerance.
        return HitType.miss
    }

    public
    /**
     * Reports a visit only for unconfirmed records that are within radius and whose visit age
     * passes PersistVisit. It changes no fields.
     */
    fun Visit(test: com.google.android.gms.maps.model.LatLng, radiusMeter: Double, deltaHours: Double): Boolean {
        if (visitstate == Location.VisitType.confirmed.ordinal) return false

        val testHit = android.location.Location("Visit")
        testHit.latitude = test.latitude
        testHit.longitude = test.longitude

        return (NearDistance(testHit, radiusMeter) && PersistVisit(deltaHours))
    }

}
