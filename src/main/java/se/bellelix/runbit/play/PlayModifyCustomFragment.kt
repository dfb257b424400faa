/*
 * A fragment for editing the settings of a custom game. It loads a RunParameter from DataStore,
 * marks it as a "custom" game, and shows every field through select buttons, yes/no toggles,
 * sliders and five small maps. Each control's callback writes its new value straight into that
 * same parameter object and then calls refreshControls, which redraws every widget from the
 * parameter. The maps are centred on the route engine location and draw the take or reaction
 * radius as a circle. onCreateView must run first, because it loads the parameter and finds the
 * views; the play button then hands the edited parameter to the host's PlayInterface.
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
import se.bellelix.runbit.model.RunObject
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.views.RunMapView
import se.bellelix.runbit.views.SelectView
import se.bellelix.runbit.views.SliderView
import se.bellelix.runbit.views.YesNoView

/**
 * Every view field stays null until onCreateView finds it, and all access uses ?., so the calls
 * that come earlier do nothing.
 */
class PlayModifyCustomFragment : CacheFragment() {
    /**
     * These two buttons act as a pair: refreshControls marks exactly one of them, based on
     * parameter.modeCustom.
     */
    private var collectModeButton: SelectView? = null
    private var timeModeButton: SelectView? = null

    /**
     * This group of three reflects parameter.monsterSpeedMode ("constant", "inc" or "dec"), and
     * refreshControls marks only the matching one.
     */
    private var monsterSpeedConstant: SelectView? = null
    private var monsterSpeedIncrease: SelectView? = null
    private var monsterSpeedDecrease: SelectView? = null

    private var animalSpeedConstant: SelectView? = null
    private var animalSpeedIncrease: SelectView? = null
    private var animalSpeedDecrease: SelectView? = null

    /**
     * collectTotalSlider and totalTimeSlider share one place on screen: the collect mode shows the
     * first and the time mode shows the second.
     */
    private var collectTotalSlider: SliderView? = null
    private var totalTimeSlider: SliderView? = null
    private var takeDistanceMonstersSlider: SliderView? = null
    private var takeDistanceAnimalsSlider: SliderView? = null
    private var takeDistanceStarsSlider: SliderView? = null
    private var monsterReactionSlider: SliderView? = null
    private var animalReactionSlider: SliderView? = null
    private var monsterSpeedSlider: SliderView? = null
    private var animalSpeedSlider: SliderView? = null
    private var playSoundMonstersToggle: YesNoView? = null

    private var walkThruWallsMonstersToggle: YesNoView? = null
    private var walkThruWallsAnimalsToggle: YesNoView? = null

    /**
     * Each map shows one radius from the parameter around the current route engine location, with
     * a single marker at the centre.
     */
    private var monsterTakeMap: RunMapView? = null
    private var starTakeMap: RunMapView? = null
    private var animalTakeMap: RunMapView? = null
    private var monsterReactionMap: RunMapView? = null
    private var animalReactionMap: RunMapView? = null

    private var subtitleView: TextView? = null

    /**
     * This object is shared and edited in place by every control callback. It is loaded in
     * onCreateView and again in refreshData, and the methods that use !! need it to be non-null.
     */
    private var parameter: RunParameter? = null
    /**
     * Both listeners come from the host context in onAttach. If the host does not implement both
     * interfaces, one or both stay null, and close or play then does nothing.
     */
    private var closeListener: CloseInterface? = null
    private var playListener: PlayInterface? = null

    private fun closeFragment() { closeListener?.close() }
    /**
     * This throws if parameter is null. Otherwise it passes the edited parameter object itself to
     * the host.
     */
    private fun startPlay() { playListener?.saveParameters(parameter!!) }

    /**
     * The mode strings written here must match the branches in refreshControls exactly, or no
     * button gets marked. Calling refreshControls afterwards moves the mark to the button that was
     * clicked.
     */
    private fun onCollectModeClick(fragment: PlayModifyCustomFragment, view: View) { fragment.parameter?.modeCustom = "collect"; fragment.refreshControls() }
    private fun onTimeModeClick(fragment: PlayModifyCustomFragment, view: View) { fragment.parameter?.modeCustom = "time"; fragment.refreshControls() }

