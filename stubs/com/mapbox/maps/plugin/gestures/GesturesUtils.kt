// Stand-in for the Mapbox Maps SDK (a renderer): the gestures plugin. It keeps its settings and
// listeners; a test calls the listeners for a drag or a tap.
@file:JvmName("GesturesUtils")
package com.mapbox.maps.plugin.gestures

import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.pluginOf

class GesturesPlugin {
    var rotateEnabled = true
    var pitchEnabled = true
    val onMoveListeners = ArrayList<OnMoveListener>()
    val onMapClickListeners = ArrayList<OnMapClickListener>()
}

interface OnMoveListener {
    fun onMoveBegin(detector: MoveGestureDetector)
    fun onMove(detector: MoveGestureDetector): Boolean
    fun onMoveEnd(detector: MoveGestureDetector)
}

fun interface OnMapClickListener {
    fun onMapClick(point: Point): Boolean
}

val MapView.gestures: GesturesPlugin
    get() = pluginOf { GesturesPlugin() }

fun MapboxMap.addOnMoveListener(listener: OnMoveListener) {
    mapView.gestures.onMoveListeners.add(listener)
}

fun MapboxMap.addOnMapClickListener(listener: OnMapClickListener) {
    mapView.gestures.onMapClickListeners.add(listener)
}
