/*
 * Shows the run editor: the user picks a tool from four cards (star, animal, monster, remove), and
 * each tap on the map or on a drawn object is sent to the host's PlayInterface together with that
 * tool, unless the activity source is "CHALLENGE". The map loads asynchronously, so the drawers
 * and camera handler only exist once the style callback has run, and that callback wires the
 * gestures, draws the player and places the camera. The host owns the points. refreshObjects
 * redraws them, and updatePlayButton decides whether a run may start. The screen is rebuilt from
 * DataStore in refreshData and whenever an EditorChangeEvent arrives while the fragment is
 * started.
 */
package se.bellelix.runbit.play

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.plugin.gestures.addOnMoveListener
import hk.ids.gws.android.sclick.SClick
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.PlayInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.map.MapCameraHandler
import se.bellelix.runbit.map.MapCirclesDrawer
import se.bellelix.runbit.map.MapHelper
import se.bellelix.runbit.map.MapLoader
import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.map.MapPointsDrawer
import se.bellelix.runbit.map.PlayerPosition
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.model.event.EditorChangeEvent
import se.bellelix.runbit.views.ParameterListView

open class PlayEditorActivityFragment : CacheFragment() {
    private var removeIcon: ImageView? = null
    private var settingsButton: View? = null
    private var infoView: View? = null
    private var startCard: MaterialCardView? = null
    private var closeListener: CloseInterface? = null
    private var playListener: PlayInterface? = null
    private var mapboxMap: MapboxMap? = null
    lateinit var mapView: MapView;
    /**
     * These three stay null until the map style callback in onCreateView runs. Every use is
     * null-safe, so calls made earlier do nothing.
     */
    private var pointsDrawer: MapPointsDrawer? = null
    private var circlesDrawer: MapCirclesDrawer? = null
    private var cameraHandler: MapCameraHandler? = null
    private var recenterButton: View? = null
    private var recenterIcon: ImageView? = null
    private var titleView: TextView? = null
    private var modeLabel: TextView? = null
    private var parameterList: ParameterListView? = null

    private var starCard: MaterialCardView? = null
    private var monsterCard: MaterialCardView? = null
    private var animalCard: MaterialCardView? = null
    private var removeCard: MaterialCardView? = null

    private var starIcon: ImageView? = null
    private var monsterIcon: ImageView? = null
    private var animalIcon: ImageView? = null

    /**
     * Starts as star. The card listeners and selectTool keep it in step with the highlighted card.
     */
    private var tool: Tool = Tool.star

    enum class Tool {
        star, monster, animal, remove
    }

    /**
     * When the source is "CHALLENGE", taps are dropped here, so the host never receives them. Any
     * other source, null included, passes them on.
     */
    private fun notifyPointSelected(point: MapPoint) {
        if (DataStore.getActivitySource() != "CHALLENGE")
        {
            playListener?.selectTool(point, tool)
        }
    }