    /**
     * Each speed handler sets only the mode string, and refreshControls then re-marks all three
     * buttons of that group.
     */
    private fun onMonsterSpeedIncreaseClick(fragment: PlayModifyCustomFragment, view: View) { fragment.parameter?.monsterSpeedMode = "inc"; fragment.refreshControls() }
    private fun onMonsterSpeedDecreaseClick(fragment: PlayModifyCustomFragment, view: View) { fragment.parameter?.monsterSpeedMode = "dec"; fragment.refreshControls() }
    private fun onMonsterSpeedConstantClick(fragment: PlayModifyCustomFragment, view: View) { fragment.parameter?.monsterSpeedMode = "constant"; fragment.refreshControls() }
    private fun onAnimalSpeedIncreaseClick(fragment: PlayModifyCustomFragment, view: View) { fragment.parameter?.animalSpeedMode = "inc"; fragment.refreshControls() }
    private fun onAnimalSpeedDecreaseClick(fragment: PlayModifyCustomFragment, view: View) { fragment.parameter?.animalSpeedMode = "dec"; fragment.refreshControls() }
    private fun onAnimalSpeedConstantClick(fragment: PlayModifyCustomFragment, view: View) { fragment.parameter?.animalSpeedMode = "constant"; fragment.refreshControls() }

    /**
     * The click handlers take the fragment as an argument and forward to its private actions.
     */
    private fun onCloseClick(fragment: PlayModifyCustomFragment, v: View) { fragment.closeFragment() }
    private fun onPlayClick(fragment: PlayModifyCustomFragment, v: View) { fragment.startPlay() }

    /**
     * This is the target of the delayed post in onResume. It redraws the map overlays once the
     * delay has passed.
     */
    private fun updateMapDelayed(fragment: PlayModifyCustomFragment) {
        fragment.updateMapOverlays()
    }

    /**
     * This returns without drawing if DataStore has no route engine location. Otherwise it centres
     * all five maps on that point and clears their old drawings. Each map then gets a circle whose
     * radius comes from the parameter, is zoomed to that circle, and gets a marker icon at the
     * centre. For example, with takeDistanceMonsters = 30, the monster take map shows a 30.0
     * radius circle around the location.
     */
    private fun updateMapOverlays() {
        val loc = DataStore.getRouteEngineLocation() ?: return

        // Location only needs a provider name here; the coordinates are copied in from the
        // DataStore value.
        val l = Location("ROUTE_ENGINE")
        l.latitude = loc.lat
        l.longitude = loc.lng

        monsterTakeMap?.setup(l)
        starTakeMap?.setup(l)
        animalTakeMap?.setup(l)
        monsterReactionMap?.setup(l)
        animalReactionMap?.setup(l)

        // Clearing comes after setup and before drawing, so each call replaces the old circle and
        // marker rather than adding to them.
        monsterTakeMap?.clearDrawings()
        starTakeMap?.clearDrawings()
        animalTakeMap?.clearDrawings()
        monsterReactionMap?.clearDrawings()
        animalReactionMap?.clearDrawings()

        // Each marker is a RunObject placed at the same point as the circle centre, so the radius
        // is drawn around the icon.
        val ro1 = RunObject(); ro1.icon = "monster_1"; ro1.lat = l.latitude; ro1.lng = l.longitude
        monsterTakeMap?.drawCircle(parameter!!.takeDistanceMonsters.toDouble(), "monsters")
        monsterTakeMap?.zoomToCircles()
        monsterTakeMap?.addRunObject(ro1)

        val ro2 = RunObject(); ro2.icon = "star_1"; ro2.lat = l.latitude; ro2.lng = l.longitude
        starTakeMap?.drawCircle(parameter!!.takeDistanceStars.toDouble(), "stars")
        starTakeMap?.zoomToCircles()
        starTakeMap?.addRunObject(ro2)

        val ro3 = RunObject(); ro3.icon = "animal_1"; ro3.lat = l.latitude; ro3.lng = l.longitude
        animalTakeMap?.drawCircle(parameter!!.takeDistanceAnimals.toDouble(), "animals")
        animalTakeMap?.zoomToCircles()
        animalTakeMap?.addRunObject(ro3)

        // The reaction maps use sleep icons, while the take maps use the normal monster and animal
        // icons.
        val ro4 = RunObject(); ro4.icon = "monster_sleep"; ro4.lat = l.latitude; ro4.lng = l.longitude
        monsterReactionMap?.drawCircle(parameter!!.monsterReactionDistance.toDouble(), "monsters")
        monsterReactionMap?.zoomToCircles()
        monsterReactionMap?.addRunObject(ro4)

        val ro5 = RunObject(); ro5.icon = "animal_sleep"; ro5.lat = l.latitude; ro5.lng = l.longitude
        animalReactionMap?.drawCircle(parameter!!.animalReactionDistance.toDouble(), "animals")
        animalReactionMap?.zoomToCircles()
        animalReactionMap?.addRunObject(ro5)
    }

