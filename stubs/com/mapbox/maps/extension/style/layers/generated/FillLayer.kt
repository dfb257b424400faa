// Stand-in for the Mapbox Maps SDK (a renderer): a fill layer drawing a source's polygons.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer

/**
 * Sets only expression color and opacity; Mapbox's fill DSL offers many more properties.
 */
interface FillLayerDsl {
    fun fillColor(fillColor: Expression): FillLayer
    fun fillOpacity(fillOpacity: Double): FillLayer
}

class FillLayer(layerId: String, val sourceId: String) : Layer(layerId), FillLayerDsl {
    var fillColor: Expression? = null
        private set
    var fillOpacity: Double? = null
        private set

    override fun fillColor(fillColor: Expression) = apply { this.fillColor = fillColor }
    override fun fillOpacity(fillOpacity: Double) = apply { this.fillOpacity = fillOpacity }
}

fun fillLayer(layerId: String, sourceId: String, block: FillLayerDsl.() -> Unit) = FillLayer(layerId, sourceId).apply(block)
