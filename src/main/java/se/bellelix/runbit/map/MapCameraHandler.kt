package se.bellelix.runbit.map

import com.mapbox.maps.CameraBoundsOptions
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.animation.easeTo

/**
 * Handles camera movement and bounds for the map.
 */
class MapCameraHandler(private var map: MapboxMap?) {
    
    companion object {
        private const val PADDING_DEFAULT = 100.0
        private const val MAX_ZOOM = 18.0
        private const val ZOOM_DELTA = 0.5
    }
    
    /**
     * Caps camera zoom at MAX_ZOOM on the map. zoomBy also clamps to the same value.
     */
    init {
        val maxBounds = CameraBoundsOptions.Builder()
            .maxZoom(MAX_ZOOM)
            .build()
        map?.setBounds(maxBounds)
    }
        
    /**
     * Fits the camera to the given bounds with specified padding.
     */
    fun fitBounds(bounds: MapBounds, padding: Double = PADDING_DEFAULT) {
        val currentMap = map ?: return // Silent ignore if map not ready
        val bb = bounds.toCoordinateBounds() ?: return
        // Padding is equal on all four sides. The two nulls leave bearing and pitch unspecified.
        val cameraOptions = currentMap.cameraForCoordinateBounds(
            bb, 
            EdgeInsets(padding, padding, padding, padding),
            null,
            null
        )
        
        // With no options returned, the camera stays where it is.
        cameraOptions?.let {
            currentMap.setCamera(it)
        }
    }
    
    /**
     * Follows the player based on heading.
     */
    fun followPlayer(player: PlayerPosition, animate: Boolean, useFollowZoom: Boolean) {
        // With no last point, the camera does not move.
        player.lastPoint?.let { lastPos ->
            moveCamera(lastPos, player.lastSegmentBearing, animate, useFollowZoom)
        }
    }
    
    /**
     * Moves camera to given position.
     */
    fun moveCamera(position: MapPoint, heading: Double, animate: Boolean, useFollowZoom: Boolean) {
        // Follow mode uses a fixed zoom of 15.5. Otherwise the current zoom is kept, and nothing
        // happens while the map is null.
        val zoom = if (useFollowZoom) {
            15.5
        } else {
            map?.cameraState?.zoom ?: return // Silent ignore if map not ready
        }
        val cameraOptions = CameraOptions.Builder()
            .center(position.toPoint())
            .zoom(zoom)
            .bearing(heading)
            .build()

        // easeTo animates the move, and setCamera jumps at once.
        if (animate) {
            map?.let { it.easeTo(cameraOptions) }
        } else {
            map?.setCamera(cameraOptions)
        }
    }
    
    /**
     * Zooms the map by a delta value.
     */
    private fun zoomBy(delta: Double) {
        val currentMap = map ?: return // Silent ignore if map not ready
        val cameraState = currentMap.cameraState ?: return // Silent ignore if camera state not ready
        // Clamped only from above. For example, zoom 17.8 + 0.5 gives 18.0.
        val newZoom = minOf(MAX_ZOOM, cameraState.zoom + delta)
        val cameraOptions = CameraOptions.Builder()
            .zoom(newZoom)
            .build()
        currentMap.easeTo(cameraOptions)
    }
    
    /**
     * Each call changes zoom by 0.5 level.
     */
    fun zoomIn() = zoomBy(ZOOM_DELTA)
    fun zoomOut() = zoomBy(-ZOOM_DELTA)
}
