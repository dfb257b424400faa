/*
 * Draws up to three named polylines on a map view: a nearest path and a game path, both dashed,
 * and a solid player path. Each key holds one live annotation in a shared HashMap. A repeated draw
 * for a key moves the existing line instead of adding a second one. clearNearest and clearAll drop
 * entries, so the next draw for those keys creates a fresh line.
 */
package se.bellelix.runbit.map

import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotation
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPolylineAnnotationManager

class MapPathsDrawer(mapView: MapView) {
    private val pathManager: PolylineAnnotationManager = mapView.annotations.createPolylineAnnotationManager()
    private val playerManager: PolylineAnnotationManager = mapView.annotations.createPolylineAnnotationManager()

    /**
     * Keyed only by "nearest", "game" and "player". Each value was created by the manager that its
     * draw method passes.
     */
    private val annotations = HashMap<String, PolylineAnnotation>()

    init {
        // This dash array applies to every line this manager draws, that is the nearest and game
        // paths. Lengths are in line widths: dashes 2 widths long with gaps of 0.8 widths.
        // playerManager gets no dash array, so the player line is solid.
        pathManager.lineDasharray = listOf(2.0, 0.8)
    }

    private fun removePath(manager: PolylineAnnotationManager, key: String) {
        annotations[key]?.let {
            manager.delete(it)
        }
        annotations.remove(key)
    }

    private fun updatePath(manager: PolylineAnnotationManager, key: String, path: ArrayList<MapPoint>, color: String) {
        val newPath: ArrayList<Point> = ArrayList(path.size)
        path.iterator().forEach {
            newPath.add(it.toPoint())
        }

        // An existing line only has its points replaced and color is not used on this branch.
        // Redrawing a key in a new colour therefore keeps the old colour until the key is removed.
        annotations[key]?.let {
            it.points = newPath
            manager.update(it)
        } ?: run {
            val polyLineAnnotationOptions: PolylineAnnotationOptions = PolylineAnnotationOptions()
                .withPoints(newPath)
                .withLineColor(color)
                .withLineWidth(5.0)
                .withDraggable(false)

            annotations[key] = manager.create(polyLineAnnotationOptions)
        }
    }

    fun clearAll() {
        // Each annotation is passed to the delete of both managers, since the map does not record
        // which manager created it. The map is emptied afterwards.
        annotations.values.iterator().forEach {
            pathManager.delete(it)
            playerManager.delete(it)
        }
        annotations.clear()
    }

    fun clearNearest() {
        removePath(pathManager, "nearest")
    }

    fun drawNearestPath(path: ArrayList<MapPoint>, color: String) {
        updatePath(pathManager, "nearest", path, color)
    }

    fun drawGamePath(path: ArrayList<MapPoint>) {
        updatePath(pathManager, "game", path, "#f6a9a8")
    }

    fun drawPlayerPath(path: ArrayList<MapPoint>) {
        updatePath(playerManager, "player", path, "#EC644E")
    }

    companion object {

    }
}
