// Stand-in for the Mapbox Maps SDK (a renderer): camera animation; the move ends at once.
package com.mapbox.maps.plugin.animation

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap

fun MapboxMap.easeTo(cameraOptions: CameraOptions) = setCamera(cameraOptions)
