package se.bellelix.runbit.map

import android.content.res.Configuration
import android.content.res.Resources
import android.util.Log
import com.mapbox.bindgen.Value
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style
import se.bellelix.runbit.Constants
import java.util.Random
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

object MapHelper {
    /**
     * Night mode maps to the "night" light preset; undefined or any other value falls back to
     * "day". A null map skips both the preset and the style load.
     */
    fun applyDayNightStyle(resources: Resources, mapboxMap: MapboxMap?, onSuccessListener: Style.OnStyleLoaded?) {
        val lightMode: String = when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> "night"
            Configuration.UI_MODE_NIGHT_NO -> "day"
            Configuration.UI_MODE_NIGHT_UNDEFINED -> "day"
            else -> "day"
        }
        Log.e("MapStyle", "lightMode: $lightMode")
        // The preset belongs to the loaded style, so it is set once loadStyle has replaced the old one.
        mapboxMap?.loadStyle(Constants.styleUrl) { style ->
            mapboxMap.setStyleImportConfigProperty("basemap", "lightPreset", Value(lightMode))
            onSuccessListener?.onStyleLoaded(style)
        }
    }

    /**
     * Initial great-circle bearing from start to end, in degrees clockwise from north, within [0,
     * 360).
     */
    fun computeBearing(startLat: Double, startLng: Double, endLat:Double, endLng: Double): Double {
        val startLatRadians = Math.toRadians(startLat)
        val endLatRadians = Math.toRadians(endLat)
        val diffLngRadians = Math.toRadians(endLng - startLng)
        val y = sin(diffLngRadians) * cos(endLatRadians)
        val x = cos(startLatRadians) * sin(endLatRadians) -
                sin(startLatRadians) * cos(endLatRadians) * cos(diffLngRadians)
        val bearingRadians = atan2(y, x)
        var bearing = Math.toDegrees(bearingRadians)
        // atan2 gives -180..180 degrees; adding 360 and taking the remainder turns -90 into 270
        // and leaves 90 as 90.
        bearing = (bearing + 360) % 360
        return bearing
    }

    /**
     * pointCount is the number of points asked for; the step is 360/pointCount in whole degrees,
     * so 40 gives step 9 and 40 points. Uneven counts leave a wider last gap, e.g. 7 gives step 51
     * and 7 points, and some give more points, e.g. 50 gives step 7 and 51 points. pointCount 0
     * throws on the integer division.
     */
    fun circlePoints(center: MapPoint, radiusM: Double, pointCount: Int = 40): ArrayList<MapPoint> {
        val step = 360/pointCount
        val n = floor(360.0/step).toInt()
        // Mean Earth radius in metres; d is the radius as an angle in radians on that sphere.
        val R = 6371000.0
        val d = radiusM / R
        val lat1Deg = center.latitude
        val lng1Deg = center.longitude
        val lat1Rad = lat1Deg * Math.PI / 180.0
        val lng1Rad = lng1Deg * Math.PI / 180.0

        val p = arrayListOf<MapPoint>()
        for (i in 0 until n) {
            val brng = (i * step % 360) * Math.PI / 180.0
            // Destination point on a sphere from the centre, a bearing and an angular distance.
            // Longitude is not wrapped, so near ±180 it can fall outside that range.
            val lat2Rad = asin(sin(lat1Rad) * cos(d) + cos(lat1Rad) * sin(d) * cos(brng))
            val lng2Rad = lng1Rad + atan2(sin(brng) * sin(d) * cos(lat1Rad), cos(d) - sin(lat1Rad) * sin(lat2Rad))

            val lat2Deg = lat2Rad * 180.0 / Math.PI
            val lng2Deg = lng2Rad * 180.0 / Math.PI
            p.add(MapPoint(lat2Deg, lng2Deg))
        }
        return p
    }

    fun randomCirclePoints(center: MapPoint, radiusM: Double, radiusMinM: Double, radiusMaxM: Double, pointCount: Int): ArrayList<MapPoint> {
        val step = 360/pointCount
        val n = floor(360.0/step).toInt()
        val R = 6371000.0
        val d = radiusM / R
        val lat1Deg = center.latitude
        val lng1Deg = center.longitude
        val lat1Rad = lat1Deg * Math.PI / 180.0
        val lng1Rad = lng1Deg * Math.PI / 180.0

        val random = Random()
        // Random start angle 0..359 so the ring does not always begin due north.
        val z = random.nextInt(360)

        var dd = d
        val p = arrayListOf<MapPoint>()
        for (i in 0 until n) {
            val brng = ((i*step + z) % 360) * Math.PI / 180.0
            val lat2Rad = asin(sin(lat1Rad) * cos(dd) + cos(lat1Rad) * sin(dd) * cos(brng))
            val lng2Rad = lng1Rad + atan2(sin(brng) * sin(dd) * cos(lat1Rad), cos(dd) - sin(lat1Rad) * sin(lat2Rad))

            val lat2Deg = lat2Rad * 180.0 / Math.PI
            val lng2Deg = lng2Rad * 180.0 / Math.PI
            p.add(MapPoint(lat2Deg, lng2Deg))
            // Point 0 uses radiusM; every later point gets a new radius drawn from [radiusMinM,
            // radiusMaxM), in metres.
            dd = (radiusMinM + random.nextDouble() * (radiusMaxM-radiusMinM)) / R
        }
        return p
    }
}
