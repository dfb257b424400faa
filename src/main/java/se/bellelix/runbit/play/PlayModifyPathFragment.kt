/*
 * Lets the user set up a "path" game on two maps, both centered on the location from
 * DataStore.getRouteEngineLocation(). The current RunParameter is read from DataStore, its game is
 * set to "path", and two select views and three sliders then edit that object in place. Each
 * control change writes to the parameter, redraws the map it affects and calls updateViews to
 * bring the controls and subtitle back in line. One map previews randomly placed collectible
 * objects. The other shows the start point with a circle sized by the take distance. Play passes
 * the parameter to the attached context's PlayInterface, and close calls its CloseInterface.
 */
package se.bellelix.runbit.play

import android.content.Context
import android.graphics.BitmapFactory
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.PlayInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.map.MapHelper
import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.model.RunObject
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.views.RunMapView
import se.bellelix.runbit.views.SelectView
import se.bellelix.runbit.views.SliderView

class PlayModifyPathFragment : CacheFragment() {

    /**
     * Set in onAttach only when the context implements the interface. If the context is a
     * CloseInterface but not a PlayInterface, this field is set and playListener stays null.
     */
    private var closeListener: CloseInterface? = null
    private var playListener: PlayInterface? = null
    private var minDistanceSlider: SliderView? = null
    private var takeDistanceSlider: SliderView? = null
    private var collectCountSlider: SliderView? = null
    private var mapView: RunMapView? = null
    private var routeMapView: RunMapView? = null
    private var subtitleView: TextView? = null
    private var edgeSelect: SelectView? = null
    private var middleSelect: SelectView? = null
    /**
     * The object shared with DataStore and edited in place. Most methods dereference it with !!,
     * so it must be loaded before they run.
     */
    private var parameter: RunParameter? = null

    private fun onCloseClicked() {
        closeListener?.close()
    }

    private fun onPlayClicked() {
        // Passes the same object the controls have been editing, not a copy made here.
        playListener?.saveParameters(parameter!!)
    }

    private fun setupRouteMap() {
        // Both views are looked up in onCreateView, so calls made before the view exists do
        // nothing.
        if (routeMapView == null || mapView == null) return

        // Without a route engine location, neither map is set up and nothing is drawn.
        val location = DataStore.getRouteEngineLocation() ?: return

        val ll = Location("ROUTE_ENGINE").apply {
            latitude = location.lat
            longitude = location.lng
        }

        routeMapView?.setup(ll)
        mapView?.setup(ll)

        // Runs after mapView.setup, so the preview objects are placed around the new center.
        placePathObjects()

        // setupRouteMap can run several times for one view (onCreateView, onViewCreated,
        // refreshData, onResume). Clearing first keeps only the latest marker and circle.
        routeMapView?.clearDrawings()

        val object1 = RunObject().apply {
            this.icon = "path_1"
            this.lat = ll.latitude
            this.lng = ll.longitude
        }

        // The radius is takeDistanceStars, which the slider limits to 10–50 and labels in meters.
        routeMapView?.drawCircle(
            parameter!!.takeDistanceStars.toDouble(),
            "path"
        )
        routeMapView?.addRunObject(object1)
        routeMapView?.zoomToCircles()
    }

    fun updateViews() {
        parameter!!.apply {

            // Any other modePath value leaves both select views as they were.
            when (modePath) {
                "edge" -> {
                    middleSelect!!.setMarked(false)
                    edgeSelect!!.setMarked(true)
                }
                "middle" -> {
                    middleSelect!!.setMarked(true)
                    edgeSelect!!.setMarked(false)
                }
            }

            takeDistanceSlider!!.setValue(takeDistanceStars)
            collectCountSlider!!.setValue(collectTotalPath)
            minDistanceSlider!!.setValue(pathDistanceBetweenObjectMin)
            // requireContext throws if the fragment is not attached.
            subtitleView!!.text = getSubtitle(requireContext())

        }
    }

    /**
     * Re-reads the parameter from DataStore, so the controls and maps show the current object, not
     * one edited earlier.
     */
    override fun refreshData() {
        super.refreshData()
        parameter = DataStore.getCurrentParameter()
        parameter?.game = "path"
        updateViews()
        setupRouteMap()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            closeListener = context as CloseInterface
            playListener = context as PlayInterface
        } catch (e: ClassCastException) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Loaded before the sliders are bound because their start values come from it. If it is
        // null, each slider starts at 0.
        parameter = DataStore.getCurrentParameter()
        parameter?.game = "path"

        val view = inflater.inflate(R.layout.play_modify_path_layout, container, false)

        view.findViewById<View>(R.id.btnClose).setOnClickListener {
            onCloseClicked()
        }

        view.findViewById<View>(R.id.btnPlay).setOnClickListener {
            onPlayClicked()
        }

        subtitleView = view.findViewById(R.id.subtitleView)
        // A RunMapView finds its inner map by the app's mapView id, so this map has an id of its own.
        mapView = view.findViewById(R.id.pathMapView)
        routeMapView = view.findViewById(R.id.routeMapView)
        edgeSelect = view.findViewById(R.id.edgeSelect)
        middleSelect = view.findViewById(R.id.middleSelect)
        collectCountSlider = view.findViewById(R.id.collectCountSlider)
        minDistanceSlider = view.findViewById(R.id.minDistanceSlider)
        takeDistanceSlider = view.findViewById(R.id.takeDistanceSlider)

