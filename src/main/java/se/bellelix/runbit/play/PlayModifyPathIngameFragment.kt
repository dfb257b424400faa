/*
 * Lets the player tune a "path" game before starting it: the path mode (edge or middle), the
 * number of points, the minimum spacing between them and the star pickup radius. The fragment
 * holds a RunParameter taken from DataStore when the view is built and again in refreshData. Each
 * slider or selector callback writes into that object and then calls updateControls, which pushes
 * every value back into the widgets and the subtitle. Count and spacing changes re-scatter markers
 * on currentMap; star radius changes redraw the circle on routeMap. setupRouteMaps centres both
 * maps on the DataStore route engine location, and the close and play buttons hand off to the host
 * activity.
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

import java.util.ArrayList
import java.util.Collections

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

class PlayModifyPathIngameFragment : CacheFragment() {

    private var playListener: PlayInterface? = null
    private var closeListener: CloseInterface? = null

    // Routing sliders
    private var starsSlider: SliderView? = null
    private var minDistanceSlider: SliderView? = null
    private var pathCountSlider: SliderView? = null

    // Routing maps
    private var currentMap: RunMapView? = null
    private var routeMap: RunMapView? = null

    // Labels and mode selectors
    private var subtitleView: TextView? = null
    private var edgeSelect: SelectView? = null
    private var middleSelect: SelectView? = null

    /**
     * All control callbacks write into whatever object DataStore returned, and notifyPlay passes
     * that same reference on.
     */
    private var parameter: RunParameter? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Each cast is separate, so a host that implements CloseInterface but not PlayInterface
        // keeps closeListener and leaves playListener null. The exception is swallowed, and
        // because both notify calls use ?., a missing listener turns its button into a no-op.
        try {
            closeListener = context as CloseInterface
            playListener = context as PlayInterface
        } catch (e: ClassCastException) {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        parameter = DataStore.getCurrentParameter()
        // Sets the game type to "path" each time the view is built, whatever game the stored
        // parameter had before.
        parameter?.game = "path"

        // Inflate
        val rootView = inflater.inflate(R.layout.fragment_play_modify_path_ingame, container, false)

        // Bind buttons
        val closeButton = rootView.findViewById<View>(R.id.close_button)
        // Click handlers go through companion functions that take the fragment as an explicit
        // argument.
        closeButton.setOnClickListener { view -> onCloseButtonClick(this, view) }
        val playButton = rootView.findViewById<View>(R.id.play_button)
        playButton.setOnClickListener { view -> onPlayButtonClick(this, view) }

        // Bind controls

        subtitleView = rootView.findViewById(R.id.subtitle_view)

        // Bind maps
        currentMap = rootView.findViewById(R.id.current_map)
        routeMap = rootView.findViewById(R.id.route_map)

        // Bind path
        edgeSelect = rootView.findViewById(R.id.edge_mode_select)
        middleSelect = rootView.findViewById(R.id.middle_mode_select)
        pathCountSlider = rootView.findViewById(R.id.path_count_slider)
        minDistanceSlider = rootView.findViewById(R.id.min_distance_slider)
        starsSlider = rootView.findViewById(R.id.stars_slider)

        // Bind single views
        edgeSelect?.bind(
            getString(R.string.edge_title),
            getString(R.string.edge_description),
            BitmapFactory.decodeResource(resources, R.drawable.edge_mode),
        ) { view -> onEdgeModeClick(this, view) }

        middleSelect?.bind(
            getString(R.string.middle_title),
            getString(R.string.middle_description),
            BitmapFactory.decodeResource(resources, R.drawable.middle_mode),
        ) { view -> onMiddleModeClick(this, view) }

        // Values run from 3 to 20 in steps of 1. When parameter is null the starting value is 0,
        // which is below the slider minimum. A change stores the count, re-scatters the markers
        // and then syncs the labels.
        pathCountSlider?.bind(
            getString(R.string.battle_title_number_of_towers),
            getString(R.string.battle_description_number_of_towers),
            "3 st", // label - from
            "20 st", // label - to
            3, // range - min
            20, // range - max
            parameter?.collectTotalPath ?: 0, // value
            1, // step
        ) { _, value ->
            parameter?.collectTotalPath = value
            refreshPathPoints(this)
            updateControls()
        }

        // The middle and outer radii are derived from the minimum. For example, 100 m gives a
        // middle radius of 200 m and an outer radius of 400 m, and placeRandomPathPoints uses all
        // three.
        minDistanceSlider?.bind(
            getString(R.string.title_min_distance),
            null,
            "50 m", // label - from
            "500 m", // label - to
            50, // range - min
            500, // range - max
            parameter?.pathDistanceBetweenObjectMin ?: 0, // value
            50, // step
        ) { _, value ->
            parameter?.pathDistanceBetweenObjectMin = value
            parameter?.pathDistanceBetweenObjectMid = value * 2
            parameter?.pathDistanceBetweenObjectMax = value * 4
            refreshPathPoints((this))
            updateControls()
        }

        // Only the circle on routeMap is redrawn here, so the markers on currentMap stay where
        // they are.
        starsSlider?.bind(
            getString(R.string.title_stars),
            null,
            "10 m", // label - from
            "50 m", // label - to
            10, // range - min
            50, // range - max
            parameter?.takeDistanceStars ?: 0, // value
            5, // step
        ) { _, value ->
            parameter?.takeDistanceStars = value
            routeMap?.drawCircle(value.toDouble(), "path")
            routeMap?.zoomToCircles()
            updateControls()
        }

        // Update controls
        updateControls()

        // Setup maps
        setupRouteMaps()

        return rootView

    }

    override fun onResume() {
        super.onResume()
        updateControls()
        // Rebuilds the maps 500 ms later on the main thread. setupRouteMaps does nothing while
        // DataStore.getRouteEngineLocation() is null.
        Handler(Looper.getMainLooper()).postDelayed({ refreshRouteDelayed(this) }, 500)
    }

    /**
     * Repeats the parameter load and map setup from onCreateView without rebinding, so the views
     * must already exist when this runs.
     */
    override fun refreshData() {
        super.refreshData()
        parameter = DataStore.getCurrentParameter()
        parameter?.game = "path"
        updateControls()
        setupRouteMaps()
    }

    private fun notifyClose() {
        closeListener?.close()
    }

    private fun notifyPlay() {
        // Throws if DataStore.getCurrentParameter() was null when the view was created or last
        // refreshed.
        playListener?.saveParameters(parameter!!)
    }

    companion object {
        private fun onCloseButtonClick(fragment: PlayModifyPathIngameFragment, view: View) {
            fragment.notifyClose()
        }
        private fun onPlayButtonClick(fragment: PlayModifyPathIngameFragment, view: View) {
            fragment.notifyPlay()
        }
        private fun onEdgeModeClick(fragment: PlayModifyPathIngameFragment, view: View) {
            fragment.parameter?.modePath = "edge"
            fragment.updateControls()
        }
        private fun onMiddleModeClick(fragment: PlayModifyPathIngameFragment, view: View) {
            fragment.parameter?.modePath = "middle"
            fragment.updateControls()
        }
        /**
         * Re-scatters markers only on currentMap; routeMap is left as it is.
         */
        private fun refreshPathPoints(fragment: PlayModifyPathIngameFragment) {
            fragment.placeRandomPathPoints()
        }
        private fun refreshRouteDelayed(fragment: PlayModifyPathIngameFragment) {
            fragment.setupRouteMaps()
        }
    }

    // Setup route map
    private fun setupRouteMaps() {

        // Create engine location
        val engineLocation = DataStore.getRouteEngineLocation() ?: return

        // Setup location
        val location = Location("ROUTE_ENGINE")
        // Both maps are centred on the same engine location. placeRandomPathPoints, called next,
        // reads currentMap.currentLocation, so setup has to happen first.
        location.latitude = engineLocation.lat
        location.longitude = engineLocation.lng
        routeMap!!.setup(location)
        currentMap!!.setup(location)

        // Place route markers
        placeRandomPathPoints()

        // Route engine - clear
        routeMap!!.clearDrawings()

        // Draw start location
        val centerObject = RunObject()
        // The centre marker uses the same "path_1" icon as the scattered points, and the circle
        // drawn around it has a radius of takeDistanceStars metres.
        centerObject.icon = "path_1"
        centerObject.lat = location.latitude
        centerObject.lng = location.longitude
        val meters = parameter!!.takeDistanceStars.toDouble()
        routeMap!!.drawCircle(meters, "path")
        routeMap!!.addRunObject(centerObject)
        routeMap!!.zoomToCircles()
    }

    // Update the labels on all controls
    fun updateControls() {
        // A modePath other than "edge" or "middle" leaves both selectors' marks unchanged.
        parameter!!.let {

            // Mode
            if (it.modePath == "edge") {
                middleSelect!!.setMarked(false)
                edgeSelect!!.setMarked(true)
            } else if (it.modePath == "middle") {
                middleSelect!!.setMarked(true)
                edgeSelect!!.setMarked(false)
            }

            // Stars
            starsSlider!!.setValue(it.takeDistanceStars)

            // Path count
            pathCountSlider!!.setValue(it.collectTotalPath)

            // Min distance
            minDistanceSlider!!.setValue(it.pathDistanceBetweenObjectMin)

            // Subtitle
            subtitleView!!.text = it.getSubtitle(requireContext())
        }
    }

    // Find the current point on the map and create random points around it
    private fun placeRandomPathPoints() {

        // Remove old points
        currentMap!!.clearDrawings()

        // Find current location for the character
        val latitude = currentMap!!.currentLocation.latitude
        val longitude = currentMap!!.currentLocation.longitude
        val originPoint = MapPoint(latitude, longitude)

        // Temporary accepted points list
        val pointList = ArrayList<MapPoint>()

        // Add points around within parameters
        val pathCount: Int = parameter!!.collectTotalPath
        // Only pathDistanceBetweenObjectMin filters candidates. The middle and outer distances are
        // read from the parameter as the minDistance slider set them, or as stored if the slider
        // was never moved.
        val minDistance = parameter!!.pathDistanceBetweenObjectMin.toDouble()
        val midDistance = parameter!!.pathDistanceBetweenObjectMid.toDouble()
        val maxDistance = parameter!!.pathDistanceBetweenObjectMax.toDouble()
        // Twice as many candidates as needed are generated to leave room for rejections. For
        // example, 5 path points gives 10 candidates.
        val randomReserve: Int = pathCount * 2
        val randomList =
            MapHelper.randomCirclePoints(
                originPoint,
                midDistance,
                midDistance,
                maxDistance,
                randomReserve,
            )
        for (point in randomList) {

            // Check if new point is at least min distance from origin
            val distanceToOriginPoint = originPoint.distanceTo(point)
            // A candidate is kept only if it is at least minDistance from the origin and from
            // every point already accepted. With a 100 m minimum, a candidate 80 m from the origin
            // is dropped, and so is one 150 m out that lies 60 m from an accepted point.
            var acceptPoint = distanceToOriginPoint >= minDistance

            // Check if new point is at least min distance from other points
            for (pointB in pointList) {
                val distance: Double = pointB.distanceTo(point)
                if (distance < minDistance) {
                    acceptPoint = false
                    break
                }
            }

            // Add if accepted
            if (acceptPoint) {
                // Acceptance is greedy in candidate order, so earlier candidates can block later
                // ones that would otherwise fit.
                pointList.add(point)
            }
        }

        // Shuffle
        Collections.shuffle(pointList)

        // Add points within config
        for (i in 0 until pathCount) {
            // When fewer points were accepted than pathCount, the map shows fewer markers and no
            // new candidates are drawn. For example, a count of 5 with only 3 accepted gives 3
            // markers.
            if (i < pointList.size) {

                // Random map point
                val nextPoint: MapPoint = pointList[i]

                // Add path object
                val pathObject = RunObject()
                // After the shuffle, the first pathCount entries form a random subset of the
                // accepted points.
                pathObject.icon = "path_1"
                pathObject.lat = nextPoint.latitude
                pathObject.lng = nextPoint.longitude
                currentMap?.addRunObject(pathObject)
            }
        }

        // Zoom to points
        currentMap?.zoomToPoints()
    }
}
