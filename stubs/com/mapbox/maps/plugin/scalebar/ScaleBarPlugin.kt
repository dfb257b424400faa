// Stand-in for the Mapbox Maps SDK (a renderer): the scale bar plugin, a setting only.
package com.mapbox.maps.plugin.scalebar

import com.mapbox.maps.MapView
import com.mapbox.maps.pluginOf

class ScaleBarPlugin {
    var enabled = true
}

val MapView.scalebar: ScaleBarPlugin
    get() = pluginOf { ScaleBarPlugin() }
