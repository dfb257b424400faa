// Stand-in for the Mapbox Maps SDK (a renderer): the attribution plugin, its settings only.
package com.mapbox.maps.plugin.attribution

import com.mapbox.maps.MapView
import com.mapbox.maps.pluginOf

class AttributionSettings {
    var marginBottom = 0f
}

class AttributionPlugin {
    val settings = AttributionSettings()

    fun updateSettings(block: AttributionSettings.() -> Unit) = settings.block()
}

val MapView.attribution: AttributionPlugin
    get() = pluginOf { AttributionPlugin() }
