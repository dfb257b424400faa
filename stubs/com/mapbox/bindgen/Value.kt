// Stand-in for the Mapbox Maps SDK (a renderer): bindgen's Value, a style setting's value.
package com.mapbox.bindgen

class Value(val contents: String) {
    override fun toString() = contents
}
