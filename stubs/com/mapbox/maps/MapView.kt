// Stand-in for the Mapbox Maps SDK (a renderer): the map view. It draws no map; its MapboxMap and
// plugins keep what the app draws and sets, for a run or a test to read.
package com.mapbox.maps

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MapView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val mapboxMap = MapboxMap(this)

    /** The plugins made so far (gestures, annotations...), one of each class. */
    internal val plugins = HashMap<Class<*>, Any>()
}

internal inline fun <reified T : Any> MapView.pluginOf(make: () -> T): T = plugins.getOrPut(T::class.java, make) as T