    /**
     * Collects each location read in updateLocation. The same instance is handed to the points
     * drawer and the camera handler.
     */
    private var playerPosition: PlayerPosition = PlayerPosition()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both casts share one try block. If the PlayInterface cast throws, the CloseInterface
        // cast never runs, so both listeners stay null. If only the second cast fails,
        // playListener is set and closeListener stays null.
        try {
            playListener = context as PlayInterface
            closeListener = context as CloseInterface
        } catch (e: ClassCastException) {
            // The host may not implement the interfaces
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v: View = inflater.inflate(R.layout.activity_play_editor, container, false)

        modeLabel = v.findViewById(R.id.textview_mode)
        infoView = v.findViewById(R.id.group_info)
        settingsButton = v.findViewById(R.id.button_start)
        startCard = v.findViewById(R.id.button_start_card)
        startCard?.setOnClickListener {
            // The click goes through only when SClick.check allows it. Otherwise it is ignored.
            if (!SClick.check(SClick.BUTTON_CLICK)) {
                return@setOnClickListener
            }
            playListener?.startRun()
        }

        v.findViewById<View>(R.id.button_close).setOnClickListener {
            if (!SClick.check(SClick.BUTTON_CLICK)) {
                return@setOnClickListener
            }
            closeListener?.close()
        }

        starCard = v.findViewById(R.id.card_star)
        animalCard = v.findViewById(R.id.card_animal)
        monsterCard = v.findViewById(R.id.card_monster)
        removeCard = v.findViewById(R.id.card_remove)

        starIcon = v.findViewById(R.id.icon_star)
        animalIcon = v.findViewById(R.id.icon_animal)
        monsterIcon = v.findViewById(R.id.icon_monster)
        removeIcon = v.findViewById(R.id.icon_remove)

        // Each listener sets tool, and selectTool sets it again before repainting, so the field
        // and the highlighted card always match.
        starCard?.setOnClickListener { tool = Tool.star; selectTool(tool) }
        animalCard?.setOnClickListener { tool = Tool.animal; selectTool(tool) }
        monsterCard?.setOnClickListener { tool = Tool.monster; selectTool(tool) }
        removeCard?.setOnClickListener { tool = Tool.remove; selectTool(tool) }

        // Paints the star card as selected to match the default value of tool.
        selectTool(Tool.star)

        recenterButton = v.findViewById(R.id.button_center)
        recenterIcon = v.findViewById(R.id.icon_center)
        // Turns follow mode back on and restores the accent tint that onMove greyed out. It then
        // animates the camera to the player using the follow zoom.
        recenterButton?.setOnClickListener {
            recenterIcon?.setImageResource(R.drawable.ic_fit)
            recenterIcon?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.primary_accent))
            following = true
            cameraHandler?.followPlayer(playerPosition, animate = true, useFollowZoom = true)
        }
        // The icon starts in the accent tint because following starts as true.
        recenterIcon?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.primary_accent))

        v.findViewById<View>(R.id.button_plus).setOnClickListener { cameraHandler?.zoomIn() }
        v.findViewById<View>(R.id.button_minus).setOnClickListener { cameraHandler?.zoomOut() }

        settingsButton?.setOnClickListener {
            if (!SClick.check(SClick.BUTTON_CLICK)) {
                return@setOnClickListener
            }
            playListener?.showGameSettings()
        }

        titleView = v.findViewById(R.id.textview_title)
        parameterList = v.findViewById(R.id.parameter_list)
        val parameter: RunParameter = DataStore.getCurrentParameter()
        val isChallenge = DataStore.getActivitySource() == "CHALLENGE"

        // Challenges hide the settings button and info group. refreshData applies the same rule.
        settingsButton?.visibility = if (isChallenge) View.GONE else View.VISIBLE

        infoView?.visibility = if (isChallenge) View.GONE else View.VISIBLE

        titleView?.text = parameter.getTitle(requireContext())
        // A null source falls back to "PLAY" and shows the player label. "GROUP" shows the
        // challenge label but keeps settings and info visible, because isChallenge matches only
        // "CHALLENGE".
        updateModeLabel(DataStore.getActivitySource() ?: "PLAY")
        parameterList?.showParameters(parameter)


        mapView = v.findViewById(com.mapbox.maps.R.id.mapView)
        val map = MapLoader.prepareMap(mapView)
        mapboxMap = map

        // Runs once the style has loaded. addMapListeners must come last, because it uses
        // pointsDrawer and cameraHandler, which are created just above it.
        MapHelper.applyDayNightStyle(resources, map) { style ->

            circlesDrawer = MapCirclesDrawer(style)

            pointsDrawer = MapPointsDrawer(mapView)

            pointsDrawer = MapPointsDrawer(mapView)
            cameraHandler = MapCameraHandler(map)

            MapLoader.addImages(resources, style)

            addMapListeners()
        }

        return v
    }

    /**
     * True until the user drags the map, and set back to true only by the recenter button.
     */
    private var following: Boolean = true

    private fun addMapListeners() {
        mapboxMap?.let {
            it.addOnMoveListener(object : OnMoveListener {
                override fun onMove(detector: MoveGestureDetector): Boolean {
                    // Only the first drag after following greys the icon. Returning false leaves
                    // the map's own panning in effect.
                    if (following) recenterIcon?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.color_disabled))
                    following = false
                    return false
                }
                override fun onMoveBegin(detector: MoveGestureDetector) = Unit

                override fun onMoveEnd(detector: MoveGestureDetector) = Unit
            })
        }
        mapboxMap?.let {
            it.addOnMapClickListener { point ->
                notifyPointSelected(MapPoint.fromPoint(point))
                // Returning true marks the map click as handled.
                true
            }
        }

        // A tap on a drawn object sends that object's own point rather than the raw tap position.
        pointsDrawer?.setOnClickListener { _, _, point ->
            notifyPointSelected(point)
        }

        updateLocation()
        updatePlayButton()
        // The first placement jumps straight to the player, with no animation and no follow zoom.
        cameraHandler?.followPlayer(playerPosition, animate = false, useFollowZoom = false)
    }

    /**
     * The selected card gets its tool colour with a white icon. Every other card turns white with
     * a secondary-accent icon.
     */
    private fun selectTool(tool: Tool) {
        this.tool = tool

        starCard?.setCardBackgroundColor(resources.getColor(if (tool == Tool.star) R.color.mat_yellow_500 else R.color.mat_white_1000))
        animalCard?.setCardBackgroundColor(resources.getColor(if (tool == Tool.animal) R.color.mat_green_500 else R.color.mat_white_1000))
        monsterCard?.setCardBackgroundColor(resources.getColor(if (tool == Tool.monster) R.color.primary_accent else R.color.mat_white_1000))
        removeCard?.setCardBackgroundColor(resources.getColor(if (tool == Tool.remove) R.color.secondary_accent else R.color.mat_white_1000))

        starIcon?.setColorFilter(resources.getColor(if (tool == Tool.star) android.R.color.white else R.color.secondary_accent))
        animalIcon?.setColorFilter(resources.getColor(if (tool == Tool.animal) android.R.color.white else R.color.secondary_accent))
        monsterIcon?.setColorFilter(resources.getColor(if (tool == Tool.monster) android.R.color.white else R.color.secondary_accent))
        removeIcon?.setColorFilter(resources.getColor(if (tool == Tool.remove) R.color.mat_white_1000 else R.color.secondary_accent))
    }

    private fun updatePlayButton() {
        val enabled: Boolean
        val parameter: RunParameter = DataStore.getCurrentParameter()
        // In "time" mode, the button is enabled when the drawer holds any object, and stays
        // disabled if the drawer does not exist yet. In other modes, only "animal" and "star"
        // points count. For example, 3 stars, 1 animal and 2 monsters count as 4, so a
        // collectTotalCustom of 5 keeps the button disabled.
        if (parameter.modeCustom == "time") {
            enabled = pointsDrawer?.hasObjects() ?: false
        } else {
            var count = 0
            for (p in playListener!!.getPoints()) {
                if (p.type == "animal" || p.type == "star") {
                    count++
                }
            }
            Log.d("editor_custom", "" + count + " <= " + parameter.collectTotalCustom)
            enabled = count >= parameter.collectTotalCustom
        }

        // A disabled card is not clickable and is drawn at half opacity, so the startRun listener
        // cannot fire.
        if (enabled) {
            startCard?.setClickable(true)
            startCard?.setCardBackgroundColor(resources.getColor(R.color.color_primary))
            startCard?.alpha = 1f
        } else {
            startCard?.setClickable(false)
            startCard?.setCardBackgroundColor(resources.getColor(R.color.primary_accent))
            startCard?.alpha = 0.5f
        }
    }

    private fun updateLocation() {
        val engineLocation = DataStore.getRouteEngineLocation()
        // When DataStore has no engine location, neither the position nor the drawn player
        // changes.
        if (engineLocation != null) {
            val point = engineLocation.mapPoint
            playerPosition.addPoint(point)
            pointsDrawer?.updatePlayerPosition(playerPosition)
        }
    }

    /**
     * Clears both layers and re-adds every host point to each. The circles are refreshed once,
     * after the loop.
     */
    private fun refreshObjects() {
        pointsDrawer?.clearObjects()
        circlesDrawer?.clear()

        for (p in playListener!!.getPoints()) {
            pointsDrawer?.addRunObject(p)
            circlesDrawer?.addCircle(p)
        }

        circlesDrawer?.refresh()
    }

    private fun updateModeLabel(source: String) {
        modeLabel?.setText(if (source == "CHALLENGE" || source == "GROUP") R.string.label_mode_challenge else R.string.label_mode_player)
    }

    /**
     * Repeats the setup of onCreateView against the current DataStore values, then runs the same
     * redraw sequence as onMessageEvent.
     */
    override fun refreshData() {
        super.refreshData()
        pointsDrawer?.clearObjects()
        circlesDrawer?.clear()
        circlesDrawer?.refresh()

        val parameter: RunParameter = DataStore.getCurrentParameter()
        val isChallenge = DataStore.getActivitySource() == "CHALLENGE"

        titleView?.text = parameter.getTitle(requireContext())

        settingsButton?.visibility = if (isChallenge) View.GONE else View.VISIBLE
        infoView?.visibility = if (isChallenge) View.GONE else View.VISIBLE

        updateModeLabel(DataStore.getActivitySource() ?: "PLAY")
        parameterList?.showParameters(parameter)

        refreshObjects()
        updateLocation()
        updatePlayButton()
    }

    /**
     * Delivered on the main thread, so the view and map calls below run where the UI expects them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EditorChangeEvent) {
        refreshObjects()
        updateLocation()
        updatePlayButton()
    }

    /**
     * Registered only between onStart and onStop, so events arriving while the fragment is stopped
     * do not redraw it.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }
}
