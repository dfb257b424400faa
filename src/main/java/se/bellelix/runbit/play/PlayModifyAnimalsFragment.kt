/*
 * Shows the settings screen for the animals game and writes each choice into the shared
 * RunParameter taken from DataStore. onCreateView finds the views and binds every select, slider
 * and yes/no control to a callback. Each callback changes one field of runParameter and then calls
 * updateControls, so the marks, slider values and subtitle always match the parameter. updateMaps
 * draws three preview maps around the route engine location, and onViewCreated, onResume and
 * refreshData each call it. The close button goes to CloseInterface, and the start button hands
 * the edited parameter to PlayInterface.saveParameters.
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

/**
 * Fragment for modifying the settings of the animals game.
 */
class PlayModifyAnimalsFragment : CacheFragment() {

    /** Close callback */
    private var closeCallback: CloseInterface? = null

    /** Play callback */
    private var playCallback: PlayInterface? = null

    /** Configuration views */
    private var collectSelect: SelectView? = null
    /**
     * These two selects act as a radio pair for modeAnimals. updateControls marks one of them and
     * shows the slider that belongs to that mode.
     */
    private var timeLimitSelect: SelectView? = null
    private var distanceBetweenSlider: SliderView? = null
    private var takeDistanceSlider: SliderView? = null
    private var collectTotalSlider: SliderView? = null
    /**
     * Shows minutes while the parameter stores seconds. The bind callback and updateControls
     * convert between the two by a factor of 60.
     */
    private var totalTimeSlider: SliderView? = null
    private var speedSlider: SliderView? = null
    private var reactionDistanceSlider: SliderView? = null

    /** Maps */
    private var distanceMap: RunMapView? = null
    /**
     * Each preview map is centred on the route engine location. takeDistanceMap and reactionMap
     * show one marker with a circle, and distanceMap shows a random spread of animals.
     */
    private var takeDistanceMap: RunMapView? = null
    private var reactionMap: RunMapView? = null

    /** Subtitle */
    private var subtitleView: TextView? = null

    /**
     * These three speed selects form a second radio pair for animalSpeedMode, with the values
     * "constant", "inc" and "dec".
     */
    private var walkThruWallsView: YesNoView? = null
    private var constantSpeedSelect: SelectView? = null
    private var increaseSpeedSelect: SelectView? = null
    private var decreaseSpeedSelect: SelectView? = null


    /** Run parameters to work with */
    private var runParameter: RunParameter? = null

    /**
     * Update various maps
     */
    private fun updateMaps() {

        // Get route engine location
        val routeEngineLocation = DataStore.getRouteEngineLocation() ?: return

        // Construct location instance
        val currentLocation = Location("ROUTE_ENGINE")
        // The provider name only labels the Location. Only the coordinates from DataStore are
        // used.
        currentLocation.latitude = routeEngineLocation.lat
        currentLocation.longitude = routeEngineLocation.lng

        // Sanity check
        if (reactionMap == null || takeDistanceMap == null || distanceMap == null) {
            // Stops if any of the three maps is missing, which happens when this runs before
            // onCreateView has found them.
            return
        }

        // Set location and draw markers
        takeDistanceMap!!.setup(currentLocation)
        // setup runs before buildAnimalMarkers because that method returns at once unless
        // distanceMap has a location.
        distanceMap!!.setup(currentLocation)
        reactionMap!!.setup(currentLocation)

        // The animal spread is rebuilt on every map refresh, so the random positions change each
        // time.
        buildAnimalMarkers()

        // Update take distance map
        takeDistanceMap!!.clearDrawings()
        // One marker is placed at the user's own position, and the circle around it shows
        // takeDistanceAnimals in metres, which the slider allows from 10 to 50.
        var marker = RunObject()
        marker.icon = "animal_1"
        marker.lat = currentLocation.latitude
        marker.lng = currentLocation.longitude
        // The circle radius comes straight from the parameter, so runParameter must already be
        // loaded. refreshData and onCreateView load it.
        takeDistanceMap!!.drawCircle(
            runParameter!!.takeDistanceAnimals.toDouble(), "animals")
        takeDistanceMap!!.addRunObject(marker)
        takeDistanceMap!!.zoomToCircles()

        // Update reaction map
        reactionMap!!.clearDrawings()
        // The reaction map follows the same pattern. A sleeping animal sits at the user's position
        // inside a circle whose radius is animalReactionDistance, which the slider allows from 200
        // to 1000 m.
        marker = RunObject()
        marker.icon = "animal_sleep"
        marker.lat = currentLocation.latitude
        marker.lng = currentLocation.longitude
        reactionMap!!.drawCircle(
            runParameter!!.animalReactionDistance.toDouble(), "animals")
        reactionMap!!.addRunObject(marker)
        reactionMap!!.zoomToCircles()
    }

