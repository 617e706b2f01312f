/*
 * Tests theme switching by the sun and checks SwiftySunrise against a reference solar formula. No
 * clock is mocked: longitudeAt picks an equator longitude where it is a chosen number of hours
 * from solar noon right now. That makes day or night known when the app checks. checkSunset reads
 * V1DriverApp.lastLocation, themeSetting and sunsetDelay and writes Settings.themeName. Called
 * with true, as the first test shows, it also recreates the screen once the main looper runs.
 */
package com.brarolia.V1Driver

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

@RunWith(RobolectricTestRunner::class)
class DayNightTest {
    /**
     * Opaque white as ARGB; the literal is a Long because it exceeds Int range, so toInt keeps the
     * bit pattern.
     */
    private val white = 0xFFFFFFFF.toInt()
    private val black = 0xFF000000.toInt()

    /** Longitude where the sun is now about [hoursFromNoon] past its noon (on the equator the day runs 6 h each side). */
    private fun longitudeAt(hoursFromNoon: Double): Double {
        // Minutes into the current UTC day, from 0 to below 1440.
        val utcMinutes = (System.currentTimeMillis() / 60000.0) % 1440
        // Local solar time is UTC plus 4 minutes per degree east, so solving utcMinutes + 4 lon =
        // 720 + 60 h gives lon; at 06:00 UTC (360) with h = 0, lon = (720 - 360) / 4 = 90. The
        // equation of time is ignored, which can shift this by several minutes.
        val lon = (720 + hoursFromNoon * 60 - utcMinutes) / 4
        // Wraps into [-180, 180): 200 gives (740 % 360) - 180 = -160, and -250 gives 290 - 180 =
        // 110.
        return (lon + 540) % 360 - 180
    }

    /**
     * The cast fails the test if the window background is not a plain color.
     */
    private fun background(a: MainNavigationActivity) = (a.window.decorView.background as ColorDrawable).color

    @Test
    fun autoThemeFollowsTheSun() {
        // With no current fix, the first theme is worked out from Settings.lastLocation.
        V1DriverApp.lastLocation = null
        // 2 is the setting these tests use to follow the sun; 1 and 0 give fixed day and night in
        // the next test.
        Settings.sharedInstance.themeSetting = 2
        Settings.sharedInstance.lastLocation = LatLng(0.0, longitudeAt(0.0))
        val day = startMain()
        assertEquals("day", Settings.sharedInstance.themeName)
        assertEquals(R.style.AppBaseThemeDay, day.currentTheme)
        assertEquals(white, background(day))
        assertEquals(black, V1DriverApp.textColor)

        // a fix where it is midnight; the app's periodic sunset check switches to night and recreates the screen
        V1DriverApp.lastLocation = android.location.Location("gps").apply { longitude = longitudeAt(12.0) }
        // The new fix puts local midnight at the equator.
        V1DriverApp.checkSunset(true)
        // Idling runs the recreate, so instance now holds a new activity.
        shadowOf(Looper.getMainLooper()).idle()
        val night = MainNavigationActivity.instance!!
        assertNotSame(day, night)
        assertEquals("night", Settings.sharedInstance.themeName)
        assertEquals(R.style.AppBaseTheme, night.currentTheme)
        assertEquals(black, background(night))
        assertEquals(white, V1DriverApp.textColor)
    }

    /** sunsetDelay keeps day on after sunset and starts it before sunrise; a fixed theme ignores the sun. */
    @Test
    fun sunsetDelayAndFixedTheme() {
        val s = Settings.sharedInstance
        s.themeSetting = 2
        // Sets the delay and a fix at the given hour, runs the check without recreating the
        // screen, and returns the theme it chose.
        fun themeAt(hoursFromNoon: Double, delay: Int): String {
            s.sunsetDelay = delay
            V1DriverApp.lastLocation = android.location.Location("gps").apply { longitude = longitudeAt(hoursFromNoon) }
            V1DriverApp.checkSunset(false)
            return s.themeName
        }
        // At the equator sunset is about 6 h after noon, so +6.5 h is 30 min after it; a 60-minute
        // delay keeps day, and -6.5 h with the same delay starts day 30 min early.
        assertEquals("night", themeAt(6.5, 0))
        assertEquals("day", themeAt(6.5, 60))
        assertEquals("night", themeAt(-6.5, 0))
        assertEquals("day", themeAt(-6.5, 60))
        s.themeSetting = 1
        // Fixed day holds even at midnight, and fixed night at noon.
        assertEquals("day", themeAt(12.0, 0))
        s.themeSetting = 0
        assertEquals("night", themeAt(0.0, 0))
    }

