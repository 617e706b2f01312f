package com.brarolia.V1Driver

import java.util.Date

/**
 * Passes the receiver as the date argument, with no default twilight type.
 */
fun Date.toSunPhase(
        phase: SwiftySunrise.SunPhase,
        twilightType: SwiftySunrise.TwilightType,
        latitude: Double,
        longitude: Double
): Date? = SwiftySunrise.sunPhaseTime(phase, twilightType, this, latitude, longitude)