    /**
     * Build animal markers
     */
    private fun buildAnimalMarkers() {
        // Returns silently until the map has been given a location by setup.
        if (!distanceMap!!.hasLocation) return

        // Clear map
        distanceMap!!.clearDrawings()

        // Distances on this map are measured from the map's current location
        val lat = distanceMap!!.currentLocation.latitude
        val lng = distanceMap!!.currentLocation.longitude
        val currentLocation =
            MapPoint(
                lat,
                lng
            )

        // Points accepted as animal positions
        val animalPoints: MutableList<MapPoint> = ArrayList()

        // Build initial markers
        for (n in 1..3) {
            // Candidate points lie on rings at 1, 2 and 3 times the minimum spacing. For example,
            // a spacing of 100 gives rings at 100, 200 and 300 metres.
            val distMin = (runParameter!!.animalsDistanceBetweenObjectMin * n).toDouble()
            val distMax = (runParameter!!.animalsDistanceBetweenObjectMin * n).toDouble()
            // The last argument grows as n * 5, so the outer rings get 5, 10 and then 15.
            val points =
                MapHelper.randomCirclePoints(
                    currentLocation, distMin, distMax, (runParameter!!.animalsDistanceBetweenObjectMin + (n + 1)).toDouble(), n * 5
                )
            // Points are accepted greedily in the order they are generated. A point is kept only
            // if it is at least the minimum spacing from the centre and from every point already
            // kept, so later points are the ones dropped when they crowd earlier ones.
            for (mapPoint in points) {

                // Double check if we can use this point
                var use = currentLocation.distanceTo(mapPoint) >= runParameter!!.animalsDistanceBetweenObjectMin
                for (acceptedPoint in animalPoints) {
                    if (acceptedPoint.distanceTo(mapPoint) < runParameter!!.animalsDistanceBetweenObjectMin) {
                        use = false
                    }
                }
                if (use) {
                    // The list only grows, so points from the inner rings limit where points on
                    // the outer rings may go.
                    animalPoints.add(mapPoint)
                }
            }
        }

        // Add animal points
        for (animalPoint in animalPoints) {
            val marker = RunObject()
            marker.icon = "animal_1"
            marker.lat = animalPoint.latitude
            marker.lng = animalPoint.longitude
            distanceMap!!.addRunObject(marker)
        }
        // The map zooms to fit the accepted markers, so a wider spacing shows a larger area.
        distanceMap!!.zoomToPoints()
    }

    /**
     * Close the fragment
     */
    private fun closeFragment() {

        // Signal close
        closeCallback?.close()
    }

    /**
     * Start the game
     */
    private fun startGame() {

        // Signal save callback
        playCallback?.saveParameters(runParameter!!)
    }

