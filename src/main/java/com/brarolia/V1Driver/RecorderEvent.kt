/*
 * Recorded events pair a timestamp and a type tag with one payload: a string, a location snapshot
 * or a signal colour and level. Every class here derives from RecorderEventCloneable, so clone_2
 * returns a copy typed as the class itself. The RecorderEvent copy constructor also clones its
 * payload, so a copied event shares no payload object with its source. LocationSerializable
 * converts to and from android.location.Location, so fixes can be stored as plain fields and
 * rebuilt later.
 */
package com.brarolia.V1Driver

import java.io.Serializable

class RecorderEvent constructor(
    val _time: Double,
    val _eventType: EventType,
    val _object : RecorderEventCloneable
) : RecorderEventCloneable(), Serializable{

    /**
     * The tag describes the payload, but nothing here checks that it matches the class of _object.
     */
    enum class EventType {
        stringEvent,
        locationEvent,
        strengthEvent,
        alertEvent,

    }

    /**
     * Copies the time and the tag, and clones the payload with clone_2 rather than sharing the
     * same payload instance.
     */
    constructor(recordEvent: RecorderEvent) : this(recordEvent._time,recordEvent._eventType,recordEvent._object.clone_2())

    /**
     * Public override of Cloneable.clone that delegates to clone_2, so the copy is built by the
     * copy constructor.
     */
    public override fun clone(): Any {
        return clone_2()
    }

    override fun clone_2(): RecorderEvent {
        return RecorderEvent(this)
    }

    /**
     * Signal payload; clone_2 copies the colour and the level by value.
     */
    class SignalLevelSerializable (
            var color : Int,
            var level : Float
    )  : RecorderEventCloneable(), Serializable {
        constructor(signal : SignalLevelSerializable) : this(signal.color,signal.level)

        public override fun clone(): Any {
            return clone_2()
        }

        override fun clone_2(): SignalLevelSerializable {
            return SignalLevelSerializable(this)
        }
    }

    class LocationSerializable(
            var latitude: Double,
            var longitude: Double,
            var heading: Float,
            var speed: Float,
            var accuracy: Float
    ) : RecorderEventCloneable(), Serializable   {


        constructor(location: LocationSerializable) : this(
                location.latitude,
                location.longitude,
                location.heading,
                location.speed,
                location.accuracy
        )

        public override fun clone(): Any {
            return clone_2()
        }

        override fun clone_2(): LocationSerializable {
            return LocationSerializable(this)
        }
        /**
         * Builds the snapshot from an Android fix, storing its bearing as heading.
         */
        constructor(androidLocation: android.location.Location): this(
                androidLocation.latitude,
                androidLocation.longitude,
                androidLocation.bearing,
                androidLocation.speed,
                androidLocation.accuracy
        )
        /**
         * Rebuilds an Android Location under the provider name "Serializer"; only these five
         * fields are restored, so values such as time and altitude are left at their defaults.
         */
        fun androidLocation(): android.location.Location {
            val androidLocation = android.location.Location("Serializer")
            androidLocation.latitude = latitude
            androidLocation.longitude = longitude
            androidLocation.bearing = heading
            androidLocation.speed = speed
            androidLocation.accuracy = accuracy
            return androidLocation
        }
    }
    /**
     * String payload; clone_2 wraps the same String instance, which is immutable.
     */
    class StringSerialiable(val _string:String) : RecorderEventCloneable(), Serializable{

        public override fun clone(): Any {
            return clone_2()
        }

        override fun clone_2(): StringSerialiable {
            return StringSerialiable(_string)
        }

    }

}
