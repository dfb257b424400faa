// Stand-in for the Mapbox Maps SDK (a renderer): the map of a MapView. loadStyle calls back at
// once with a new Style; the camera is kept in cameraState (animations end at once).
package com.mapbox.maps

import com.mapbox.bindgen.Value
import com.mapbox.geojson.Point
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.tan

@RequiresOptIn
annotation class MapboxExperimental

class MapboxMap internal constructor(internal val mapView: MapView) {
    /** The style loaded last, null before the first loadStyle. */
    var style: Style? = null
        private set
    /** "importId/config" -> value, as set by setStyleImportConfigProperty; a newly loaded style starts without any. */
    val styleImportConfig = HashMap<String, Value>()
    var cameraBounds = CameraBoundsOptions.Builder().build()
        private set
    var cameraState = CameraState(Point.fromLngLat(0.0, 0.0), 0.0, 0.0, 0.0)
        private set

    private val maxZoom get() = cameraBounds.maxZoom ?: 22.0

    fun loadStyle(style: String, onStyleLoaded: Style.OnStyleLoaded?) {
        val loaded = Style(style)
        this.style = loaded
        styleImportConfig.clear()
        onStyleLoaded?.onStyleLoaded(loaded)
    }

    fun setStyleImportConfigProperty(importId: String, config: String, value: Value) {
        styleImportConfig["$importId/$config"] = value
    }

    fun setBounds(options: CameraBoundsOptions) {
        cameraBounds = options
        setCamera(CameraOptions.Builder().build())
    }

    /** Options left null keep the camera's current value; zoom stays within the bounds. */
    fun setCamera(cameraOptions: CameraOptions) {
        val old = cameraState
        cameraState = CameraState(
            cameraOptions.center ?: old.center,
            (cameraOptions.zoom ?: old.zoom).coerceIn(0.0, maxZoom),
            cameraOptions.bearing ?: old.bearing,
            cameraOptions.pitch ?: old.pitch
        )
    }

    /** The camera that shows the bounds inside the view less the padding (bearing is not applied). */
    fun cameraForCoordinateBounds(bounds: CoordinateBounds, boundsPadding: EdgeInsets?, bearing: Double?, pitch: Double?): CameraOptions {
        val pad = boundsPadding ?: EdgeInsets(0.0, 0.0, 0.0, 0.0)
        val metrics = mapView.resources.displayMetrics
        // The room inside the padding, in dp; a view not laid out yet counts as the whole screen.
        val width = ((if (mapView.width > 0) mapView.width else metrics.widthPixels) - pad.left - pad.right) / metrics.density
        val height = ((if (mapView.height > 0) mapView.height else metrics.heightPixels) - pad.top - pad.bottom) / metrics.density
        val sw = bounds.southwest
        val ne = bounds.northeast
        val south = mercatorY(sw.latitude())
        val north = mercatorY(ne.latitude())
        // Web Mercator: the world is 512 dp wide at zoom 0 and doubles with each zoom level.
        val zoom = log2(min(width * 360 / (ne.longitude() - sw.longitude()), height / (south - north)) / 512)
        val centerLat = Math.toDegrees(2 * atan(exp(PI * (1 - south - north))) - PI / 2)
        val center = Point.fromLngLat((sw.longitude() + ne.longitude()) / 2, centerLat)
        return CameraOptions(center, zoom.coerceIn(0.0, maxZoom), bearing, pitch)
    }

    /** 0 at the north edge of the world, 1 at the south edge. */
    private fun mercatorY(lat: Double) = (1 - ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / PI) / 2
}
