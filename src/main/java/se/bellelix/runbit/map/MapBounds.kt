/*
 * Grows a latitude/longitude box over the included points and converts it to Mapbox
 * CoordinateBounds. All four limits stay null until the first point, so an empty box yields null
 * rather than a degenerate rectangle.
 */
package se.bellelix.runbit.map

import com.mapbox.geojson.Point
import com.mapbox.maps.CoordinateBounds

class MapBounds {
    private var minLat: Double? = null
    private var maxLat: Double? = null
    private var minLng: Double? = null
    private var maxLng: Double? = null


    fun include(point: MapPoint) {
        val lat = point.latitude
        val lng = point.longitude
        // The first point sets each limit. After that, for example, latitudes 59.3 then 59.1 give
        // a minLat of 59.1 and a maxLat of 59.3.
        minLat = minLat?.let { minOf(lat, it) } ?: lat
        maxLat = maxLat?.let { maxOf(lat, it) } ?: lat
        minLng = minLng?.let { minOf(lng, it) } ?: lng
        maxLng = maxLng?.let { maxOf(lng, it) } ?: lng
    }

    fun includeAll(points: ArrayList<MapPoint>) {
        for (p in points) include(p)
    }

    fun toCoordinateBounds(): CoordinateBounds? {
        // Negative values are valid for Longitude (West) and Latitude (South)
        val minLng = this.minLng
        val maxLng = this.maxLng
        val minLat = this.minLat
        val maxLat = this.maxLat

        if (minLng == null || maxLng == null || minLat == null || maxLat == null) {
            return null
        }

        val southwest = Point.fromLngLat(minLng, minLat)
        val northeast = Point.fromLngLat(maxLng, maxLat)
        return CoordinateBounds(southwest, northeast)
    }
}