    /**
     * Update controls
     */
    fun updateControls() {

        // Update selects
        if (runParameter!!.modeAnimals == "animalsCollect") {
            // If modeAnimals matches neither string, both selects and both sliders keep whatever
            // state they had before.
            collectSelect?.setMarked(true)
            timeLimitSelect?.setMarked(false)
            // Only one of the two limit sliders is visible at a time. Collect mode shows the count
            // and time-limit mode shows the duration.
            totalTimeSlider?.visibility = View.GONE
            collectTotalSlider?.visibility = View.VISIBLE
        } else if (runParameter!!.modeAnimals == "animalsTimelimit") {
            collectSelect?.setMarked(false)
            timeLimitSelect?.setMarked(true)
            totalTimeSlider?.visibility = View.VISIBLE
            collectTotalSlider?.visibility = View.GONE
        }

        // Update selects
        when (runParameter!!.animalSpeedMode) {
            "constant" -> {
                // An unrecognised animalSpeedMode leaves all three speed selects as they were.
                constantSpeedSelect?.setMarked(true)
                increaseSpeedSelect?.setMarked(false)
                decreaseSpeedSelect?.setMarked(false)
            }
            "inc" -> {
                constantSpeedSelect?.setMarked(false)
                increaseSpeedSelect?.setMarked(true)
                decreaseSpeedSelect?.setMarked(false)
            }
            "dec" -> {
                constantSpeedSelect?.setMarked(false)
                increaseSpeedSelect?.setMarked(false)
                decreaseSpeedSelect?.setMarked(true)
            }
        }

        // Update yes no
        walkThruWallsView?.setMarked(runParameter!!.isWalkThruWallsAnimals)

        // Update sliders
        takeDistanceSlider?.setValue(runParameter!!.takeDistanceAnimals)
        collectTotalSlider?.setValue(runParameter!!.collectTotalAnimals)
        // Seconds are converted to minutes for display, for example 2700 s shows as 45. Integer
        // division drops any leftover seconds.
        totalTimeSlider?.setValue(runParameter!!.totalTimeAnimals / 60)
        distanceBetweenSlider?.setValue(runParameter!!.animalsDistanceBetweenObjectMin)
        reactionDistanceSlider?.setValue(runParameter!!.animalReactionDistance)
        // The subtitle is rebuilt last, on every control change, so it reflects the values set
        // just above. requireContext throws if the fragment is not attached.
        speedSlider?.setValue(runParameter!!.animalSpeedValue)

        // Update subtitle
        subtitleView?.setText(runParameter!!.getSubtitle(requireContext()))
    }

    /**
     * Reload run parameters and refresh controls and maps
     */
    override fun refreshData() {
        super.refreshData()

        // Replaces the parameter with the current one from DataStore and forces its game to
        // "animals" before the controls and maps are redrawn from it.
        runParameter = DataStore.getCurrentParameter()
        runParameter?.game = "animals"
        updateControls()
        updateMaps()
    }

