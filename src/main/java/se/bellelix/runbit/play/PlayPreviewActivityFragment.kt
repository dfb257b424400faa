/*
 * Shows a preview of the current run on a Mapbox map, with its title, parameter list, mode label
 * and buttons that pass each action to the hosting activity's PlayInterface or CloseInterface.
 * onCreateView wires the views, keeps a Realtime Database listener on the signed-in user's paid
 * flag, and prepares the map; the drawers and camera handler are only created inside the style
 * callback of MapHelper.applyDayNightStyle, which then adds the drag listener and calls
 * loadContent. loadContent draws the listener's points and, when DataStore has an engine location,
 * puts the player marker there, circles up to 20 nearest objects and fits the camera to them.
 * invalidate clears all drawings and rebuilds text and map content from DataStore. followPlayer is
 * shared between the drag listener, which clears it, and the recenter button, which sets it again.
 */
package se.bellelix.runbit.play

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.addOnMoveListener

import hk.ids.gws.android.sclick.SClick

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.PlayInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.helper.Payment
import se.bellelix.runbit.map.MapBounds
import se.bellelix.runbit.map.MapCameraHandler
import se.bellelix.runbit.map.MapCirclesDrawer
import se.bellelix.runbit.map.MapHelper
import se.bellelix.runbit.map.MapLoader
import se.bellelix.runbit.map.MapPathsDrawer
import se.bellelix.runbit.map.MapPointsDrawer
import se.bellelix.runbit.map.PlayerPosition
import se.bellelix.runbit.model.RunLocation
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.views.ParameterListView

open class PlayPreviewActivityFragment : CacheFragment() {

    /**
     * Both listeners are set in onAttach and stay null when the host activity doesn't implement
     * the interface, so every button handler calls them null-safely.
     */
    private var closeListener: CloseInterface? = null
    private var playListener: PlayInterface? = null

    /**
     * Null until onCreateView has prepared the map, and the drawers and camera handler below stay
     * null until the style callback runs, so loadContent and invalidate do nothing to the map
     * before then.
     */
    private var mapboxMap: MapboxMap? = null
    private lateinit var mapView: MapView

    private var pointsDrawer: MapPointsDrawer? = null
    private var pathsDrawer: MapPathsDrawer? = null
    private var circlesDrawer: MapCirclesDrawer? = null
    private var cameraHandler: MapCameraHandler? = null

    private var challengeView: View? = null
    private var recenterButton: View? = null
    private var recenterIcon: ImageView? = null
    private var modeText: TextView? = null
    private var titleText: TextView? = null
    private var parameterList: ParameterListView? = null

    /**
     * Holds a one-point path at the engine location, which loadContent writes and the recenter
     * button follows.
     */
    private val playerPosition = PlayerPosition()

    // Whether the camera keeps following the player's position
    private var followPlayer = true

