/*
 * Holds a latitude and longitude in degrees, created only through fromDegrees. It turns a distance
 * into a latitude/longitude box around the point, using the central angle that the distance spans.
 */
package com.brarolia.V1Driver

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * A point on a sphere in degrees, used to bound the database query for pins near a position.
 */
class GeoLocation private constructor(val degLat: Double, val degLon: Double) {

    /**
     * Returns the south-west and north-east corners of a box holding every point within distance of
     * this one on a sphere of the given radius (same unit as distance). A box that reaches a pole or
     * crosses the 180th meridian spans all longitudes.
     */
    fun boundingCoordinates(distance: Double, radius: Double): List<GeoLocation> {
        // angular distance along a great circle
        val angle = distance / radius
        // For example, distance 10 and radius 6371 (km) give 0.00157 rad, about 0.09°, so latitude
        // 45 spans 44.91 to 45.09.
        val minLat = degLat - Math.toDegrees(angle)
        val maxLat = degLat + Math.toDegrees(angle)
        if (minLat <= -90.0 || maxLat >= 90.0) {
            return listOf(GeoLocation(max(minLat, -90.0), -180.0), GeoLocation(min(maxLat, 90.0), 180.0))
        }
        // widest longitude offset of the circle, reached where its meridians touch it
        val deltaLon = Math.toDegrees(asin(sin(angle) / cos(Math.toRadians(degLat))))
        // At latitude 45 that 0.09° widens to 0.127°, because cos 45° is 0.707. The pole check
        // leaves |lat| plus the angle under 90°, so the argument to asin stays below 1.
        val minLon = degLon - deltaLon
        val maxLon = degLon + deltaLon
        if (minLon < -180.0 || maxLon > 180.0) {
            return listOf(GeoLocation(minLat, -180.0), GeoLocation(maxLat, 180.0))
        }
        return listOf(GeoLocation(minLat, minLon), GeoLocation(maxLat, maxLon))
    }

    companion object {
        fun fromDegrees(lat: Double, lon: Double): GeoLocation = GeoLocation(lat, lon)
    }
}