    /**
     * Attach fragment to parent
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The first cast that fails aborts the rest of the block. If the host is not a
            // CloseInterface, both callbacks stay null. If it is a CloseInterface but not a
            // PlayInterface, only closeCallback is set. The buttons then do nothing, because
            // closeFragment and startGame use safe calls.
            closeCallback = context as CloseInterface
            playCallback = context as PlayInterface
        } catch (e: ClassCastException) {
            // Do nothing
        }
    }

    /**
     * Create view and initialize view components.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The parameter is loaded before the views are bound, because each bind call reads its
        // initial value from it and falls back to 0 when it is null.
        runParameter = DataStore.getCurrentParameter()
        runParameter?.game = "animals"

        // Inflate the layout for this fragment
        val mainView = inflater.inflate(R.layout.fragment_play_modify_animals, container, false)
        val closeView = mainView.findViewById<View>(R.id.closeImageButton)
        // Closing only signals the host. This fragment does not remove itself.
        closeView.setOnClickListener { closeFragment() }
        val startView = mainView.findViewById<View>(R.id.startFrameLayout)
        // Starting only hands runParameter to the host through saveParameters. The game is not
        // launched here.
        startView.setOnClickListener { startGame() }
        subtitleView = mainView.findViewById(R.id.titleTextView)

        // Find maps
        distanceMap = mainView.findViewById(R.id.distanceMapView)
        takeDistanceMap = mainView.findViewById(R.id.takeDistanceMap)
        reactionMap = mainView.findViewById(R.id.reactionMap)

        // Find selects
        collectSelect = mainView.findViewById(R.id.collectSelectView)
        timeLimitSelect = mainView.findViewById(R.id.timeLimitSelectView)
        constantSpeedSelect = mainView.findViewById(R.id.constantSelectView)
        increaseSpeedSelect = mainView.findViewById(R.id.increaseSelectView)
        decreaseSpeedSelect = mainView.findViewById(R.id.decreaseSelectView)

        // Bind yes/no
        walkThruWallsView = mainView.findViewById(R.id.walkThruWallsYesNoView)
        // The yes/no callback receives the new marked state and stores it directly in
        // isWalkThruWallsAnimals.
        walkThruWallsView?.bind(
            getString(R.string.labelWalkThruWalls),
            getString(R.string.labelWalkThruWallsDescription),
            getString(R.string.DIALOG_YES),
            getString(R.string.DIALOG_NO)
        ) { _, marked ->
            runParameter?.isWalkThruWallsAnimals = marked
            // Each control callback ends with updateControls so the view and the subtitle stay in
            // step with the parameter.
            updateControls()
        }

        // Bind selects
        collectSelect?.bind(
            getString(R.string.labelCollect),
            getString(R.string.labelCollectDescription), BitmapFactory.decodeResource(
                resources, R.drawable.run_collect
            )
        ) {
            // Single press
            runParameter?.modeAnimals = "animalsCollect"
            updateControls()
        }
        timeLimitSelect?.bind(
            getString(R.string.labelLimitedTime),
            getString(R.string.labelLimitedTimeDescription), BitmapFactory.decodeResource(
                resources, R.drawable.run_time_limit
            )
        ) {
            // Single press
            runParameter?.modeAnimals = "animalsTimelimit"
            updateControls()
        }
        increaseSpeedSelect?.bind(
            getString(R.string.labelIncreaseSpeed),
            getString(R.string.labelIncreaseSpeedDescription), BitmapFactory.decodeResource(
                resources, R.drawable.run_speed_increase
            )
        ) {
            // Single press
            runParameter?.animalSpeedMode = "inc"
            updateControls()
        }
        decreaseSpeedSelect?.bind(
            getString(R.string.labelDecreaseSpeed),
            getString(R.string.labelDecreaseSpeedDescription), BitmapFactory.decodeResource(
                resources, R.drawable.run_speed_decrease
            )
        ) {
            // Single press
            runParameter?.animalSpeedMode = "dec"
            updateControls()
        }
        constantSpeedSelect?.bind(
            getString(R.string.labelConstantSpeed),
            getString(R.string.labelConstantSpeedDescription), BitmapFactory.decodeResource(
                resources, R.drawable.run_speed_constant
            )
        ) {
            // Single press
            runParameter?.animalSpeedMode = "constant"
            updateControls()
        }

        // Find sliders
        totalTimeSlider = mainView.findViewById(R.id.totalTimeSliderView)
        collectTotalSlider = mainView.findViewById(R.id.collectTotalSliderView)
        distanceBetweenSlider = mainView.findViewById(R.id.distanceBetweenSliderView)
        takeDistanceSlider = mainView.findViewById(R.id.takeDistanceSliderView)
        speedSlider = mainView.findViewById(R.id.speedSliderView)
        reactionDistanceSlider = mainView.findViewById(R.id.reactionDistanceSliderView)

        // Bind sliders
        collectTotalSlider?.apply {
            // The collect target runs from 1 to 30 items and is stored unchanged in
            // collectTotalAnimals.
            bind(
                getString(R.string.labelCollectTotal),
                getString(R.string.labelCollectTotalDescription),
                "1 st",
                "30 st",
                1,
                30,
                runParameter?.collectTotalAnimals ?: 0,
                1
            ) { _, value ->
                // Update
                runParameter?.collectTotalAnimals = value
                updateControls()
            }
        }
        // The slider works in minutes from 15 to 90. The callback stores seconds, so choosing 45
        // writes 2700 to totalTimeAnimals.
        totalTimeSlider?.apply { bind(
            getString(R.string.labelTotalTime),
            getString(R.string.labelTotalTimeDescription),
            "15 min",
            "90 min",
            15,
            90,
            (runParameter?.totalTimeAnimals ?: 0) / 60,
            5
        ) { _, value ->
            // Update
            runParameter?.totalTimeAnimals = value * 60
            updateControls()
        }
        }
        distanceBetweenSlider?.apply { bind(
            getString(R.string.labelDistanceBetween),
            null,
            "50 m",
            "500 m",
            50,
            500,
            runParameter?.animalsDistanceBetweenObjectMin ?: 0,
            50
        ) { _, value ->
            // Update

            runParameter?.animalsDistanceBetweenObjectMin = value
            // The maximum spacing is always set to twice the minimum, so choosing 150 m stores 150
            // and 300.
            runParameter?.animalsDistanceBetweenObjectMax = value * 2
            // The marker preview is rebuilt at once so the spread follows the new spacing while
            // the slider is being moved.
            buildAnimalMarkers()
            updateControls()
        }
        }
        takeDistanceSlider?.apply { bind(
            getString(R.string.labelTakeDistance),
            null,
            "10 m",
            "50 m",
            10,
            50,
            runParameter?.takeDistanceAnimals ?: 0,
            5
        ) { _, value ->
            // Update

            runParameter?.takeDistanceAnimals = value
            // The circle on the map is redrawn with the new radius and the view is re-zoomed,
            // without a full updateMaps.
            takeDistanceMap?.drawCircle(value.toDouble(), "animals")
            takeDistanceMap?.zoomToCircles()
            updateControls()
        }
        }
        reactionDistanceSlider?.apply { bind(
            getString(R.string.labelReactionDistance),
            null,
            "200 m",
            "1000 m",
            200,
            1000,
            runParameter?.animalReactionDistance ?: 0,
            50
        ) { _, value ->
            // Update

            runParameter?.animalReactionDistance = value
            // Works the same way as the take distance slider, but on the reaction map.
            reactionMap?.drawCircle(value.toDouble(), "animals")
            reactionMap?.zoomToCircles()
            updateControls()
        }
        }
        // Speed is an abstract scale from 1 to 10 with text labels for the two ends, not a unit
        // value.
        speedSlider?.apply { bind(
            getString(R.string.labelAnimalSpeed),
            null,
            getString(R.string.labelSpeedSlow),
            getString(R.string.labelSpeedFast),
            1,
            10,
            runParameter?.animalSpeedValue ?: 0,
            1
        ) { _, value ->
            // Update

            runParameter?.animalSpeedValue = value
            updateControls()
        }
        }
        // This sync runs once after all the views are bound so they start from the loaded
        // parameter. The maps are drawn later, in onViewCreated and onResume.
        updateControls()
        return mainView
    }

    override fun onResume() {
        super.onResume()

        // Update controls
        updateControls()
        // The maps are redrawn again after 500 ms on the main thread. updateMaps does nothing if
        // the route engine location or any map is missing at that moment.
        Handler(Looper.getMainLooper()).postDelayed({ updateMaps() }, 500)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onCreateView has already looked up the maps, so this check only skips drawing when the
        // layout lacks one of them.
        if (takeDistanceMap == null || distanceMap == null || reactionMap == null) {
            return
        }
        updateMaps()
    }
}
