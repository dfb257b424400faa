// Stand-in for the Mapbox Maps SDK (a renderer): a style layer, kept by the Style it is added to.
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.Style

abstract class Layer(val layerId: String)

fun Style.addLayer(layer: Layer) {
    layers.add(layer)
}
