// Stand-in for the Mapbox Maps SDK (a renderer): a style expression, kept as its operator and arguments.
package com.mapbox.maps.extension.style.expressions.generated

class Expression(val operator: String, val arguments: List<Any>) {
    companion object {
        /** The value of a feature's property. */
        fun get(key: String) = Expression("get", listOf(key))
    }
}
