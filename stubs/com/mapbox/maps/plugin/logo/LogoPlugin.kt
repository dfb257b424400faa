// Stand-in for the Mapbox Maps SDK (a renderer): the logo plugin, its settings only.
package com.mapbox.maps.plugin.logo

import com.mapbox.maps.MapView
import com.mapbox.maps.pluginOf

class LogoSettings {
    var marginBottom = 0f
}

class LogoPlugin {
    val settings = LogoSettings()

    fun updateSettings(block: LogoSettings.() -> Unit) = settings.block()
}

val MapView.logo: LogoPlugin
    get() = pluginOf { LogoPlugin() }
