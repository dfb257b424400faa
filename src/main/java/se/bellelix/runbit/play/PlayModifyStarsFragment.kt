/*
 * Edits the stars game settings held in a RunParameter and previews them on two maps. The
 * parameter comes from DataStore with its game set to "stars", and every mode button, slider and
 * toggle writes straight into it. Each of those controls then calls updateViews, which re-marks
 * the modes and shows the matching controls from the parameter. updateStarsMap centres both maps
 * on the route engine location, scatters stars on locationMapView and shows the take-distance
 * circle on starsMapView. The play button passes the edited parameter to
 * PlayInterface.saveParameters, and the close button calls CloseInterface.close.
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
import se.bellelix.runbit.views.YesNoView

class PlayModifyStarsFragment : CacheFragment() {

    /**
     * Both callbacks come from the host context in onAttach and stay null when it lacks the
     * interface, which makes the play and close buttons do nothing.
     */
    private var playCallback: PlayInterface? = null
    private var closeCallback: CloseInterface? = null
    private var collectModeSelect: SelectView? = null
    private var timelimitModeSelect: SelectView? = null
    private var deltaTimeModeSelect: SelectView? = null

    private var collectTotalSlider: SliderView? = null
    private var totalTimeSlider: SliderView? = null
    private var checkpointTimeSlider: SliderView? = null

    private var starsDistanceSlider: SliderView? = null
    private var takeDistanceSlider: SliderView? = null

    private var restartTimerToggle: YesNoView? = null

    private var locationMapView: RunMapView? = null
    private var starsMapView: RunMapView? = null

    private var subtitleView: TextView? = null

    /**
     * Shared state edited by every control. The !! uses throw if DataStore handed back null.
     */
    private var parameter: RunParameter? = null

    private fun updateStarsMap() {

        // Returns without touching either map when the route engine has no location yet.
        val location = DataStore.getRouteEngineLocation() ?: return

        if (starsMapView == null || locationMapView == null) {
            return
        }
        // Both maps are centred on the same position, so the scattered stars and the take-distance
        // circle share one centre.
        val currentLocation = Location("ROUTE_ENGINE")
        currentLocation.latitude = location.lat
        currentLocation.longitude = location.lng

        // setup must run before placeStars, which only draws once locationMapView has a location.
        starsMapView?.setup(currentLocation)
        locationMapView?.setup(currentLocation)

        placeStars()

        // placeStars draws only on locationMapView, so clearing starsMapView here leaves the
        // scattered stars in place.
        starsMapView?.clearDrawings()

        val obj = RunObject()
        obj.icon = "star_1"
        obj.lat = currentLocation.latitude
        obj.lng = currentLocation.longitude

        // The circle radius is takeDistanceStars in metres, and the star icon marks the centre.
        starsMapView?.drawCircle(parameter!!.takeDistanceStars.toDouble(), "stars")
        starsMapView?.addRunObject(obj)
        starsMapView?.zoomToCircles()
    }

    // Scatters stars on rings around the current location, keeping the minimum distance between them
    private fun placeStars()
    {
        // Before setup() has given locationMapView a location, nothing is placed.
        if (starsMapView == null || locationMapView?.hasLocation != true) {
            return
        }

        locationMapView?.clearDrawings()

        val location = locationMapView?.currentLocation

        val centerPoint = MapPoint(location!!.latitude, location.longitude)

        val starPoints = ArrayList<MapPoint>()

        // i takes the values 1, 2 and 3, one pass per ring.
        for (i in 1 until 4) {
            // With a minimum of 50, the first two arguments are 50, 100 and 150 and the last is 5,
            // 10 and 15 across the three passes. The third argument is the minimum plus i plus 1,
            // giving 52, 53 and 54.
            val points = MapHelper.randomCirclePoints(centerPoint, (parameter!!.starsDistanceBetweenObjectMin*i).toDouble(), (parameter!!.starsDistanceBetweenObjectMin*i).toDouble(), (parameter!!.starsDistanceBetweenObjectMin+i+1).toDouble(), i*5)
            for (point in points) {

                // A candidate is rejected if it lies closer to the centre than the minimum
                // distance.
                var add = centerPoint.distanceTo(point) >= parameter!!.starsDistanceBetweenObjectMin

                if (add) {
                    // The check is greedy: points kept earlier, starting with the inner rings, win
                    // over later ones, so a candidate is dropped on its first conflict.
                    for (starPoint in starPoints) {
                        if (starPoint.distanceTo(point) < parameter!!.starsDistanceBetweenObjectMin) {
                            add = false
                            break
                        }
                    }
                }
                if (add) {
                    starPoints.add(point)
                }
            }
        }
        // Every call scatters a fresh random set, so star positions change on each refresh.
        for (point in starPoints) {
            val obj = RunObject()
            obj.icon = "star_1"
            obj.lat = point.latitude
            obj.lng = point.longitude
            locationMapView?.addRunObject(obj)
        }
        locationMapView?.zoomToPoints()
    }

    private fun notifyClose() {
        closeCallback?.close()
    }

    private fun notifyPlay() {
        playCallback?.saveParameters(parameter!!)
    }

    /**
     * Re-syncs every control from parameter, and every control's callback calls it after writing.
     * It needs the views bound in onCreateView, or the !! calls throw.
     */
    fun updateViews() {

        // A modeStars value other than these three leaves the mode marks and visibility as they
        // were.
        when (parameter!!.modeStars) {
            "starsCollect" -> {
                collectModeSelect!!.setMarked(true)
                deltaTimeModeSelect!!.setMarked(false)
                timelimitModeSelect!!.setMarked(false)
                collectTotalSlider!!.visibility = View.VISIBLE
                checkpointTimeSlider!!.visibility = View.GONE
                totalTimeSlider!!.visibility = View.GONE
                restartTimerToggle!!.visibility = View.GONE
            }
            "starsDeltaTime" -> {
                collectModeSelect!!.setMarked(false)
                deltaTimeModeSelect!!.setMarked(true)
                timelimitModeSelect!!.setMarked(false)
                collectTotalSlider!!.visibility = View.GONE
                checkpointTimeSlider!!.visibility = View.VISIBLE
                totalTimeSlider!!.visibility = View.GONE
                restartTimerToggle!!.visibility = View.VISIBLE
            }
            "starsTimelimit" -> {
                collectModeSelect!!.setMarked(false)
                deltaTimeModeSelect!!.setMarked(false)
                timelimitModeSelect!!.setMarked(true)
                collectTotalSlider!!.visibility = View.GONE
                checkpointTimeSlider!!.visibility = View.GONE
                totalTimeSlider!!.visibility = View.VISIBLE
                restartTimerToggle!!.visibility = View.GONE
            }
        }

        takeDistanceSlider!!.setValue(parameter!!.takeDistanceStars)
        collectTotalSlider!!.setValue(parameter!!.collectTotalStars)
        // Times are stored in seconds and shown in whole minutes, and the integer division drops
        // leftover seconds: 2700 shows as 45, 90 shows as 1.
        totalTimeSlider!!.setValue(parameter!!.totalTimeStars / 60)
        checkpointTimeSlider!!.setValue(parameter!!.checkpointTimeStars / 60)
        starsDistanceSlider!!.setValue(parameter!!.starsDistanceBetweenObjectMin)

        restartTimerToggle!!.setMarked(parameter!!.isCheckpointRestartTimeStars)

        subtitleView!!.text = parameter!!.getSubtitle(requireContext())
    }

    /**
     * Reloads the parameter from DataStore, so edits are read back from there rather than kept
     * locally, and then rebuilds the views and maps.
     */
    override fun refreshData() {
        super.refreshData()
        parameter = DataStore.getCurrentParameter()
        parameter?.game = "stars"
        updateViews()
        updateStarsMap()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host is not a CloseInterface, the first cast throws before playCallback is set,
        // so both callbacks stay null. If it is a CloseInterface but not a PlayInterface, only
        // close works.
        try {
            closeCallback = context as CloseInterface
            playCallback = context as PlayInterface
        }
        catch (e: ClassCastException) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        parameter = DataStore.getCurrentParameter()
        parameter?.game = "stars"

        val view = inflater.inflate(R.layout.fragment_play_modify_stars, container, false)

        view!!.findViewById<View>(R.id.fragment_close).setOnClickListener(View.OnClickListener { notifyClose() })

        view.findViewById<View>(R.id.fragment_play).setOnClickListener(View.OnClickListener { notifyPlay() })

        subtitleView = view.findViewById(R.id.play_subtitle)

        locationMapView = view.findViewById(R.id.location_map)
        starsMapView = view.findViewById(R.id.stars_map)

        collectModeSelect = view.findViewById(R.id.mode_collect)
        timelimitModeSelect = view.findViewById(R.id.mode_timelimit)
        deltaTimeModeSelect = view.findViewById(R.id.mode_deltatime)

        restartTimerToggle = view.findViewById(R.id.checkpoint_restart_stars)

        // Each mode button stores its mode string. The following updateViews call swaps which
        // slider and toggle are visible.
        collectModeSelect?.bind(
            getString(R.string.mode_collect),
            getString(R.string.mode_collect_description),
            BitmapFactory.decodeResource(resources, R.drawable.ic_collect_stars_green),
            View.OnClickListener { _ ->
                parameter?.modeStars = "starsCollect"
                updateViews()
            }
        )

        timelimitModeSelect?.bind(
            getString(R.string.mode_timelimit),
            getString(R.string.mode_timelimit_description),
            BitmapFactory.decodeResource(resources, R.drawable.ic_timelimit_stars_green),
            View.OnClickListener { _ ->
                parameter?.modeStars = "starsTimelimit"
                updateViews()
            }
        )

        deltaTimeModeSelect?.bind(
            getString(R.string.mode_deltatime),
            getString(R.string.mode_deltatime_description),
            BitmapFactory.decodeResource(resources, R.drawable.ic_rabbit_stars_green),
            View.OnClickListener { _ ->
                parameter?.modeStars = "starsDeltaTime"
                updateViews()
            }
        )

        checkpointTimeSlider = view.findViewById(R.id.checkpoint_time_stars)
        totalTimeSlider = view.findViewById(R.id.total_time_stars)
        collectTotalSlider = view.findViewById(R.id.collect_total_stars)
        starsDistanceSlider = view.findViewById(R.id.distance_between_objects_stars)
        takeDistanceSlider = view.findViewById(R.id.take_distance_stars)

        restartTimerToggle?.let {
            val title = getString(R.string.SETTINGS_TITLE_RESTART_TIMER)
            val msgYes = getString(R.string.SETTINGS_BUTTON_RESET_TIMER)
            val msgNo = getString(R.string.SETTINGS_BUTTON_ADD_TIMER)
            it.bind(title, null, msgYes, msgNo) { _, isOn ->
                parameter?.isCheckpointRestartTimeStars = isOn
                updateViews()
            }
        }

        collectTotalSlider?.let {
            val title = getString(R.string.number_of_stars)
            val description = getString(R.string.mode_collect_slider_description)
            // collectTotalStars is stored exactly as the slider value, from 1 to 30.
            it.bind(title, description, "1 st", "30 st", 1, 30, parameter?.collectTotalStars ?: 1, 1) { _, value ->
                parameter?.collectTotalStars = value
                updateViews()
            }
        }

        totalTimeSlider?.let {
            val title = getString(R.string.target_time_total)
            val description = getString(R.string.mode_timelimit_slider_description)
            // The slider works in minutes and stores seconds: picking 45 stores 2700.
            it.bind(title, description, "15 min", "90 min", 15, 90, (parameter?.totalTimeStars ?: 60) / 60, 5) { _, value ->
                parameter?.totalTimeStars = value * 60
                updateViews()
            }
        }

        checkpointTimeSlider?.let {
            val title = getString(R.string.target_time_per_checkpoint)
            val description = getString(R.string.mode_deltatime_slider_description)
            // Same minutes-to-seconds conversion: 10 minutes stores 600.
            it.bind(title, description, "1 min", "30 min", 1, 30, (parameter?.checkpointTimeStars ?: 60) / 60, 1) { _, value ->
                parameter?.checkpointTimeStars = value * 60
                updateViews()
            }
        }

        starsDistanceSlider?.let {
            val title = getString(R.string.distance_between_start_objects)
            // Picking 100 stores a minimum of 100 and a maximum of 200. The stars are re-scattered
            // at once with the new spacing, on the location the map already holds.
            it.bind(title, null, "50 m", "500 m", 50, 500, parameter?.starsDistanceBetweenObjectMin ?: 10, 50) { _, value ->
                parameter?.starsDistanceBetweenObjectMin = value
                parameter?.starsDistanceBetweenObjectMax = value * 2
                placeStars()
                updateViews()
            }
        }

        takeDistanceSlider?.let {
            val title = getString(R.string.take_distance)
            // Only the circle on starsMapView is redrawn here. The scattered stars do not depend
            // on take distance.
            it.bind(title, null, "10 m", "50 m", 10, 50, parameter?.takeDistanceStars ?: 10, 5) { _, value ->
                parameter?.takeDistanceStars = value
                starsMapView?.drawCircle(value.toDouble(), "stars")
                starsMapView?.zoomToCircles()
                updateViews()
            }
        }

        // Fills the freshly bound controls from parameter before the view is returned.
        updateViews()

        return view
    }

    override fun onResume() {
        super.onResume()
        // The map views exist only once onCreateView has run and the layout contains them.
        if (starsMapView == null || locationMapView == null) {
            return
        }

        updateViews()
        // The map refresh is posted to the main thread 500 ms after onResume returns, and it stops
        // early if the route engine still has no location then.
        Handler(Looper.getMainLooper()).postDelayed({ updateStarsMap() }, 500L)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (starsMapView == null || locationMapView == null) {
            return
        }

        // The maps are built here and again by the delayed call in onResume, and each build
        // re-scatters the stars.
        updateStarsMap()
    }
}
