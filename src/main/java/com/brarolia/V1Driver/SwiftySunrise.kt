package com.brarolia.V1Driver

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor

class SwiftySunrise {

    enum class SunPhase {
        sunrise,
        sunset
    }

    /** Zenith angle in degrees that marks each kind of twilight. */
    enum class TwilightType(val zenith: Int) {
        official(90),
        civil(96),
        nautical(102),
        astronomical(108)
    }

    companion object {

        /**
         * Wraps x into [0, range), also for negatives; e.g. fixRange(-30.0, 360.0) = -30 + 360 =
         * 330.
         */
        private fun fixRange(x: Double, range: Double): Double =
                x - range * floor(1 / range * x)

        /**
         * These helpers take and return angles in degrees, unlike Math.
         */
        private fun sin(degrees: Double): Double = Math.sin(Math.toRadians(degrees))
        private fun cos(degrees: Double): Double = Math.cos(Math.toRadians(degrees))
        private fun tan(degrees: Double): Double = Math.tan(Math.toRadians(degrees))
        private fun atan(degrees: Double): Double = Math.toDegrees(Math.atan(degrees))
        private fun acos(degrees: Double): Double = Math.toDegrees(Math.acos(degrees))
        private fun asin(degrees: Double): Double = Math.toDegrees(Math.asin(degrees))

        /**
         * Time (UTC) of the given sun phase on the given date, or null when the sun
         * does not reach the twilight's zenith angle.
         */
        fun sunPhaseTime(
                phase: SunPhase,
                twilightType: TwilightType = TwilightType.official,
                date: Date,
                latitude: Double,
                longitude: Double
        ): Date? {

            // Day, month and year come from the given date in UTC.
            val calendar = GregorianCalendar().apply {
                timeZone = TimeZone.getTimeZone("Etc/UTC")
                time = date
            }
            Settings.vprint("Local Phase Time:", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.time))
            val day = (calendar.get(Calendar.DAY_OF_MONTH))
            val month = (calendar.get(Calendar.MONTH) + 1)
            val year = calendar.get(Calendar.YEAR)

            // Day-of-year terms; their results are not used further
            val a = floor(( (275 * month) / 9.0))
            val b = floor( ((month + 9) / 12.0) )
            val c = floor( ((year - 4 * floor(year / 4.0) + 2) / 3.0) )

            val dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)

            val hours = when (phase) {
                SunPhase.sunrise -> 6
                SunPhase.sunset -> 18
            }
            val minutes = 0
            // Longitude in hours at 15 degrees per hour; e.g. -75 gives -5.
            val lngHour = longitude/15

            val tLocal = hours + (minutes / 60)
            // Approximate time in days; e.g. day 100, sunrise, longitude -75: 100 + (6 + 5) / 24 ≈
            // 100.458.
            val t = dayOfYear + ((tLocal - lngHour) / 24)

            val M = 0.9856 * t - 3.289
            // Kept in [0, 360) so the quadrant steps below work.
            val L = fixRange(M + 1.916 * sin(M) + 0.02 * sin(2 * M) + 282.634, 360.0)
            val RA = fixRange(atan(0.91764 * tan(L)), 360.0)
            // atan only returns (-90, 90), so RA is moved into the same 90-degree quadrant as L.
            val lQuadrant = 90 * floor(L / 90)
            val raQuadrant = 90 * floor(RA / 90)
            val raInQuadrant = RA + (lQuadrant - raQuadrant)
            val raHours = raInQuadrant / 15
            val sinDec = 0.39782 * sin(L)
            val cosDec = cos(asin(sinDec))
            // Uses the twilight's zenith angle, so darker twilights give earlier sunrise and later
            // sunset.
            val cosH = (cos(twilightType.zenith.toDouble()) - sinDec * sin(latitude)) / (cosDec * cos(latitude))

            // Beyond [-1, 1] the sun never reaches that zenith angle on this day, and acos would
            // give NaN.
            if (cosH > 1)
                return null
            if (cosH < -1)
                return null

            // Finish calculating H and convert into hours

            val H = when (phase) {
                // Sunrise takes the hour angle on the eastern side.
                SunPhase.sunrise -> (360 - acos(cosH))
                SunPhase.sunset -> acos(cosH)
            }

            val hHours = H / 15

            val T = hHours + raHours - (0.06571 * t) - 6.622

            val UT = T - (longitude / 15)

            // Wraps into [0, 24); e.g. -1.5 becomes 22.5.
            val UT_Local = fixRange(UT, 24.0)

            // Truncate to the minute
            val UT_Local_hours = UT_Local.toInt()
            // Minutes are truncated; e.g. 5.758 gives 5:45.
            val UT_Local_minutes = ((UT_Local - floor(UT_Local)) * 60).toInt()

            // set leaves the seconds and milliseconds of the current instant unchanged.
            calendar.set(year, month - 1, day, UT_Local_hours, UT_Local_minutes)
            // A local time that comes to 24 h or more in UTC, such as a sunset in the Americas,
            // falls on the next UTC day. One below 0 h stays on the given date.
            if (fixRange(T, 24.0) - longitude / 15 >= 24) calendar.add(Calendar.DAY_OF_MONTH, 1)
            return calendar.time

        }


    }
}

/**
 * Passes the receiver as the date argument, with no default twilight type.
 */
fun Date.toSunPhase(
        phase: SwiftySunrise.SunPhase,
        twilightType: SwiftySunrise.TwilightType,
        latitude: Double,
        longitude: Double
): Date? = SwiftySunrise.sunPhaseTime(phase, twilightType, this, latitude, longitude)