    /** NOAA's solar calculator: sunrise or sunset in minutes after 0:00 UTC of the local date. */
    private fun noaaMinutes(rise: Boolean, date: LocalDate, lat: Double, lon: Double, zenith: Double): Double {
        val rad = Math.PI / 180
        // Julian centuries since J2000 at local noon: epochDay + 2440587.5 is the Julian date at
        // 0:00 UTC, +0.5 moves it to noon UTC, and -lon/360 shifts it to local noon.
        val jc = (date.toEpochDay() + 2440587.5 + 0.5 - lon / 360 - 2451545) / 36525
        val l0 = (280.46646 + jc * (36000.76983 + jc * 0.0003032)) % 360
        val m = 357.52911 + jc * (35999.05029 - 0.0001537 * jc)
        val e = 0.016708634 - jc * (0.000042037 + 0.0000001267 * jc)
        val c = sin(m * rad) * (1.914602 - jc * (0.004817 + 0.000014 * jc)) + sin(2 * m * rad) * (0.019993 - 0.000101 * jc) +
                sin(3 * m * rad) * 0.000289
        val omega = (125.04 - 1934.136 * jc) * rad
        val appLong = l0 + c - 0.00569 - 0.00478 * sin(omega)
        val obliq = 23 + (26 + (21.448 - jc * (46.815 + jc * (0.00059 - jc * 0.001813))) / 60) / 60 + 0.00256 * cos(omega)
        val decl = asin(sin(obliq * rad) * sin(appLong * rad))
        val y = tan(obliq * rad / 2).let { it * it }
        val eqTime = 4 / rad * (y * sin(2 * l0 * rad) - 2 * e * sin(m * rad) + 4 * e * y * sin(m * rad) * cos(2 * l0 * rad) -
                0.5 * y * y * sin(4 * l0 * rad) - 1.25 * e * e * sin(2 * m * rad))
        // The sun's hour angle in degrees when it reaches the zenith; the acos argument leaves
        // [-1, 1] at latitudes where the sun does not cross that zenith that day.
        val ha = acos(cos(zenith * rad) / (cos(lat * rad) * cos(decl)) - tan(lat * rad) * tan(decl)) / rad
        // Solar noon in UTC minutes, 4 minutes per degree of longitude, corrected by the equation
        // of time.
        val noon = 720 - 4 * lon - eqTime
        // Sunrise is 4 minutes per degree of hour angle before noon, sunset the same amount after
        // it.
        return if (rise) noon - 4 * ha else noon + 4 * ha
    }

    @Test
    fun sunriseAndSunsetMatchNoaa() {
        // The zenith comes from the library's own official twilight type, so both sides compute
        // the same event.
        val zenith = SwiftySunrise.TwilightType.official.zenith.toDouble()
        // New York at the June solstice (sunset falls after 0:00 UTC), Sydney in December (sunrise before 0:00 UTC)
        for ((date, place) in listOf(LocalDate.of(2021, 6, 21) to LatLng(40.7128, -74.0060),
                LocalDate.of(2023, 12, 21) to LatLng(-33.8688, 151.2093))) {
            val midnight = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            for (phase in SwiftySunrise.SunPhase.values()) {
                // The library is asked at noon UTC of the date, and the !! fails the test if it
                // reports no such phase.
                val got = SwiftySunrise.sunPhaseTime(phase, SwiftySunrise.TwilightType.official, Date(midnight + 12 * 3600000L),
                        place.latitude, place.longitude)!!
                val minutes = noaaMinutes(phase == SwiftySunrise.SunPhase.sunrise, date, place.latitude, place.longitude, zenith)
                // a sunset after 0:00 UTC is on the next day; a sunrise before it stays on the date
                val expected = midnight + Math.round(minutes * 60000).let { if (it < 0) it + 86400000L else it }
                // Allows a 3-minute gap and reports the phase, date, latitude and gap in ms on
                // failure.
                assertTrue("$phase $date ${place.latitude}: ${got.time - expected} ms", abs(got.time - expected) < 3 * 60000)
            }
        }
        // Tromsø: no sunrise in the polar night, no sunset under the midnight sun
        assertNull(Date(LocalDate.of(2023, 12, 21).toEpochDay() * 86400000 + 43200000)
                .toSunPhase(SwiftySunrise.SunPhase.sunrise, SwiftySunrise.TwilightType.official, 69.65, 18.96))
        // Noon UTC of the date; the extension returns null when the phase does not occur at that
        // latitude.
        assertNull(Date(LocalDate.of(2023, 6, 21).toEpochDay() * 86400000 + 43200000)
                .toSunPhase(SwiftySunrise.SunPhase.sunset, SwiftySunrise.TwilightType.official, 69.65, 18.96))
    }
}
