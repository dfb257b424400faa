// Stand-in for the Mapbox Maps SDK (a renderer): a loaded style. It keeps the images, sources and
// layers added to it.
package com.mapbox.maps

import android.graphics.Bitmap
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source

class Style(val styleURI: String) {
    val images = HashMap<String, Bitmap>()
    /** Source id -> source; a GeoJsonSource keeps its data. */
    val sources = LinkedHashMap<String, Source>()
    val layers = ArrayList<Layer>()

    fun addImage(imageId: String, bitmap: Bitmap) {
        images[imageId] = bitmap
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