    private fun addMoveListener() {
        mapboxMap?.addOnMoveListener(object : OnMoveListener {
            override fun onMoveBegin(detector: MoveGestureDetector) {
            }

            // Only the first drag after following greys the recenter icon, because followPlayer is
            // already false on later drags until recenter is pressed.
            override fun onMove(detector: MoveGestureDetector): Boolean {
                // Dragging the map stops following the player
                if (followPlayer) {
                    recenterIcon?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorDisabledText))
                }
                followPlayer = false
                // Returning false leaves the drag unconsumed, so the map still pans as usual.
                return false
            }

            override fun onMoveEnd(detector: MoveGestureDetector) {
            }

        })
        // Content is loaded here because this is the first point where the drawers exist; an
        // earlier invalidate would have returned early from loadContent.
        loadContent()
    }

    private fun loadContent() {
        val listener  = playListener
        val drawer = pointsDrawer
        // Returns without drawing if the host isn't a PlayInterface or the map isn't ready yet.
        if (listener == null || drawer == null || mapboxMap == null) {
            return
        }
        val objectsToBuild = listener.getPoints()
        // An empty point list returns before clearObjects, so any markers already drawn stay
        // unless the caller cleared them first, as invalidate does.
        if (objectsToBuild.isEmpty()) {
            return
        }

        drawer.clearObjects()
        for (ro in objectsToBuild) {
            drawer.addRunObject(ro)
        }

        // Without an engine location only the markers are drawn: no player marker, circles, game
        // path or camera fit.
        val engineLocation: RunLocation? = DataStore.getRouteEngineLocation()
        if (engineLocation != null) {
            val position = engineLocation.mapPoint
            playerPosition.clearPath()
            playerPosition.addPoint(position)
            drawer.updatePlayerPosition(playerPosition)
            // Nearest objects first, so the closest ones get circles and fit the camera
            if (objectsToBuild.size > 1) {
                // sortBy reorders the list returned by getPoints in place, closest to the player
                // first.
                objectsToBuild.sortBy { it.mapPoint.distanceTo(position) }
            }
            val bounds = MapBounds()
            bounds.include(position)
            // Caps the circled and framed objects, e.g. 35 points give 20 and 7 points give 7, so
            // the loop covers indices 0 to 6.
            val maxObjects = 20.coerceAtMost(objectsToBuild.size)
            for (i in 0 until maxObjects) {
                bounds.include(objectsToBuild[i].mapPoint)
                circlesDrawer?.addCircle(objectsToBuild[i])
            }
            circlesDrawer?.refresh()
            // The game path is only drawn for the "path" game type and only when the points drawer
            // has built objectPaths.
            if (DataStore.getCurrentParameter().game == "path") {
                val path = drawer.objectPaths
                if (path != null) {
                    pathsDrawer?.drawGamePath(path)
                }
            }
            // The bounds hold the player position plus the nearest objects, so the camera shows
            // both.
            cameraHandler?.fitBounds(bounds)
        }
    }

    /**
     * The label depends only on the activity source: "CHALLENGE" shows instant_run, any other
     * source shows freemium_run.
     */
    fun updateModeText(freemium: Boolean) {
        val challengePlay = DataStore.getActivitySource() == "CHALLENGE"
        modeText?.setText(if (challengePlay) R.string.instant_run else R.string.freemium_run)
    }

    override fun invalidate() {
        super.invalidate()

        // All three drawers are cleared before loadContent redraws, which also keeps loadContent's
        // empty-list early return from leaving stale markers.
        pointsDrawer?.clearObjects()
        pathsDrawer?.clearAll()
        circlesDrawer?.clear()

        val playCache: RunParameter = DataStore.getCurrentParameter()
        val challengePlay = DataStore.getActivitySource() == "CHALLENGE"

        titleText?.text = playCache.getTitle(requireContext())

        parameterList!!.showParameters(playCache)
        challengeView?.visibility = if (challengePlay) View.GONE else View.VISIBLE
        // The mode label is set again once Payment.validate calls back.
        Payment.validate(context) {
            modeText?.setText(if (challengePlay) R.string.instant_run else R.string.freemium_run)
        }

        loadContent()
    }

    /**
     * Clears the point and path drawings and the player path; circles stay until the next
     * invalidate.
     */
    override fun onCacheCleared() {
        super.onCacheCleared()
        pointsDrawer?.clearObjects()
        pathsDrawer?.clearAll()
        playerPosition.clearPath()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The casts run in order, so a host that implements PlayInterface but not CloseInterface
        // keeps playListener and leaves closeListener null.
        try {
            playListener = context as PlayInterface
            closeListener = context as CloseInterface
        } catch (ignored: ClassCastException) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_play_preview, container, false)

        modeText = view.findViewById(R.id.play_mode)

        view.findViewById<View>(R.id.start_play).setOnClickListener(::onPlayClick)
        view.findViewById<View>(R.id.close_button).setOnClickListener(::onCloseClick)

        recenterButton = view.findViewById(R.id.recenter_button)
        recenterIcon = view.findViewById(R.id.recenter_icon)
        recenterButton?.setOnClickListener(::onRecenterClick)
        // The recenter icon starts coloured, matching followPlayer starting as true.
        recenterIcon?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        view.findViewById<View>(R.id.recenter_zoom_in_button).setOnClickListener(::onZoomInClick)
        view.findViewById<View>(R.id.recenter_zoom_out_button).setOnClickListener(::onZoomOutClick)

        challengeView = view.findViewById(R.id.start_run)
        challengeView?.setOnClickListener(::onStartClick)
        view.findViewById<View>(R.id.finish_run).setOnClickListener(::onFinishClick)

        titleText = view.findViewById(R.id.play_title)
        parameterList = view.findViewById(R.id.parameter_list)
        val playCache: RunParameter = DataStore.getCurrentParameter()
        val challengePlay = DataStore.getActivitySource() == "CHALLENGE"

        titleText?.text = playCache.getTitle(requireContext())
        challengeView?.visibility = if (challengePlay) View.GONE else View.VISIBLE
        updateModeText(false)

        // With no signed-in user the label is set straight away and no database listener is added.
        val uid = FirebaseAuth.getInstance().uid
        Payment.validate(context, ::updateModeText)
        if (uid != null) {
            val database = FirebaseDatabase.getInstance("https://YOUR-DATABASE.firebaseio.com/").reference
            // addValueEventListener stays registered and fires again on every change of the paid
            // node, not just once.
            database.child("users").child(uid).child("paid").addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Any existing value under paid counts as paid and clears the shared
                    // Payment.needsPayment flag; a missing node falls back to Payment.validate.
                    if (dataSnapshot.exists()) {
                        Payment.needsPayment = false
                        updateModeText(false)
                    } else {
                        Payment.validate(context, ::updateModeText)
                    }
                }

                // Database errors are ignored, leaving the label as it was.
                override fun onCancelled(databaseError: DatabaseError) {}
            })
        } else {
            updateModeText(true)
        }

        parameterList?.showParameters(playCache)

        mapView = view.findViewById(com.mapbox.maps.R.id.mapView)
        mapboxMap = MapLoader.prepareMap(mapView)
        // Drawers and camera handler need the loaded style, so they are built in its callback,
        // followed by the images and the move listener.
        MapHelper.applyDayNightStyle(resources, mapboxMap) { style ->
            circlesDrawer = MapCirclesDrawer(style)
            pathsDrawer = MapPathsDrawer(mapView)
            pointsDrawer = MapPointsDrawer(mapView)
            cameraHandler = MapCameraHandler(mapboxMap)
            MapLoader.addImages(resources, style)
            addMoveListener()
        }
        return view
    }

    private fun onStartClick(view: View) {
        // Taps that SClick.check rejects are dropped, and each button handler below applies the
        // same check.
        if (!SClick.check(SClick.BUTTON_CLICK))
            return
        playListener?.showGameSettings()
    }

    private fun onFinishClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK))
            return
        playListener?.rebuildMission()
    }

    private fun onPlayClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK))
            return
        playListener?.startRun()
    }

    private fun onCloseClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK))
            return
        closeListener?.close()
    }

    /**
     * Recentering resets the icon, turns following back on and moves the camera to the stored
     * player position.
     */
    private fun onRecenterClick(view: View) {
        recenterIcon?.setImageResource(R.drawable.ic_my_location_black_24dp)
        recenterIcon?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        followPlayer = true
        cameraHandler?.followPlayer(playerPosition, true, true)
    }

    private fun onZoomInClick(view: View) {
        cameraHandler?.zoomIn()
    }

    private fun onZoomOutClick(view: View) {
        cameraHandler?.zoomOut()
    }
}
