/*
 * Lets the player edit the "monsters" game settings on the run parameter that DataStore returns,
 * with three map previews. onCreateView loads that parameter and marks it as the "monsters" game.
 * It then binds every option, toggle and slider so that each change writes straight into the
 * shared object and calls refreshControls to bring all views back in line. The maps are drawn from
 * onViewCreated, again 500 ms after onResume, and from refreshData. Play passes the parameter to
 * the host's PlayInterface, and close calls its CloseInterface; onAttach takes both listeners from
 * the host context.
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
import java.util.Random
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

class PlayModifyMonstersFragment : CacheFragment() {

    /**
     * The DataStore object is edited in place by every handler and is set in initSettings and
     * again in refreshData. refreshControls, setupMapViews, placeMonsters and onPlay dereference
     * it with !!, so it has to be non-null whenever they get past their early returns.
     */
    private var parameter: RunParameter? = null
    /**
     * The sleep map previews the reaction distance, the monsters map previews the catch distance,
     * and the main map shows the random layout from placeMonsters.
     */
    private var sleepMapView: RunMapView? = null
    private var monstersMapView: RunMapView? = null
    private var mainMapView: RunMapView? = null
    private var subtitleView: TextView? = null

    /**
     * All of these are looked up in onCreateView, and refreshControls dereferences each one with
     * !!, so the layout must contain every id.
     */
    private var playSoundToggle: YesNoView? = null
    private var walkThruWallsToggle: YesNoView? = null
    private var spreadSlider: SliderView? = null
    private var collectStarsOption: SelectView? = null
    private var timeLimitOption: SelectView? = null
    private var surviveOption: SelectView? = null
    private var decreaseSpeedOption: SelectView? = null
    private var constantSpeedOption: SelectView? = null
    private var increaseSpeedOption: SelectView? = null
    private var totalTimeSlider: SliderView? = null
    private var collectTotalSlider: SliderView? = null
    private var speedSlider: SliderView? = null
    private var takeDistanceSlider: SliderView? = null
    private var distanceBetweenSlider: SliderView? = null
    private var reactionDistanceSlider: SliderView? = null
    /**
     * Both stay null if the host context doesn't implement the interface, and the ?. calls in
     * onClose and onPlay then do nothing.
     */
    private var closeListener: CloseInterface? = null
    private var playListener: PlayInterface? = null

    /**
     * Runs on every onCreateView, so the shared parameter is tagged as the monsters game even if
     * the user changes nothing.
     */
    private fun initSettings() {
        parameter = DataStore.getCurrentParameter()
        parameter?.game = "monsters"
    }

    private fun onCloseClick(view: View) {
        onClose()
    }

    /**
     * The three mode handlers re-place the layout because placeMonsters picks star or monster
     * icons from modeMonsters. The speed handlers below only refresh the controls, since speed
     * doesn't change any map.
     */
    private fun onCollectStarsClick(view: View) {
        parameter?.modeMonsters = "monstersCollectStars"
        placeMonsters()
        refreshControls()
    }

    /**
     * These three speed values are the exact strings matched in the second when block of
     * refreshControls.
     */
    private fun onDecreaseSpeedClick(view: View) {
        parameter?.monsterSpeedMode = "dec"
        refreshControls()
    }

    private fun onConstantSpeedClick(view: View) {
        parameter?.monsterSpeedMode = "constant"
        refreshControls()
    }

    private fun onIncreaseSpeedClick(view: View) {
        parameter?.monsterSpeedMode = "inc"
        refreshControls()
    }

    private fun onTimeLimitClick(view: View) {
        parameter?.modeMonsters = "starsTimelimit"
        placeMonsters()
        refreshControls()
    }

    private fun onSurviveClick(view: View) {
        parameter?.modeMonsters = "monstersSurvive"
        placeMonsters()
        refreshControls()
    }

    private fun onPlayClick(view: View) {
        onPlay()
    }

    /**
     * Posted from onResume with a 500 ms delay.
     */
    private fun delayedSetupMaps() {
        setupMapViews()
    }

    /**
     * Returns early if any map view is missing or DataStore has no engine location. All three maps
     * are then centred on that one location.
     */
    private fun setupMapViews() {
        if (sleepMapView == null || monstersMapView == null || mainMapView == null) {
            return
        }

        val engineLocation = DataStore.getRouteEngineLocation() ?: return
        // The location is built by hand from the engine's lat and lng; the provider string only
        // labels it.
        val location = Location("ROUTE_ENGINE").apply {
            latitude = engineLocation.lat
            longitude = engineLocation.lng
        }

        // placeMonsters draws nothing until the main map reports hasLocation. It runs here right
        // after setup and again at the end of the method, and each run clears the main map and
        // draws a fresh random layout, so the second one is what stays visible.
        monstersMapView!!.setup(location)
        mainMapView!!.setup(location)
        sleepMapView!!.setup(location)
        placeMonsters()

        monstersMapView!!.clearDrawings()
        // A monster icon at the centre with a circle of takeDistanceMonsters metres previews the
        // catch radius; zoomToCircles then frames that circle.
        val beast = RunObject().apply {
            this.icon = "monster_1"
            this.lat = location.latitude
            this.lng = location.longitude
        }

        monstersMapView!!.drawCircle(parameter!!.takeDistanceMonsters.toDouble(), "monsters")
        monstersMapView!!.addRunObject(beast)
        monstersMapView!!.zoomToCircles()

        sleepMapView!!.clearDrawings()
        // The same preview for the sleep state, using monsterReactionDistance as the radius.
        val sleep = RunObject().apply {
            this.icon = "monster_sleep"
            this.lat = location.latitude
            this.lng = location.longitude
        }
        sleepMapView!!.drawCircle(parameter!!.monsterReactionDistance.toDouble(), "monsters")
        sleepMapView!!.addRunObject(sleep)
        sleepMapView!!.zoomToCircles()

        placeMonsters()
    }

    /**
     * Scatters candidate points on three rings around the main map's current location and keeps
     * only those at least monstersDistanceBetweenObjectMin metres from the centre and from every
     * point kept so far. Nothing is drawn unless all three map views exist and the main one has a
     * location. Placement and icons are random, so every call produces a new layout.
     */
    private fun placeMonsters() {
        // The sleep and monsters maps aren't drawn on here, but placement still needs all three
        // views to exist.
        if (sleepMapView == null || monstersMapView == null) return

        val mainMapView = mainMapView ?: return
        if (!mainMapView.hasLocation) return

        mainMapView.clearDrawings()
        val currentLocation = mainMapView.currentLocation
        val center = MapPoint(currentLocation.latitude, currentLocation.longitude)
        val allPoints = mutableListOf<MapPoint>()

        // There is one ring per i, with radius min * i: for a 100 m minimum, rings at 100, 200 and
        // 300 m. The last two arguments of the call also grow with i.
        for (i in 1..3) {
            val inner = parameter!!.monstersDistanceBetweenObjectMin.toDouble() * i
            val outer = parameter!!.monstersDistanceBetweenObjectMin.toDouble() * i
            val possiblePoints = MapHelper.randomCirclePoints(center, inner, outer, (parameter!!.monstersDistanceBetweenObjectMin + i + 1).toDouble(), i * 5)

            for (point in possiblePoints) {
                var isOkay = true
                // A candidate nearer the centre than the minimum is rejected. With inner equal to
                // min * i, the check is against the same distance the ring uses.
                if (center.distanceTo(point) < parameter!!.monstersDistanceBetweenObjectMin.toDouble()) {
                    isOkay = false
                }

                // Placement is greedy: the first point that clashes with an earlier kept point
                // rejects the candidate. Points kept earlier, inner rings first, always win.
                for (existingPoint in allPoints) {
                    if (existingPoint.distanceTo(point) < parameter!!.monstersDistanceBetweenObjectMin.toDouble()) {
                        isOkay = false
                        break
                    }
                }

                if (isOkay) {
                    allPoints.add(point)
                }
            }
        }

        // Each kept point becomes a RunObject on the main map. Only collect-stars mode mixes stars
        // in; the other modes show monsters only.
        for (point in allPoints) {
            val newRunObject = RunObject()

            if (parameter!!.modeMonsters == "monstersCollectStars") {
                // nextInt(100) yields 0..99 and the test is <, so a percentage p makes a star
                // with chance p / 100. For example, 30 % gives 30 in 100.
                val r = Random().nextInt(100)
                if (r < parameter!!.spreadMonsterObjectPercentage) {
                    newRunObject.icon = "star_1"
                } else {
                    newRunObject.icon = "monster_1"
                }
            } else {
                newRunObject.icon = "monster_1"
            }

            newRunObject.lat = point.latitude
            newRunObject.lng = point.longitude
            mainMapView.addRunObject(newRunObject)
        }

        // Frames the new layout. It is still called when no point was kept.
        mainMapView.zoomToPoints()
    }

    private fun onPlay() {
        // The host receives the same object this fragment has been editing, not a copy made here.
        playListener?.saveParameters(parameter!!)
    }

    private fun onClose() {
        closeListener?.close()
    }

    /**
     * The casts run in order. If the host isn't a CloseInterface, the first cast throws and
     * playListener is never tried. If only the second cast fails, closeListener is kept and
     * playListener stays null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            closeListener = context as CloseInterface
            playListener = context as PlayInterface
        } catch (e: ClassCastException) {
            // The host doesn't implement the listener interfaces; they stay unset
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Must come before the binds below, which read their starting values from parameter.
        initSettings()

        val v = inflater.inflate(R.layout.setting_monsters, container, false)

        // Both buttons go through the private handlers to onClose and onPlay.
        v.findViewById<View>(R.id.closeButton).setOnClickListener { v1 -> onCloseClick(v1) }
        v.findViewById<View>(R.id.startButton).setOnClickListener { v1 -> onPlayClick(v1) }

        subtitleView = v.findViewById(R.id.subtitleText)
        mainMapView = v.findViewById(R.id.mainMapView)
        monstersMapView = v.findViewById(R.id.monstersMapView)
        sleepMapView = v.findViewById(R.id.sleepMapView)

        collectStarsOption = v.findViewById(R.id.modeCollectStarsOption)
        timeLimitOption = v.findViewById(R.id.modeTimeLimitOption)
        surviveOption = v.findViewById(R.id.modeSurviveOption)
        constantSpeedOption = v.findViewById(R.id.constantSpeedOption)
        increaseSpeedOption = v.findViewById(R.id.increaseSpeedOption)
        decreaseSpeedOption = v.findViewById(R.id.decreaseSpeedOption)
        playSoundToggle = v.findViewById(R.id.playSoundToggle)
        walkThruWallsToggle = v.findViewById(R.id.wallWalkToggle)

        // Each toggle writes its boolean into the parameter and refreshes, so the subtitle
        // reflects the change at once.
        playSoundToggle?.bind(
            getString(R.string.setting_monster_play_sound),
            null,
            getString(R.string.DIALOG_YES),
            getString(R.string.DIALOG_NO)
        ) { _, marked ->
            parameter?.isPlaySoundMonster = marked
            refreshControls()
        }

        walkThruWallsToggle?.bind(
            getString(R.string.setting_monster_wall_walk),
            getString(R.string.shared_recommended),
            getString(R.string.DIALOG_YES),
            getString(R.string.DIALOG_NO)
        ) { _, marked ->
            parameter?.isWalkThruWallsMonsters = marked
            refreshControls()
        }

        // Each option pairs a caption, a hint and an icon decoded from a drawable, and forwards
        // its click to the matching handler.
        collectStarsOption?.bind(
            getString(R.string.setting_monster_mode_collect_stars_caption),
            getString(R.string.setting_monster_mode_collect_stars_hint),
            BitmapFactory.decodeResource(resources, R.drawable.ic_rate_zone)
        ) { v1 -> onCollectStarsClick(v1) }

        timeLimitOption?.bind(
            getString(R.string.setting_monster_mode_time_limit_caption),
            getString(R.string.setting_monster_mode_time_limit_hint),
            BitmapFactory.decodeResource(resources, R.drawable.ic_clickables_time)
        ) { v1 -> onTimeLimitClick(v1) }

        surviveOption?.bind(
            getString(R.string.setting_monster_mode_survive_caption),
            getString(R.string.setting_monster_mode_survive_hint),
            BitmapFactory.decodeResource(resources, R.drawable.ic_character_dude)
        ) { v1 -> onSurviveClick(v1) }

        increaseSpeedOption?.bind(
            getString(R.string.setting_monster_speed_increase_caption),
            getString(R.string.setting_monster_speed_increase_hint),
            BitmapFactory.decodeResource(resources, R.drawable.ic_objects_bottle)
        ) { v1 -> onIncreaseSpeedClick(v1) }

        decreaseSpeedOption?.bind(
            getString(R.string.setting_monster_speed_decrease_caption),
            getString(R.string.setting_monster_speed_decrease_hint),
            BitmapFactory.decodeResource(resources, R.drawable.ic_objects_bottle_off)
        ) { v1 -> onDecreaseSpeedClick(v1) }

        constantSpeedOption?.bind(
            getString(R.string.setting_monster_speed_stable_caption),
            getString(R.string.setting_monster_speed_stable_hint),
            BitmapFactory.decodeResource(resources, R.drawable.ic_status_waiting)
        ) { v1 -> onConstantSpeedClick(v1) }

        totalTimeSlider = v.findViewById(R.id.totalTimeSlider)
        collectTotalSlider = v.findViewById(R.id.collectTotalSlider)
        distanceBetweenSlider = v.findViewById(R.id.distanceBetweenSlider)
        takeDistanceSlider = v.findViewById(R.id.takeDistanceSlider)
        speedSlider = v.findViewById(R.id.speedSlider)
        reactionDistanceSlider = v.findViewById(R.id.reactionDistanceSlider)
        spreadSlider = v.findViewById(R.id.spreadSlider)

        // Each slider starts from the parameter's current value, or 0 when parameter is null. The
        // two numbers after the labels match the labels' ends.
        collectTotalSlider?.bind(
            getString(R.string.setting_monster_collect_stars_caption),
            getString(R.string.setting_monster_collect_stars_hint),
            "1 st",
            "30 st",
            1,
            30,
            parameter?.collectTotalMonsters ?: 0,
            1
        ) { v1, value ->
            parameter?.collectTotalMonsters = value
            refreshControls()
        }

        // The parameter stores seconds, while the slider works in minutes. Picking 45 stores 2700,
        // and a stored 2730 shows as 45 because integer division drops the remainder.
        totalTimeSlider?.bind(
            getString(R.string.setting_monster_time_limit_caption),
            getString(R.string.setting_monster_time_limit_hint),
            "15 min",
            "90 min",
            15,
            90,
            (parameter?.totalTimeMonsters ?: 0) / 60,
            5
        ) { v1, value ->
            parameter?.totalTimeMonsters = value * 60
            refreshControls()
        }

        // The maximum is kept at twice the minimum, so 150 m stores 150 and 300. The layout is
        // re-placed because placement uses the minimum for ring radii and spacing.
        distanceBetweenSlider?.bind(
            getString(R.string.setting_monster_min_distance_caption),
            null,
            "50 m",
            "500 m",
            50,
            500,
            parameter?.monstersDistanceBetweenObjectMin ?: 0,
            50
        ) { v1, value ->
            parameter?.monstersDistanceBetweenObjectMin = value
            parameter?.monstersDistanceBetweenObjectMax = value * 2
            placeMonsters()
            refreshControls()
        }

        // Re-placing draws new star/monster rolls with the new percentage. A value of 30 gives
        // each point a 30 in 100 chance of being a star.
        spreadSlider?.bind(
            getString(R.string.setting_monster_spread_caption),
            getString(R.string.setting_monster_spread_hint),
            "10 %",
            "90 %",
            10,
            90,
            parameter?.spreadMonsterObjectPercentage ?: 0,
            5
        ) { v1, value ->
            parameter?.spreadMonsterObjectPercentage = value
            placeMonsters()
            refreshControls()
        }

        // Only the monsters map is redrawn with the new catch radius; the main layout is left as
        // it is.
        takeDistanceSlider?.bind(
            getString(R.string.setting_monster_catch_distance_caption),
            null,
            "10 m",
            "50 m",
            10,
            50,
            parameter?.takeDistanceMonsters ?: 0,
            5
        ) { v1, value ->
            parameter?.takeDistanceMonsters = value
            monstersMapView?.drawCircle(value.toDouble(), "monsters")
            monstersMapView?.zoomToCircles()
            refreshControls()
        }

        // Only the sleep map is redrawn with the new reaction radius.
        reactionDistanceSlider?.bind(
            getString(R.string.setting_monster_sleep_distance_caption),
            null,
            "200 m",
            "1000 m",
            200,
            1000,
            parameter?.monsterReactionDistance ?: 0,
            50
        ) { v1, value ->
            parameter?.monsterReactionDistance = value
            sleepMapView?.drawCircle(value.toDouble(), "monsters")
            sleepMapView?.zoomToCircles()
            refreshControls()
        }

        // Speed only changes the stored value and the controls; no map depends on it.
        speedSlider?.bind(
            getString(R.string.setting_monster_speed_caption),
            null,
            getString(R.string.setting_monster_speed_slow),
            getString(R.string.setting_monster_speed_fast),
            1,
            10,
            parameter?.monsterSpeedValue ?: 0,
            1
        ) { v1, value ->
            parameter?.monsterSpeedValue = value
            refreshControls()
        }

        // Syncs every control with the parameter that was just loaded, before the view is
        // returned.
        refreshControls()
        return v
    }

    /**
     * Must run after onCreateView, because every view is dereferenced with !!. A null or unmatched
     * mode or speed string leaves those options as they were.
     */
    fun refreshControls() {
        parameter!!.modeMonsters?.let { mode ->
            when (mode) {
                "monstersCollectStars" -> {
                    // In collect-stars mode, the collect-total and spread sliders are shown and
                    // the time slider is hidden.
                    collectStarsOption!!.setMarked(true)
                    surviveOption!!.setMarked(false)
                    timeLimitOption!!.setMarked(false)
                    totalTimeSlider!!.visibility = View.GONE
                    collectTotalSlider!!.visibility = View.VISIBLE
                    spreadSlider!!.visibility = View.VISIBLE
                }
                "starsTimelimit" -> {
                    // In time-limit mode, only the total-time slider of the three is shown.
                    collectStarsOption!!.setMarked(false)
                    surviveOption!!.setMarked(false)
                    timeLimitOption!!.setMarked(true)
                    totalTimeSlider!!.visibility = View.VISIBLE
                    collectTotalSlider!!.visibility = View.GONE
                    spreadSlider!!.visibility = View.GONE
                }
                "monstersSurvive" -> {
                    // In survive mode, all three mode-specific sliders are hidden.
                    collectStarsOption!!.setMarked(false)
                    surviveOption!!.setMarked(true)
                    timeLimitOption!!.setMarked(false)
                    totalTimeSlider!!.visibility = View.GONE
                    collectTotalSlider!!.visibility = View.GONE
                    spreadSlider!!.visibility = View.GONE
                }
            }
        }

        parameter!!.monsterSpeedMode?.let { speedMode ->
            when (speedMode) {
                "dec" -> {
                    constantSpeedOption!!.setMarked(false)
                    increaseSpeedOption!!.setMarked(false)
                    decreaseSpeedOption!!.setMarked(true)
                }
                "inc" -> {
                    constantSpeedOption!!.setMarked(false)
                    increaseSpeedOption!!.setMarked(true)
                    decreaseSpeedOption!!.setMarked(false)
                }
                "constant" -> {
                    constantSpeedOption!!.setMarked(true)
                    increaseSpeedOption!!.setMarked(false)
                    decreaseSpeedOption!!.setMarked(false)
                }
            }
        }

        // The values are written back after every change, so the sliders and toggles always match
        // the parameter, including the value * 2 and value * 60 conversions.
        playSoundToggle!!.setMarked(parameter!!.isPlaySoundMonster)
        walkThruWallsToggle!!.setMarked(parameter!!.isWalkThruWallsMonsters)
        takeDistanceSlider!!.setValue(parameter!!.takeDistanceMonsters)
        collectTotalSlider!!.setValue(parameter!!.collectTotalMonsters)
        // Seconds are shown as minutes, matching the totalTimeSlider binding.
        totalTimeSlider!!.setValue(parameter!!.totalTimeMonsters / 60)
        distanceBetweenSlider!!.setValue(parameter!!.monstersDistanceBetweenObjectMin)
        reactionDistanceSlider!!.setValue(parameter!!.monsterReactionDistance)
        speedSlider!!.setValue(parameter!!.monsterSpeedValue)
        spreadSlider!!.setValue(parameter!!.spreadMonsterObjectPercentage)

        // The subtitle is built from the whole parameter, which is why every handler ends with
        // refreshControls.
        subtitleView!!.text = parameter!!.getSubtitle(requireContext())
    }

    /**
     * Rereads the parameter, so later handlers edit whatever object DataStore returns now. It then
     * re-syncs the controls and redraws the maps.
     */
    override fun refreshData() {
        super.refreshData()
        parameter = DataStore.getCurrentParameter()
        parameter?.game = "monsters"
        refreshControls()
        setupMapViews()
    }

    /**
     * Returns early if the maps weren't found, since setupMapViews would do nothing.
     */
    override fun onResume() {
        super.onResume()

        // Make sure we got our containers
        if (sleepMapView == null || monstersMapView == null || mainMapView == null) {
            return
        }

        refreshControls()
        // The maps are set up again on the main thread half a second later, which redraws the
        // random layout once more.
        Handler(Looper.getMainLooper()).postDelayed({ delayedSetupMaps() }, 500)
    }

    /**
     * The maps are drawn as soon as the view exists; onResume repeats this after its delay.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (sleepMapView == null || monstersMapView == null || mainMapView == null) {
            return
        }

        // Run maps
        setupMapViews()
    }
}
