/*
 * Holds one alert's band, frequency, signal levels, direction, age and mute state, and turns them
 * into display text or a seven-byte message passed to AlertData.buildFromData. Both clone methods
 * go through the copy constructor.
 */
package com.brarolia.V1Driver

import com.brarolia.V1Driver.ESPLibrary.data.AlertData

import java.io.Serializable

data class Alert(

    var band: band,
    var frequency: Int,
    var normal: Double,
    var rear: Double,
    var front: Double,
    var hit: Location.HitType,
    var direction: Int,
    var age: Double,
    var rising: Double,
    var coordinate_x: Double,
    var coordinate_y: Double,
    var ratio: Double,
    var muted: Boolean,
    var count: Int,

    var muteReason: Location.HitType,
    var flag: Boolean,
    var muteTime: Double?

) : RecorderEventCloneable(), Serializable {


    public override fun clone(): Alert {
       return Alert(this)
    }

    override fun clone_2(): Alert {
       return Alert(this)
    }

    private val epsilonSlope : Double = 0.01
    /**
     * Passes all seventeen constructor properties of the source alert into a new instance.
     */
    constructor(alert: Alert) :
            this(
                alert.band,
                alert.frequency,
                alert.normal,
                alert.rear,
                alert.front,
                alert.hit,
                alert.direction,
                alert.age,
                alert.rising,
                alert.coordinate_x,
                alert.coordinate_y,
                alert.ratio,
                alert.muted,
                alert.count,
                alert.muteReason,
                alert.flag,
                alert.muteTime) {

    }

    /**
     * Readings within 0.01 of zero count as flat, so a rising of 0.005 gives "~"; above 0.01 gives
     * "-", below -0.01 gives "+".
     */
    fun getRisingText(): String {
        if (rising > epsilonSlope)
            return "-"
        if (rising < -epsilonSlope)
            return "+"
        return "~"
    }

    /**
     * Adding 0.5 before truncating rounds non-negative values to the nearest whole number: 4.5
     * gives 5 and 4.4 gives 4.
     */
    val strength : Int get() {
        return (normal + 0.5).toInt()
    }

    fun getNormalText(): String {
        return "%.1f".format(normal)
    }

    fun FrequencyText(format: String = "%.3f") : String {
        return Location.FrequencyStr(frequency, format)
    }

    fun AgeText(format: String = "%.2f") : String {
        return Location.AgeStr(age, format)
    }

    fun alertData(): AlertData {
        val d = AlertData()
        val msg = ByteArray(7)
        msg[0] = 0x01
        // Frequency is written high byte first; 24150 (0x5E56) becomes 0x5E, 0x56. Bits above 16
        // are lost.
        msg[1] = (frequency ushr 8).toByte()
        msg[2] = frequency.toByte()
        msg[3] = front.toInt().toByte()
        msg[4] = rear.toInt().toByte()
        val bandBits: Int = when (band) {
            com.brarolia.V1Driver.band.laser -> 1
            com.brarolia.V1Driver.band.ka -> 2
            com.brarolia.V1Driver.band.k -> 4
            com.brarolia.V1Driver.band.x -> 8
            com.brarolia.V1Driver.band.ku -> 16
            com.brarolia.V1Driver.band.badBand -> 0
        }

        // The direction value is used as an enum ordinal, so an out-of-range value throws.
        val alertDirection = com.brarolia.V1Driver.direction.values()[direction]

        val dirBits: Int = when (alertDirection) {
            com.brarolia.V1Driver.direction.front -> 32
            com.brarolia.V1Driver.direction.side -> 64
            com.brarolia.V1Driver.direction.rear -> 128
            com.brarolia.V1Driver.direction.badDir -> 0
        }
        // Band and direction bits share byte 5; Ka from the rear gives 2 or 128 = 130, stored as
        // the signed byte -126.
        msg[5] = (bandBits or dirBits).toByte()
        msg[6] = 0

        d.buildFromData(msg)
        return d
    }

}
