// Stand-in for the Mapbox Maps SDK (a renderer): polyline annotations (lines through points).
package com.mapbox.maps.plugin.annotation.generated

import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.AnnotationManager
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

/**
 * Unlike Mapbox, lineColor, lineWidth and isDraggable are fixed at creation; only points can
 * change afterwards.
 */
class PolylineAnnotation internal constructor(
    var points: List<Point>,
    val lineColor: String?,
    val lineWidth: Double?,
    val isDraggable: Boolean
)

class PolylineAnnotationOptions {
    private var points: List<Point> = emptyList()
    private var lineColor: String? = null
    private var lineWidth: Double? = null
    private var draggable = false

    fun withPoints(points: List<Point>) = apply { this.points = points }
    fun withLineColor(lineColor: String) = apply { this.lineColor = lineColor }
    fun withLineWidth(lineWidth: Double) = apply { this.lineWidth = lineWidth }
    fun withDraggable(draggable: Boolean) = apply { this.draggable = draggable }

    internal fun build() = PolylineAnnotation(points, lineColor, lineWidth, draggable)
}

class PolylineAnnotationManager : AnnotationManager<PolylineAnnotation>() {
    /** The dash pattern of every line of this manager; null draws them solid. */
    var lineDasharray: List<Double>? = null

    fun create(option: PolylineAnnotationOptions) = add(option.build())
}

fun AnnotationPlugin.createPolylineAnnotationManager() = PolylineAnnotationManager().also { managers.add(it) }
