// Stand-in for the Mapbox Maps SDK (a renderer): the compass plugin, a setting only.
package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView
import com.mapbox.maps.pluginOf

class CompassPlugin {
    var enabled = true
}

val MapView.compass: CompassPlugin
    get() = pluginOf { CompassPlugin() }
