/*
 * Shows a running game on a Mapbox map by replaying the GameEngine's string event log into map
 * drawers, and shows a pause, done or failed overlay to match the engine state. EventBus messages,
 * received only while the fragment is started, drive the updates: each GameEngineEvent applies the
 * events past eventIndex, either one by one or by a full replay, and moves the camera while
 * followPlayer holds. The drawers and camera handler exist only after the map style loads, so
 * setupMap replays the whole log at that point; earlier calls reach them through null-safe calls
 * and draw nothing. Ad visibility follows Payment.needsPayment, which a Firebase listener on the
 * signed-in user's paid entry sets.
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

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.addOnMoveListener

import hk.ids.gws.android.sclick.SClick

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.PlayInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.engine.GameEngine
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.helper.DoubleClickListener
import se.bellelix.runbit.helper.Payment
import se.bellelix.runbit.map.MapCameraHandler
import se.bellelix.runbit.map.MapCirclesDrawer
import se.bellelix.runbit.map.MapHelper
import se.bellelix.runbit.map.MapLoader
import se.bellelix.runbit.map.MapPathsDrawer
import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.map.MapPointsDrawer
import se.bellelix.runbit.map.PlayerPosition
import se.bellelix.runbit.model.RunObject
import se.bellelix.runbit.model.event.GameEngineEvent
import se.bellelix.runbit.model.event.GameEngineState
import se.bellelix.runbit.model.event.PathEvent

class PlayActivityFragment : CacheFragment() {

    private var playInterface: PlayInterface? = null
    private var closeInterface: CloseInterface? = null

    private lateinit var mapView: MapView
    private var mapboxMap: MapboxMap? = null

    private var adView: AdView? = null

    private var pointsDrawer: MapPointsDrawer? = null
    private var pathsDrawer: MapPathsDrawer? = null
    private var circlesDrawer: MapCirclesDrawer? = null

    private var currentObjectId: String? = null

    private var cameraHandler: MapCameraHandler? = null

    private var recenterView: View? = null
    private var recenterTrigger: View? = null
    private var recenterButton: View? = null
    private var recenterIcon: ImageView? = null
    private var statusView: TextView? = null

    private var eventIndex = 0
    private var lastPoint: MapPoint? = null

    private var pausedView: View? = null
    private var doneView: View? = null
    private var failedView: View? = null

    private val playerPosition = PlayerPosition()

    private var followPlayer = true

    /**
     * Casts the host context to the two callback interfaces. If a cast fails, the exception is
     * swallowed and the field being set, plus any after it, stays null, so every later ?. call
     * through it does nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            playInterface = context as PlayInterface?
            closeInterface = context as CloseInterface?
        } catch (ignored: ClassCastException) {
        }
    }

    /**
     * Applies engine events from eventIndex onward. Each event is a comma-separated string whose
     * first field is its kind: L (player location, lat and lng in fields 2 and 3), A (add object:
     * lat, lng, id, color, optional type code), U (move object) and R (remove object, id in field
     * 2). refresh marks that the game path may need redrawing, and draw marks that the player path
     * and camera need updating.
     */
    private fun processEvents() {
        var draw = false
        var refresh = false

        val events = GameEngine.instance.events
        // Rebuilds from scratch on the first pass or when too many events are pending. For
        // example, with eventIndex 100, 450 events give 350 pending, which is at least 300, so the
        // whole log is replayed; 250 events give 150 pending, which are applied one by one.
        if (eventIndex == 0 || events.size - eventIndex >= 300) {
            // fresh start simply from run objects
            val runObjects = HashMap<String, RunObject>()
            playerPosition.clearPath()
            for (i in events.indices) {
                val event = events[i]
                // Trailing empty fields are dropped, so a missing type code shortens the array;
                // the parts.size > 6 check guards against that.
                val parts = event.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (event.startsWith("L,")) {
                    val lat = parts[2].toDouble()
                    val lng = parts[3].toDouble()
                    playerPosition.addPoint(MapPoint(lat, lng))
                    pointsDrawer?.updatePlayerPosition(playerPosition)
                } else if (event.startsWith("A,")) {
                    val lat = parts[2].toDouble()
                    val lng = parts[3].toDouble()
                    val id = parts[4]
                    val color = parts[5]
                    var type = "none"
                    if (parts.size > 6) {
                        // Type codes map to names for RunObject. Adding a path object ("P") sets
                        // refresh so the game path is redrawn after the replay.
                        type = when (parts[6]) {
                            "M" -> "monster"
                            "A" -> "animal"
                            "S" -> "star"
                            "P" -> {
                                refresh = true
                                "path"
                            }

                            else -> "none"
                        }
                    }
                    // A later A event with the same id replaces the earlier object, so only the
                    // last add for each id survives the replay.
                    runObjects[id] = RunObject(lat, lng, id, color, type)
                } else if (event.startsWith("U,")) {
                    val lat = parts[2].toDouble()
                    val lng = parts[3].toDouble()
                    val id = parts[4]
                    // A U event for an id not added earlier in the replay, or already removed, is
                    // ignored.
                    if (runObjects.containsKey(id)) {
                        runObjects[id]?.apply {
                            this.lat = lat
                            this.lng = lng
                            runObjects[id] = this
                        }
                    }
                } else if (event.startsWith("R,")) {
                    val id = parts[2]
                    runObjects.remove(id)
                    refresh = true
                }
            }
            // The map objects are swapped for the replayed set in one step, so objects removed by
            // R events never reach the drawer.
            pointsDrawer?.clearObjects()
            for (runObject in runObjects.values) {
                pointsDrawer?.addRunObject(runObject)
            }
            draw = true
        } else {
            // Applies only the new events straight to the drawer. Here U events neither redraw the
            // game path nor move the camera, and an A event always sets refresh, whatever its
            // type.
            for (i in eventIndex until events.size) {
                val event = events[i]
                val parts = event.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (event.startsWith("L,")) {
                    val lat = parts[2].toDouble()
                    val lng = parts[3].toDouble()
                    playerPosition.addPoint(MapPoint(lat, lng))
                    pointsDrawer?.updatePlayerPosition(playerPosition)
                    draw = true
                } else if (event.startsWith("A,")) {
                    val lat = parts[2].toDouble()
                    val lng = parts[3].toDouble()
                    val id = parts[4]
                    val color = parts[5]
                    pointsDrawer?.addObject(id, MapPoint(lat, lng), color)
                    refresh = true
                } else if (event.startsWith("U,")) {
                    val lat = parts[2].toDouble()
                    val lng = parts[3].toDouble()
                    val id = parts[4]
                    pointsDrawer?.moveObject(id, MapPoint(lat, lng))
                } else if (event.startsWith("R,")) {
                    val id = parts[2]
                    pointsDrawer?.removeObject(id)
                    refresh = true
                }
            }
        }

        // The game path is redrawn only in the "path" game mode, and only when objects were added
        // or removed.
        if (refresh && "path" == DataStore.getCurrentParameter().game) {
            pointsDrawer?.objectPaths?.let { pathsDrawer?.drawGamePath(it) }
        }

        if (draw) {
            // The camera follows only until the user pans the map. The player path is redrawn from
            // the full accumulated point list each time.
            if (followPlayer) cameraHandler?.followPlayer(playerPosition, true, false)
            pathsDrawer?.drawPlayerPath(playerPosition.path)
        }
        // Marks every current event as consumed, so the next call starts after them.
        eventIndex = events.size
    }

    /**
     * Fits the camera to the objects' bounds. When the drawer gives no bounds, or does not exist
     * yet, it follows the player instead.
     */
    private fun centerMap() {
        val bounds = pointsDrawer?.centerObjectsBounds
        if (bounds == null) {
            cameraHandler?.followPlayer(playerPosition, true, false)
        } else {
            cameraHandler?.fitBounds(bounds)
        }
    }

    private fun onPauseClick(view: View) {
        // Clicks that SClick.check refuses for this key are dropped before the engine state changes.
        if (!SClick.check(SClick.BUTTON_CLICK)) return
        GameEngine.instance.changeState(GameEngine.GameState.PAUSED)
        updateControls()
    }

    private fun onResumeClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) return
        GameEngine.instance.changeState(GameEngine.GameState.RUNNING)
        updateControls()
    }

    private fun onZoomOutClick(view: View) {
        cameraHandler?.zoomOut()
    }

    /**
     * Drawers and the camera handler can only be built once a style exists. Until then every
     * drawer call in this class is skipped by the null-safe calls.
     */
    private fun onStyleLoaded(style: Style) {
        circlesDrawer = MapCirclesDrawer(style)
        pathsDrawer = MapPathsDrawer(mapView)
        pointsDrawer = MapPointsDrawer(mapView)
        cameraHandler = MapCameraHandler(mapboxMap)
        MapLoader.addImages(resources, style)
        setupMap()
    }

    private fun onPlayReadyClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) return
        playInterface?.finishRun()
    }

    private fun onSettingsClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) return
        playInterface?.showGameSettings()
    }

    /**
     * showRecenter lives in the companion object, so the choice to show the recenter panel carries
     * over to views this class creates later.
     */
    private fun onShowRecenter(view: View) {
        showRecenter = true
        recenterView?.visibility = View.VISIBLE
    }

    /**
     * Turns following back on and restores the active icon tint, which a map pan removed.
     */
    private fun onRecenterClick(view: View) {
        recenterIcon?.setImageResource(R.drawable.ic_navigation)
        recenterIcon?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.iconActive))
        followPlayer = true
        cameraHandler?.followPlayer(playerPosition, true, true)
    }

    private fun onZoomInClick(view: View) {
        cameraHandler?.zoomIn()
    }

    /**
     * Runs once per loaded style. Resetting the map and setting eventIndex to 0 forces a full
     * replay, because events processed before the drawers existed only updated playerPosition and
     * eventIndex.
     */
    @Suppress("DEPRECATION")
    private fun setupMap() {
        // listen for moves and release the camera from the player position
        mapboxMap?.apply {
            addOnMoveListener(object : OnMoveListener {
                override fun onMoveBegin(detector: MoveGestureDetector) {}
                override fun onMove(detector: MoveGestureDetector): Boolean {
                    // Only the first move while following retints the icon; later move callbacks
                    // just keep followPlayer false.
                    if (followPlayer) recenterIcon?.setColorFilter(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.icon
                        )
                    )
                    followPlayer = false
                    return false
                }

                override fun onMoveEnd(detector: MoveGestureDetector) {}
            })

        }
        resetMap()
        eventIndex = 0
        processEvents()
        centerMap()
    }

    private fun resetMap() {
        pointsDrawer?.clearObjects()
        pathsDrawer?.clearAll()
        circlesDrawer?.clear()
        playerPosition.clearPath()
        lastPoint = null
    }

    /**
     * At most one overlay is shown. Any state other than DONE, PAUSED or FAILED, such as RUNNING,
     * hides all three.
     */
    private fun updateControls() {
        val state = GameEngine.instance.state
        doneView?.visibility =
            if (GameEngine.GameState.DONE == state) View.VISIBLE else View.GONE
        pausedView?.visibility =
            if (GameEngine.GameState.PAUSED == state) View.VISIBLE else View.GONE
        failedView?.visibility =
            if (GameEngine.GameState.FAILED == state) View.VISIBLE else View.GONE
    }

    fun updateAdVisibility() {
        if (Payment.needsPayment) {
            adView?.visibility = View.VISIBLE
        } else {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Clears the map and replays the whole event log, then syncs the overlays and rechecks the
     * payment state before setting ad visibility.
     */
    override fun refreshData() {
        super.refreshData()
        resetMap()
        eventIndex = 0
        processEvents()
        updateControls()
        Payment.validate(context) { updateAdVisibility() }
    }

    /**
     * Does not clear the drawn map. It only makes the next processEvents call replay from the
     * start.
     */
    override fun onCacheCleared() {
        super.onCacheCleared()
        lastPoint = null
        eventIndex = 0
    }

    /**
     * Runs on the main thread. Nothing happens unless the engine's event count differs from what
     * has been applied. Events missed while unregistered are picked up here, because processEvents
     * reads the engine's full list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: GameEngineEvent) {

        if (eventIndex != event.eventCount) {
            // A count below eventIndex means the engine's log is shorter than what was drawn, so
            // the map is cleared and replayed from zero.
            if (eventIndex > event.eventCount) {
                resetMap()
                eventIndex = 0
            }
            statusView?.text = GameEngine.instance.statusText
            updateAdVisibility()
            processEvents()
            val nearestObject = GameEngine.instance.nearestObject
            // The highlight circle is rebuilt only when the nearest object's id changes, including
            // a change to or from no object.
            if (currentObjectId != nearestObject?.id) {
                currentObjectId = nearestObject?.id
                circlesDrawer?.clear()
                if (nearestObject != null) {
                    circlesDrawer?.addCircle(nearestObject)
                }
                circlesDrawer?.refresh()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(state: GameEngineState?) {
        Log.d("playlog!", "GameEngineState: ")
        updateControls()
    }

    /**
     * Draws the route to the nearest object in that object's path color, or clears the route when
     * there is none.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(pathEvent: PathEvent) {
        val nearest = GameEngine.instance.nearestObject
        if (nearest == null) {
            pathsDrawer?.clearNearest()
        } else {
            pathsDrawer?.drawNearestPath(pathEvent.coords, nearest.pathColor)
        }
    }

    /**
     * Overlays start hidden and are set from the engine state by updateControls at the end. The
     * map is prepared last, and the style callback later builds the drawers.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_play, container, false)
        statusView = view.findViewById(R.id.status)
        pausedView = view.findViewById(R.id.pausedLayout)
        pausedView?.visibility = View.GONE
        doneView = view.findViewById(R.id.doneLayout)
        doneView?.visibility = View.GONE
        failedView = view.findViewById(R.id.failedLayout)
        failedView?.visibility = View.GONE

        recenterTrigger = view.findViewById(R.id.recenterTrigger)
        recenterView = view.findViewById(R.id.recenterLayout)
        // Restores the recenter panel visibility stored in the companion flag.
        recenterView?.visibility = if (!showRecenter) View.GONE else View.VISIBLE
        recenterView?.setOnClickListener(object : DoubleClickListener() {
            override fun onSingleClick(view: View) {}

            // A double click hides the panel and clears the shared flag. A single click does
            // nothing.
            override fun onDoubleClick(view: View) {
                showRecenter = false
                recenterView?.visibility = View.GONE
            }
        })

        adView = view.findViewById(R.id.adView)
        // An ad is requested here only, once per view, if payment is needed after validation;
        // updateAdVisibility later only shows or hides it.
        Payment.validate(context) {
            if (Payment.needsPayment) {
                val req = AdRequest.Builder().build()
                adView?.loadAd(req)
            }
        }

        // listen for the paid status of the signed-in user
        FirebaseAuth.getInstance().uid?.let { uid ->
            val gameDb = FirebaseDatabase.getInstance("https://play-database.example/")
            // Listens to the signed-in user's "paid" entry and reacts to each change. If the entry
            // exists, ads are hidden at once. If not, needsPayment is set and validation runs
            // before visibility is updated. With no signed-in user, no listener is added.
            gameDb.reference
                .child("users")
                .child(uid)
                .child("paid")
                .addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.exists()) {
                            Payment.needsPayment = false
                            updateAdVisibility()
                        } else {
                            Payment.needsPayment = true
                            Payment.validate(context) { updateAdVisibility() }
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {}
                })
        }

        // set click listeners
        view.findViewById<View>(R.id.pauseButton).setOnClickListener { v: View ->
            onPauseClick(
                v
            )
        }
        view.findViewById<View>(R.id.resumeButton).setOnClickListener { v: View ->
            onResumeClick(
                v
            )
        }
        view.findViewById<View>(R.id.runAgainButton).setOnClickListener { v: View ->
            onPlayReadyClick(
                v
            )
        }
        view.findViewById<View>(R.id.backToMainButtonA)
            .setOnClickListener { v: View -> onPlayReadyClick(v) }
        view.findViewById<View>(R.id.backToMainButtonB)
            .setOnClickListener { v: View -> onPlayReadyClick(v) }
        view.findViewById<View>(R.id.backToMainButtonB)
            .setOnClickListener { v: View -> onPlayReadyClick(v) }
        view.findViewById<View>(R.id.refreshButton).setOnClickListener { v: View ->
            onSettingsClick(
                v
            )
        }
        recenterTrigger?.setOnClickListener { v: View -> onShowRecenter(v) }
        recenterButton = view.findViewById(R.id.recenterButton)
        recenterIcon = view.findViewById(R.id.recenterIcon)
        recenterButton?.setOnClickListener { v: View -> onRecenterClick(v) }
        recenterIcon?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.iconActive))
        view.findViewById<View>(R.id.zoomInButton).setOnClickListener { v: View ->
            onZoomInClick(
                v
            )
        }
        view.findViewById<View>(R.id.zoomOutButton).setOnClickListener { v: View ->
            onZoomOutClick(
                v
            )
        }
        // set up map
        mapView = view.findViewById(com.mapbox.maps.R.id.mapView)
        // The map is nullable here. If it is null, no move listener is added and the camera
        // handler is built with null.
        mapboxMap = MapLoader.prepareMap(mapView, true)
        MapHelper.applyDayNightStyle(resources, mapboxMap) { style: Style -> onStyleLoaded(style) }
        updateControls()
        return view
    }

    /**
     * Subscribers receive events only between onStart and onStop. Unregistering before
     * super.onStop stops delivery before the fragment stops.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    companion object {
        /**
         * Shared by all instances of this fragment in the process, not saved in the instance
         * state.
         */
        private var showRecenter = false
    }
}
