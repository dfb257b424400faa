// Stand-in for the Mapbox Maps SDK (a renderer): camera values (options, bounds, state, insets).
package com.mapbox.maps

import com.mapbox.geojson.Point

class CameraOptions internal constructor(val center: Point?, val zoom: Double?, val bearing: Double?, val pitch: Double?) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null
        private var bearing: Double? = null

        fun center(center: Point?) = apply { this.center = center }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun bearing(bearing: Double?) = apply { this.bearing = bearing }
        /**
         * Pitch is always null, because this builder has no pitch setter, unlike the Mapbox
         * builder, which has pitch, padding and anchor.
         */
        fun build() = CameraOptions(center, zoom, bearing, null)
    }
}

class CameraBoundsOptions internal constructor(val maxZoom: Double?) {
    class Builder {
        private var maxZoom: Double? = null

        fun maxZoom(maxZoom: Double?) = apply { this.maxZoom = maxZoom }
        fun build() = CameraBoundsOptions(maxZoom)
    }
}

data class CameraState(val center: Point, val zoom: Double, val bearing: Double, val pitch: Double)

data class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

data class CoordinateBounds(val southwest: Point, val northeast: Point) {
    fun center(): Point = Point.fromLngLat(
        (southwest.longitude() + northeast.longitude()) / 2, (southwest.latitude() + northeast.latitude()) / 2
    )
}