    /**
     * These accessors let the slider and toggle lambdas bound in onCreateView read the current
     * parameter and map fields when they run, not when they are created.
     */
    private fun getParameter(myFragment: PlayModifyCustomFragment): RunParameter? { return myFragment.parameter }
    private fun getMonsterReactionMap(myFragment: PlayModifyCustomFragment): RunMapView? { return myFragment.monsterReactionMap }
    private fun getAnimalReactionMap(myFragment: PlayModifyCustomFragment): RunMapView? { return myFragment.animalReactionMap }
    private fun getMonsterTakeMap(myFragment: PlayModifyCustomFragment): RunMapView? { return myFragment.monsterTakeMap }
    private fun getAnimalTakeMap(myFragment: PlayModifyCustomFragment): RunMapView? { return myFragment.animalTakeMap }
    private fun getStarTakeMap(myFragment: PlayModifyCustomFragment): RunMapView? { return myFragment.starTakeMap }

    /**
     * This rebuilds every widget from the parameter, so any callback can change a single field and
     * then call it. It throws if parameter is null. A mode string that matches no branch leaves
     * those buttons as they were.
     */
    fun refreshControls() {
        // Collect mode shows the count slider and hides the time slider; time mode does the
        // reverse.
        when (parameter!!.modeCustom) {
            "collect" -> { collectModeButton?.setMarked(true)
                timeModeButton?.setMarked(false)
                totalTimeSlider?.setVisibility(View.GONE)
                collectTotalSlider?.setVisibility(View.VISIBLE) }
            "time" -> { collectModeButton?.setMarked(false)
                timeModeButton?.setMarked(true)
                totalTimeSlider?.setVisibility(View.VISIBLE)
                collectTotalSlider?.setVisibility(View.GONE) }
        }
        when (parameter!!.monsterSpeedMode) {
            "constant" -> { monsterSpeedConstant?.setMarked(true); monsterSpeedIncrease?.setMarked(false); monsterSpeedDecrease?.setMarked(false) }
            "inc" -> { monsterSpeedConstant?.setMarked(false); monsterSpeedIncrease?.setMarked(true); monsterSpeedDecrease?.setMarked(false) }
            "dec" -> { monsterSpeedConstant?.setMarked(false); monsterSpeedIncrease?.setMarked(false); monsterSpeedDecrease?.setMarked(true) }
        }
        when (parameter!!.animalSpeedMode) {
            "constant" -> { animalSpeedConstant?.setMarked(true); animalSpeedIncrease?.setMarked(false); animalSpeedDecrease?.setMarked(false) }
            "inc" -> { animalSpeedConstant?.setMarked(false); animalSpeedIncrease?.setMarked(true); animalSpeedDecrease?.setMarked(false) }
            "dec" -> { animalSpeedConstant?.setMarked(false); animalSpeedIncrease?.setMarked(false); animalSpeedDecrease?.setMarked(true) }
        }

        // The toggles only mirror the booleans here; the values are changed in the bind callbacks.
        playSoundMonstersToggle?.setMarked(parameter!!.isPlaySoundMonster)
        walkThruWallsMonstersToggle?.setMarked(parameter!!.isWalkThruWallsMonsters)
        walkThruWallsAnimalsToggle?.setMarked(parameter!!.isWalkThruWallsAnimals)

        // The distance values are in metres, matching the slider labels, and go to the sliders as
        // stored.
        takeDistanceMonstersSlider?.setValue(parameter!!.takeDistanceMonsters)
        takeDistanceAnimalsSlider?.setValue(parameter!!.takeDistanceAnimals)
        takeDistanceStarsSlider?.setValue(parameter!!.takeDistanceStars)
        collectTotalSlider?.setValue(parameter!!.collectTotalCustom)
        // Total time is kept in seconds, the slider shows minutes
        totalTimeSlider?.setValue(parameter!!.totalTimeCustom / 60)
        monsterReactionSlider?.setValue(parameter!!.monsterReactionDistance)
        animalReactionSlider?.setValue(parameter!!.animalReactionDistance)
        monsterSpeedSlider?.setValue(parameter!!.monsterSpeedValue)
        animalSpeedSlider?.setValue(parameter!!.animalSpeedValue)

        // The subtitle is built by the parameter from its current values. requireContext throws if
        // the fragment is not attached.
        subtitleView?.setText(parameter!!.getSubtitle(requireContext()))
    }

