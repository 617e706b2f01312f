package com.brarolia.V1Driver

import com.brarolia.V1Driver.ESPLibrary.data.AlertData

import java.io.Serializable

data class Alert(

    var Band: band,
    var Frequency: Int,
    var Normal: Double,
    var Rear: Double,
    var Front: Double,
    var Hit: Location.HitType,
    var Direction: Int,
    var Age: Double,
    var Rising: Double,
    var Coordinate_x: Double,
    var Coordinate_y: Double,
    var Ratio: Double,
    var Muted: Boolean,
    var Count: Int,

    var MuteReason: Location.HitType,
    var Flag: Boolean,
    var MuteTime: Double?

) : RecorderEventCloneable(), Serializable {


    override fun clone(): Alert {
       return Alert(this)
    }

    private val epsilonSlope : Double = 0.01
    constructor(alert: Alert) :
            this(
                alert.Band,
                alert.Frequency,
                alert.Normal,
                alert.Rear,
                alert.Front,
                alert.Hit,
                alert.Direction,
                alert.Age,
                alert.Rising,
                alert.Coordinate_x,
                alert.Coordinate_y,
                alert.Ratio,
                alert.Muted,
                alert.Count,
                alert.MuteReason,
                alert.Flag,
                alert.MuteTime) {

    }

    fun getRisingText(): String {
        // Positive Rising shows "-" and negative shows "+"; anything within ±0.01 shows "~".
        if (Rising > epsilonSlope)
            return "-"
        if (Rising < -epsilonSlope)
            return "+"
        return "~"
    }

    fun getStrength() : Int {
        // Rounds half up for non-negative values: 3.5 gives 4, 3.4 gives 3.
        return (Normal + 0.5).toInt()
    }

    fun getNormalText(): String {
        return "%.1f".format(Normal)
    }

    fun FrequencyText(format: String = "%.3f") : String {
        return Location.FrequencyStr(Frequency, format)
    }

    fun AgeText(format: String = "%.2f") : String {
        return Location.AgeStr(Age, format)
    }

    fun alertData(): AlertData {
        val d = AlertData()
        val msg = ByteArray(7)
        msg[0] = 0x01
        // Frequency goes out high byte first, keeping only 16 bits: 24150 becomes 0x5E, 0x56.
        msg[1] = (Frequency ushr 8).toByte()
        msg[2] = Frequency.toByte()
        // Front and Rear are truncated toward zero, then cut to their low 8 bits.
        msg[3] = Front.toInt().toByte()
        msg[4] = Rear.toInt().toByte()
        val bandBits: Int = when (Band) {
            band.laser -> 1
            band.ka -> 2
            band.k -> 4
            band.x -> 8
            band.ku -> 16
            band.badBand -> 0
        }

        // Direction indexes the declaration order of direction; a value outside that range throws.
        val dir1 = direction.values()[Direction]

        val dirBits: Int = when (dir1) {
            direction.front -> 32
            direction.side -> 64
            direction.rear -> 128
            direction.badDir -> 0
        }
        // Band takes the low five bits and direction the top three, so neither overwrites the
        // other.
        msg[5] = (bandBits or dirBits).toByte()
        msg[6] = 0

        d.buildFromData(msg)
        return d
    }

}