        edgeSelect?.bind(
            getString(R.string.game_path_edge_mode),
            getString(R.string.game_path_edge_mode_description),
            BitmapFactory.decodeResource(resources, R.drawable.ic_path_2),
            View.OnClickListener {
                parameter?.modePath = "edge"
                updateViews()
            }
        )

        middleSelect?.bind(
            getString(R.string.game_path_mid_mode),
            getString(R.string.game_path_mid_mode_description),
            BitmapFactory.decodeResource(resources, R.drawable.ic_path_3),
            View.OnClickListener {
                parameter?.modePath = "middle"
                updateViews()
            }
        )

        // Sets how many objects to collect, from 3 to 20 in steps of 1.
        collectCountSlider?.bind(
            getString(R.string.play_config_collect_count_title),
            getString(R.string.play_config_collect_count_description),
            "3 st",
            "20 st",
            3,
            20,
            parameter?.collectTotalPath ?: 0,
            1
        ) { _, value ->
            parameter?.collectTotalPath = value
            // Regenerates the random layout, so every change gives new positions.
            placePathObjects()
            updateViews()
        }

        minDistanceSlider?.bind(
            getString(R.string.play_config_min_distance_title),
            null,
            "50 m",
            "500 m",
            50,
            500,
            parameter?.pathDistanceBetweenObjectMin ?: 0,
            50
        ) { _, value ->
            parameter?.pathDistanceBetweenObjectMin = value
            // Mid and max are derived from min: choosing 100 gives mid 200 and max 400, which feed
            // the point generation in placePathObjects.
            parameter?.pathDistanceBetweenObjectMid = (value * 2)
            parameter?.pathDistanceBetweenObjectMax = (value * 4)
            placePathObjects()
            updateViews()
        }

        takeDistanceSlider?.bind(
            getString(R.string.play_config_take_distance_title),
            null,
            "10 m",
            "50 m",
            10,
            50,
            parameter?.takeDistanceStars ?: 0,
            5
        ) { _, value ->
            parameter?.takeDistanceStars = value
            // Only the route map changes here; the path objects don't depend on the take distance.
            routeMapView?.drawCircle(value.toDouble(), "path")
            routeMapView?.zoomToCircles()
            updateViews()
        }

        // Syncs the controls and subtitle with the loaded parameter before the view is returned.
        updateViews()
        setupRouteMap()

        return view
    }

    private fun placePathObjects() {
        // Draws nothing until mapView has a location, which setupRouteMap gives it.
        if (!mapView!!.hasLocation) return

        mapView!!.clearDrawings()

        val centerLatitude = mapView!!.currentLocation.latitude
        val centerLongitude = mapView!!.currentLocation.longitude
        val center = MapPoint(centerLatitude, centerLongitude)

        // Holds the accepted points. Twice collectTotalPath candidates are requested, so 10
        // objects means 20 candidates.
        val coinPoints = mutableListOf<MapPoint>()

        // Generate more random points than we need, since some will be too close to each other
        val pathPoints = MapHelper.randomCirclePoints(
            center,
            parameter!!.pathDistanceBetweenObjectMid.toDouble(),
            parameter!!.pathDistanceBetweenObjectMid.toDouble(),
            parameter!!.pathDistanceBetweenObjectMax.toDouble(),
            parameter!!.collectTotalPath * 2
        )

        // Remove the points that are too close to the center or to each other
        for (c in pathPoints) {
            // Filters greedily: a candidate closer than the minimum to the center or to an already
            // accepted point is skipped. With a minimum of 100, a candidate 60 from an accepted
            // point is dropped.
            if (center.distanceTo(c) < parameter!!.pathDistanceBetweenObjectMin) continue
            val tooClose = coinPoints.any { p ->
                p.distanceTo(c) < parameter!!.pathDistanceBetweenObjectMin
            }
            if (!tooClose) coinPoints.add(c)
        }

        // Finally, we shuffle this list, since we want them in random order.
        coinPoints.shuffle()
        // If fewer points passed the filter than collectTotalPath, only that many objects are
        // placed.
        for (i in 0 until parameter!!.collectTotalPath) {
            if (i < coinPoints.size) {
                val cp = coinPoints[i]
                val object1 = RunObject().apply {
                    this.icon = "path_1"
                    this.lat = cp.latitude
                    this.lng = cp.longitude
                }

                mapView?.addRunObject(object1)
            }
        }

        // Fits the view to the objects just added.
        mapView?.zoomToPoints()
    }

    override fun onResume() {
        super.onResume()

        if (routeMapView != null && mapView != null) {
            updateViews()
            // Runs setupRouteMap 500 ms later on the main thread, after updateViews has synced the
            // controls.
            Handler(Looper.getMainLooper()).postDelayed(
                { setupRouteMap() },
                500
            )

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The views were found in onCreateView, which runs just before this, so the route map is
        // set up as soon as the view exists.
        if (routeMapView != null && mapView != null) {
            setupRouteMap()
        }
    }
}
