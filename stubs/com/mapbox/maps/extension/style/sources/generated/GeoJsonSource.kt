// Stand-in for the Mapbox Maps SDK (a renderer): a GeoJSON source; `data` is what it shows.
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.GeoJson
import com.mapbox.maps.extension.style.sources.Source

class GeoJsonSource(id: String) : Source(id) {
    var data: GeoJson? = null
        private set

    fun featureCollection(value: FeatureCollection) = apply { data = value }
}

fun geoJsonSource(id: String) = GeoJsonSource(id)
