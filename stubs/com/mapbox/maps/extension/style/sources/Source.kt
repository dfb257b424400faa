// Stand-in for the Mapbox Maps SDK (a renderer): a style source, kept by the Style it is added to.
package com.mapbox.maps.extension.style.sources

import com.mapbox.maps.Style

abstract class Source(val sourceId: String)

fun Style.addSource(source: Source) {
    sources[source.sourceId] = source
}
