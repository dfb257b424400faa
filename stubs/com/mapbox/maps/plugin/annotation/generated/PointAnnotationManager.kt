// Stand-in for the Mapbox Maps SDK (a renderer): point annotations (markers with an icon image).
package com.mapbox.maps.plugin.annotation.generated

import com.google.gson.JsonElement
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.AnnotationManager
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

/**
 * Unlike Mapbox, symbolSortKey and isDraggable are fixed at creation, and the options offer only
 * data, point, icon image, sort key and draggable.
 */
class PointAnnotation internal constructor(
    var point: Point,
    var iconImage: String?,
    val symbolSortKey: Double?,
    val isDraggable: Boolean,
    private val data: JsonElement?
) {
    fun getData() = data
}

class PointAnnotationOptions {
    private var data: JsonElement? = null
    private var point: Point? = null
    private var iconImage: String? = null
    private var symbolSortKey: Double? = null
    private var draggable = false

    fun withData(data: JsonElement) = apply { this.data = data }
    fun withPoint(point: Point) = apply { this.point = point }
    fun withIconImage(iconImage: String) = apply { this.iconImage = iconImage }
    fun withSymbolSortKey(symbolSortKey: Double) = apply { this.symbolSortKey = symbolSortKey }
    fun withDraggable(draggable: Boolean) = apply { this.draggable = draggable }

    internal fun build() = PointAnnotation(point!!, iconImage, symbolSortKey, draggable, data)
}

fun interface OnPointAnnotationClickListener {
    fun onAnnotationClick(annotation: PointAnnotation): Boolean
}

class PointAnnotationManager : AnnotationManager<PointAnnotation>() {
    /** A test calls these for a tap on a marker. */
    val clickListeners = ArrayList<OnPointAnnotationClickListener>()

    fun create(option: PointAnnotationOptions) = add(option.build())

    fun addClickListener(listener: OnPointAnnotationClickListener) {
        clickListeners.add(listener)
    }
}

fun AnnotationPlugin.createPointAnnotationManager() = PointAnnotationManager().also { managers.add(it) }