    /**
     * This reloads the parameter from DataStore and marks it as custom again, then redraws the
     * controls and the map overlays from the new object.
     */
    override fun refreshData() {
        super.refreshData()
        parameter = DataStore.getCurrentParameter()
        parameter?.game = "custom"
        refreshControls()
        updateMapOverlays()
    }

    /**
     * The host is cast to each interface in turn. A failed cast is ignored, so any listener not
     * yet assigned stays null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            closeListener = context as CloseInterface
            playListener = context as PlayInterface
        } catch (e: ClassCastException) { }
    }

    /**
     * The parameter is loaded before the widgets are bound, so each slider's starting value comes
     * from it. If it is null, the sliders fall back to 0.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        parameter = DataStore.getCurrentParameter()
        parameter?.game = "custom"

        val view = inflater.inflate(R.layout.fragment_modify_custom, container, false)

        // These two views only need a click listener, so they are looked up as plain View.
        view.findViewById<View>(R.id.switch_close).setOnClickListener({ v: View -> onCloseClick(this, v) })
        view.findViewById<View>(R.id.switch_play).setOnClickListener({ v: View -> onPlayClick(this, v) })

        subtitleView = view.findViewById(R.id.subtitle)

        monsterTakeMap = view.findViewById(R.id.map_monsters_take)
        starTakeMap = view.findViewById(R.id.map_star_take)
        animalTakeMap = view.findViewById(R.id.map_animals_take)
        monsterReactionMap = view.findViewById(R.id.map_monsters_reaction)
        animalReactionMap = view.findViewById(R.id.map_animals_reaction)

        collectModeButton = view.findViewById(R.id.button_collect_mode)
        timeModeButton = view.findViewById(R.id.button_time_mode)

        monsterSpeedConstant = view.findViewById(R.id.button_monster_speed_constant)
        monsterSpeedIncrease = view.findViewById(R.id.button_monster_speed_increase)
        monsterSpeedDecrease = view.findViewById(R.id.button_monster_speed_decrease)

        animalSpeedConstant = view.findViewById(R.id.button_animal_speed_constant)
        animalSpeedIncrease = view.findViewById(R.id.button_animal_speed_increase)
        animalSpeedDecrease = view.findViewById(R.id.button_animal_speed_decrease)

        playSoundMonstersToggle = view.findViewById(R.id.toggle_play_sound)
        walkThruWallsMonstersToggle = view.findViewById(R.id.toggle_walk_thru_walls_monsters)
        walkThruWallsAnimalsToggle = view.findViewById(R.id.toggle_walk_thru_walls_animals)

        // Each toggle callback writes its boolean into the parameter and then calls
        // refreshControls so the widgets match the new state.
        playSoundMonstersToggle?.bind(getString(R.string.MODIFY_PLAY_SOUND_TITLE), null, getString(R.string.DIALOG_YES), getString(R.string.DIALOG_NO)) { _, isOn -> getParameter(this)?.isPlaySoundMonster = isOn; refreshControls() }
        walkThruWallsMonstersToggle?.bind(getString(R.string.MODIFY_WALK_THRU_WALLS_MONSTER_TITLE), getString(R.string.MODIFY_WALK_THRU_WALLS_MONSTER_SUBTITLE), getString(R.string.DIALOG_YES), getString(R.string.DIALOG_NO)) { _, isOn -> getParameter(this)?.isWalkThruWallsMonsters = isOn; refreshControls() }
        walkThruWallsAnimalsToggle?.bind(getString(R.string.MODIFY_WALK_THRU_WALLS_ANIMAL_TITLE), getString(R.string.MODIFY_WALK_THRU_WALLS_ANIMAL_SUBTITLE), getString(R.string.DIALOG_YES), getString(R.string.DIALOG_NO)) { _, isOn -> getParameter(this)?.isWalkThruWallsAnimals = isOn; refreshControls() }

        // Each select button gets a title, a subtitle and a bitmap decoded from a drawable, plus a
        // click handler that changes one mode string.
        collectModeButton?.bind(getString(R.string.MODIFY_MODE_COLLECT_TITLE), getString(R.string.MODIFY_MODE_COLLECT_SUBTITLE), BitmapFactory.decodeResource(resources, R.drawable.image_modify_mode_collect)) { v: View -> onCollectModeClick(this, v) }
        timeModeButton?.bind(getString(R.string.MODIFY_MODE_TIME_TITLE), getString(R.string.MODIFY_MODE_TIME_SUBTITLE), BitmapFactory.decodeResource(resources, R.drawable.image_modify_mode_timer)) { v: View -> onTimeModeClick(this, v) }

        monsterSpeedIncrease?.bind(getString(R.string.MODIFY_SPEED_INCREASE_TITLE), getString(R.string.MODIFY_SPEED_INCREASE_SUBTITLE), BitmapFactory.decodeResource(resources, R.drawable.image_modify_speed_inc)) { v: View -> onMonsterSpeedIncreaseClick(this, v) }
        monsterSpeedDecrease?.bind(getString(R.string.MODIFY_SPEED_DECREASE_TITLE), getString(R.string.MODIFY_SPEED_DECREASE_SUBTITLE), BitmapFactory.decodeResource(resources, R.drawable.image_modify_speed_dec)) { v: View -> onMonsterSpeedDecreaseClick(this, v) }
        monsterSpeedConstant?.bind(getString(R.string.MODIFY_SPEED_CONSTANT_TITLE), getString(R.string.MODIFY_SPEED_CONSTANT_SUBTITLE), BitmapFactory.decodeResource(resources, R.drawable.image_modify_speed_con)) { v: View -> onMonsterSpeedConstantClick(this, v) }

        // The animal buttons reuse the monster buttons' strings and images; they differ only in
        // which handler they call.
        animalSpeedIncrease?.bind(getString(R.string.MODIFY_SPEED_INCREASE_TITLE), getString(R.string.MODIFY_SPEED_INCREASE_SUBTITLE), BitmapFactory.decodeResource(resources, R.drawable.image_modify_speed_inc)) { v: View -> onAnimalSpeedIncreaseClick(this, v) }
        animalSpeedDecrease?.bind(getString(R.string.MODIFY_SPEED_DECREASE_TITLE), getString(R.string.MODIFY_SPEED_DECREASE_SUBTITLE), BitmapFactory.decodeResource(resources, R.drawable.image_modify_speed_dec)) { v: View -> onAnimalSpeedDecreaseClick(this, v) }
        animalSpeedConstant?.bind(getString(R.string.MODIFY_SPEED_CONSTANT_TITLE), getString(R.string.MODIFY_SPEED_CONSTANT_SUBTITLE), BitmapFactory.decodeResource(resources, R.drawable.image_modify_speed_con)) { v: View -> onAnimalSpeedConstantClick(this, v) }

        totalTimeSlider = view.findViewById(R.id.slider_total_time)
        collectTotalSlider = view.findViewById(R.id.slider_collect_total)

        takeDistanceMonstersSlider = view.findViewById(R.id.slider_take_distance_monsters)
        takeDistanceAnimalsSlider = view.findViewById(R.id.slider_take_distance_animals)
        takeDistanceStarsSlider = view.findViewById(R.id.slider_take_distance_stars)

        monsterSpeedSlider = view.findViewById(R.id.slider_monster_speed)
        monsterReactionSlider = view.findViewById(R.id.slider_monster_reaction)
        animalSpeedSlider = view.findViewById(R.id.slider_animal_speed)
        animalReactionSlider = view.findViewById(R.id.slider_animal_reaction)

        // The numbers after the two labels match the labels' ends (1 and 30), followed by the
        // starting value from the parameter.
        collectTotalSlider?.bind(getString(R.string.MODIFY_MODE_COLLECT_TITLE), getString(R.string.MODIFY_COLLECT_AMOUNT_SUBTITLE), "1 st", "30 st", 1, 30, parameter?.collectTotalCustom ?: 0, 1, { _: Int, value: Int -> getParameter(this)?.collectTotalCustom = value; refreshControls() })
        // The slider works in minutes and the parameter in seconds. For example, totalTimeCustom
        // 2700 shows as 45, and moving the slider to 60 stores 3600. Integer division drops
        // leftover seconds, so 2730 also shows as 45.
        totalTimeSlider?.bind(getString(R.string.MODIFY_GAME_LENGTH_TITLE), getString(R.string.MODIFY_GAME_LENGTH_SUBTITLE), "15 min", "90 min", 15, 90, (parameter?.totalTimeCustom ?: 0) / 60, 5, { _: Int, value: Int -> getParameter(this)?.totalTimeCustom = value * 60; refreshControls() })
        // The distance sliders also redraw their own map circle and zoom straight away, so the map
        // follows the slider without a full updateMapOverlays.
        takeDistanceMonstersSlider?.bind(getString(R.string.MODIFY_TAKE_DISTANCE_MONSTERS_TITLE), null, "10 m", "50 m", 10, 50, parameter?.takeDistanceMonsters ?: 0, 5, { _: Int, value: Int -> getParameter(this)?.takeDistanceMonsters = value; getMonsterTakeMap(this)?.drawCircle(value.toDouble(), "monsters"); getMonsterTakeMap(this)?.zoomToCircles(); refreshControls() })
        takeDistanceAnimalsSlider?.bind(getString(R.string.MODIFY_TAKE_DISTANCE_ANIMALS_TITLE), null, "10 m", "50 m", 10, 50, parameter?.takeDistanceAnimals ?: 0, 5, { _: Int, value: Int -> getParameter(this)?.takeDistanceAnimals = value; getAnimalTakeMap(this)?.drawCircle(value.toDouble(), "animals"); getAnimalTakeMap(this)?.zoomToCircles(); refreshControls() })
        takeDistanceStarsSlider?.bind(getString(R.string.MODIFY_TAKE_DISTANCE_STARS_TITLE), null, "10 m", "50 m", 10, 50, parameter?.takeDistanceStars ?: 0, 5, { _: Int, value: Int -> getParameter(this)?.takeDistanceStars = value; getStarTakeMap(this)?.drawCircle(value.toDouble(), "stars"); getStarTakeMap(this)?.zoomToCircles(); refreshControls() })
        // The reaction distances run from 200 to 1000 m, much larger than the take distances of 10
        // to 50 m.
        monsterReactionSlider?.bind(getString(R.string.MODIFY_MONSTER_REACTION_TITLE), null, "200 m", "1000 m", 200, 1000, parameter?.monsterReactionDistance ?: 0, 50, { _: Int, value: Int -> getParameter(this)?.monsterReactionDistance = value; getMonsterReactionMap(this)?.drawCircle(value.toDouble(), "monsters"); getMonsterReactionMap(this)?.zoomToCircles(); refreshControls() })
        animalReactionSlider?.bind(getString(R.string.MODIFY_ANIMAL_REACTION_TITLE), null, "200 m", "1000 m", 200, 1000, parameter?.animalReactionDistance ?: 0, 50, { _: Int, value: Int -> getParameter(this)?.animalReactionDistance = value; getAnimalReactionMap(this)?.drawCircle(value.toDouble(), "animals"); getAnimalReactionMap(this)?.zoomToCircles(); refreshControls() })
        // The speed sliders take numbers from 1 to 10, labelled with slow and fast strings rather
        // than units.
        monsterSpeedSlider?.bind(getString(R.string.MODIFY_MONSTER_SPEED_TITLE), null, getString(R.string.MODIFY_SPEED_SLOW_TITLE), getString(R.string.MODIFY_SPEED_FAST_TITLE), 1, 10, parameter?.monsterSpeedValue ?: 0, 1, { _: Int, value: Int -> getParameter(this)?.monsterSpeedValue = value; refreshControls() })
        animalSpeedSlider?.bind(getString(R.string.MODIFY_ANIMAL_SPEED_TITLE), null, getString(R.string.MODIFY_SPEED_SLOW_TITLE), getString(R.string.MODIFY_SPEED_FAST_TITLE), 1, 10, parameter?.animalSpeedValue ?: 0, 1, { _: Int, value: Int -> getParameter(this)?.animalSpeedValue = value; refreshControls() })

        // This marks the initial state before the view is returned. It needs a non-null parameter.
        refreshControls()

        return view
    }

    /**
     * The controls are refreshed at once, but the map overlays are redrawn 500 ms later through a
     * main-looper Handler. The posted lambda keeps a reference to this fragment until it runs.
     */
    override fun onResume() {
        super.onResume()
        refreshControls()

        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({ updateMapDelayed(this) }, 500)
    }

    /**
     * The overlays are drawn as soon as the view exists. With no route location yet, nothing is
     * drawn until a later call to updateMapOverlays.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateMapOverlays()
    }
}
