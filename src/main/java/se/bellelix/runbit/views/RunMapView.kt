/*
 * Shows a map on which run objects are drawn as points and a colored radius circle is drawn around
 * the current location. init prepares the map and loads its style asynchronously. The points
 * drawer, circles drawer and camera handler are created only in the style callback, so calls made
 * before then do nothing through their safe calls. setup must give a location before drawCircle
 * draws anything.
 */
package se.bellelix.runbit.views

import android.content.Context
import android.location.Location
import android.util.AttributeSet
import android.widget.FrameLayout
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.R
import com.mapbox.maps.Style
import kotlin.random.Random
import se.bellelix.runbit.Constants
import se.bellelix.runbit.map.MapCameraHandler
import se.bellelix.runbit.map.MapCirclesDrawer
import se.bellelix.runbit.map.MapLoader
import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.map.MapPointsDrawer
import se.bellelix.runbit.model.RunObject

class RunMapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** Set through setup; until then hasLocation is false and drawCircle draws nothing. */
    lateinit var currentLocation: Location
    /**
     * Tests whether the lateinit field has been set, so drawCircle can check it without throwing.
     */
    val hasLocation get() = ::currentLocation.isInitialized
    /**
     * Null until onStyleLoaded runs.
     */
    private var pointsDrawer: MapPointsDrawer? = null
    private var circlesDrawer: MapCirclesDrawer? = null
    private var cameraHandler: MapCameraHandler? = null
    var mapView: MapView
    private var mapboxMap: MapboxMap? = null

    init {
        inflate(context, se.bellelix.runbit.R.layout.view_run_map, this)

        mapView = findViewById<MapView>(R.id.mapView)
        mapboxMap = MapLoader.prepareMap(mapView)
        // The style loads in the background; the lambda receives the loaded Style once it is
        // ready.
        mapboxMap?.loadStyle(Constants.styleUrl) { onStyleLoaded(this, it) }
    }

    private fun onStyleLoaded(runMapView: RunMapView, style: Style) {
        // The circles drawer is built from the style, while the points drawer and the camera
        // handler use the map view and the map.
        runMapView.circlesDrawer = MapCirclesDrawer(style)
        runMapView.pointsDrawer = MapPointsDrawer(mapView)
        runMapView.cameraHandler = MapCameraHandler(mapboxMap)

        MapLoader.addImages(runMapView.resources, style)
    }

    fun addRunObject(runObject: RunObject) {
        // Overwrites any existing id with a random value from 0 to 9999, so two objects can
        // receive the same id.
        runObject.id = Random.nextInt(10000).toString()
        pointsDrawer?.addRunObject(runObject)
    }

    fun zoomToPoints() {
        // Does nothing when there are no bounds or before the style has loaded.
        pointsDrawer?.centerObjectsBounds?.let { cameraHandler?.fitBounds(it) }
    }

    fun zoomToCircles() {
        // "display_radius" is the same key that drawCircle uses, so this zooms to that circle.
        circlesDrawer?.getCircleBounds("display_radius")?.let { cameraHandler?.fitBounds(it) }
    }

    fun clearDrawings() {
        pointsDrawer?.clearObjects()
        // refresh follows clear so the map redraws without the circle.
        circlesDrawer?.clear()
        circlesDrawer?.refresh()
    }

    fun drawCircle(radius: Double, type: String?) {
        if (!hasLocation) return
        // This color is the default, used for any type not matched below, null included.
        var color = "#ffbb34"

        when (type) {
            "monsters" -> color = "#EC644E"
            "path" -> color = "#67B670"
            "animals" -> color = "#33b5e5"
        }

        circlesDrawer?.putCircle(
            "display_radius",
            MapPoint(currentLocation.latitude, currentLocation.longitude),
            radius,
            color
        )

        // The circle is put first and then drawn with refresh.
        circlesDrawer?.refresh()
    }

    fun setup(location: Location) {
        currentLocation = location
        mapView.isEnabled = false
    }
}
