/*
 * Stores a run position as latitude, longitude and altitude, plus a flag saying whether a position
 * was ever assigned. Every constructor except the empty one sets the flag, and so do both set
 * overloads, so valid() tells a blank placeholder apart from a real fix.
 */
package se.bellelix.runbit.model

import android.location.Location

import se.bellelix.runbit.map.MapPoint

class RunLocation {
    var lat = 0.0
        private set
    var lng = 0.0
        private set
    var alt = 0.0
        private set
    /**
     * Stays false only for the empty constructor until set is called, so toString then reports not
     * valid.
     */
    private var isSet = false

    constructor() {}
    fun set(lat: Double, lng: Double, alt: Double) {
        this.lat = lat
        this.lng = lng
        this.alt = alt
        isSet = true
    }

    /**
     * Altitude stays 0.0 here, because only latitude and longitude are given.
     */
    constructor(lat: Double, lng: Double) {
        this.lat = lat
        this.lng = lng
        isSet = true
    }

    fun set(location: Location) {
        this.lat = location.latitude
        this.lng = location.longitude
        this.alt = location.altitude
        isSet = true
    }

    constructor(lat: Double, lng: Double, alt: Double) {
        this.lat = lat
        this.lng = lng
        this.alt = alt
        isSet = true
    }

    val mapPoint: MapPoint
        get() = MapPoint(this.lat, this.lng)

    constructor(location: Location) {
        set(location)
        isSet = true
    }

    override fun toString(): String {
        return "{" +
                "lat=" + lat +
                ", lng=" + lng +
                ", " + (if (isSet) "valid" else "not valid") +
                '}'
    }

    fun valid(): Boolean {
        return isSet
    }

}
