/*
 * Holds a latitude and longitude pair and converts it to and from GeoJSON Points. Those store
 * longitude first, so toPoint and fromPoint swap the order.
 */
package se.bellelix.runbit.map

import com.mapbox.geojson.Point
import com.mapbox.turf.TurfMeasurement

data class MapPoint(val latitude: Double, val longitude: Double) {
    fun distanceTo(latLng: MapPoint): Double {
        return TurfMeasurement.distance(toPoint(), Point.fromLngLat(latLng.longitude, latLng.latitude), "meters")
    }

    fun toPoint(): Point {
        return Point.fromLngLat(longitude, latitude)
    }

    companion object {
        fun fromPoint(point: Point): MapPoint {
            return MapPoint(point.latitude(), point.longitude())
        }
    }
}
