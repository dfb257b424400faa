/*
 * Shows a map of the current challenge's run objects plus a live marker for each group member
 * whose position has recently been written to a realtime database node for that challenge.
 * onCreateView prepares the map and applies a day or night style, and the style callback creates
 * the points drawer and camera handler before drawing the objects and subscribing to member data.
 * Each database change rebuilds the member list, drops stale entries and redraws the markers,
 * while tapping a member's marker selects them for the name and result labels. The single listener
 * is detached before every resubscribe and when the view is destroyed.
 */
package se.bellelix.runbit.group

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style

import hk.ids.gws.android.sclick.SClick

import java.util.Date

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.PlayInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.map.AnnotationType
import se.bellelix.runbit.map.MapCameraHandler
import se.bellelix.runbit.map.MapHelper
import se.bellelix.runbit.map.MapLoader
import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.map.MapPointsDrawer
import se.bellelix.runbit.model.firebase.FirebaseLiveMemberData

class GroupLiveMapFragment : CacheFragment() {

    private var closeListener: CloseInterface? = null
    private var playListener: PlayInterface? = null

    private var mapboxMap: MapboxMap? = null
    /**
     * Assigned in onCreateView before the style callback can run, and read by onStyleLoaded to
     * build the drawer.
     */
    lateinit var mapView: MapView
    private var pointsDrawer: MapPointsDrawer? = null
    private var cameraHandler: MapCameraHandler? = null

    private var countView: TextView? = null
    private var memberRef: DatabaseReference? = null
    private var selectedId: String? = null
    private var resultView: TextView? = null
    private var nameView: TextView? = null
    private val members = arrayListOf<FirebaseLiveMemberData>()

    /**
     * Runs only once the style has loaded, so pointsDrawer and cameraHandler stay null until then
     * and every call guarded with ?. does nothing before that point. The marker images must be
     * added to the style before setupMapPoints draws anything that uses them.
     */
    private fun onStyleLoaded(style: Style) {
        pointsDrawer = MapPointsDrawer(mapView)
        // mapboxMap is assigned in onCreateView before the style is requested, so it is set by the
        // time this callback runs.
        cameraHandler = MapCameraHandler(mapboxMap!!)

        // Load markers
        MapLoader.addImages(resources, style)

        setupMapPoints()
    }

    private fun setupMapPoints() {
        // Only one member is marked at a time: the previous selection is unmarked before the new
        // id is stored and marked. The label text follows on the next refreshMembers call.
        pointsDrawer?.setOnClickListener { id, type, point ->
            if (type == AnnotationType.LIVE_PLAYER) {
                selectedId?.let { pointsDrawer?.setPlayerMarked(it, false) }
                selectedId = id
                pointsDrawer?.setPlayerMarked(id, true)
                cameraHandler?.moveCamera(point, 0.0, true, false)
            }
        }

        clearPoints()
        loadChallenge()
        zoomToBounds()
    }

    private fun clearPoints() {
        pointsDrawer?.clearObjects()
    }

    private fun zoomToBounds() {
        pointsDrawer?.getObjectsBounds()?.let {
            cameraHandler?.fitBounds(it)
        }
    }

    /**
     * With no current challenge this returns before touching anything, so members, the existing
     * subscription and the drawn objects stay as they were.
     */
    private fun loadChallenge() {
        val runningChallenge = DataStore.getCurrentChallenge() ?: return
        members.clear()
        // Removes the listener from the previous challenge's node before the new node is
        // subscribed. Without this, data from two challenges would feed the same members list.
        memberRef?.removeEventListener(membersListener)
        memberRef = FirebaseDatabase.getInstance("https://live-database-placeholder.firebaseio.com/").reference
                .child("challenges")
                .child(runningChallenge.id)
                .ref
        memberRef?.addValueEventListener(membersListener)

        pointsDrawer?.clearObjects()
        // Run objects are drawn before zoomToBounds runs in the callers, so the fitted bounds
        // include them.
        runningChallenge.objects?.values?.forEach { runObject ->
            pointsDrawer?.addRunObject(runObject)
        }
    }

    // Action
    private fun handleCloseClick(view: View) {
        // SClick.check gates close and fit against rapid repeat taps. Zoom presses are not gated,
        // so each tap zooms.
        if (!SClick.check(SClick.BUTTON_CLICK)) return
        closeListener?.close()
    }

    private fun handleFitClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) return
        zoomToBounds()
    }

    private fun handleZoomInClick(view: View) {
        cameraHandler?.zoomIn()
    }

    private fun handleZoomOutClick(view: View) {
        cameraHandler?.zoomOut()
    }

    // Data
    private val membersListener = object : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {

        }

        // The list is rebuilt from scratch on every change, and a child that fails to convert is
        // logged and skipped.
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            members.clear()
            for (snapshot in dataSnapshot.children) {
                try {
                    val json = Gson().toJson(snapshot.value)
                    val data = Gson().fromJson(json, FirebaseLiveMemberData::class.java)
                    data.id = snapshot.key
                    // Age is the device clock in milliseconds minus created. For example, created
                    // 25000 ms ago keeps the member, while 31000 ms ago drops them and their
                    // marker disappears in refreshMembers.
                    val lastUpdate = (Date().time - data.created)
                    Log.d("appdebug", "lastUpdate : $lastUpdate")
                    if (lastUpdate < 30000) {
                        members.add(data)
                    }

                } catch (e: Exception) {
                    Log.d("appdebug", "exeception${e.message}")
                }
            }
            refreshMembers()
        }
    }

    /**
     * The labels are blanked first, so they stay empty when the selected member is no longer in
     * the filtered list. The count shows only the members that passed the freshness filter.
     */
    private fun refreshMembers() {
        nameView?.text = ""
        resultView?.text = ""
        countView?.text = members.size.toString()
        members.forEach { member ->
            val marked = member.id == selectedId
            if (marked) {
                resultView?.text = member.result
                nameView?.text = member.name
            }
            pointsDrawer?.showPlayer(member.id, MapPoint(member.lat, member.lng), marked)
        }
        // Remove markers for old members
        pointsDrawer?.removeMissingPlayers(members.map { it.id })
    }

    /**
     * Repeats the setup sequence: clear the map, resubscribe and redraw the challenge, then fit
     * the camera.
     */
    override fun refreshData() {
        super.refreshData()
        clearPoints()
        loadChallenge()
        zoomToBounds()
    }

    override fun onCacheCleared() {
        super.onCacheCleared()
        pointsDrawer?.clearObjects()
    }

    /**
     * The casts run in order, so a context that is not a PlayInterface leaves both listeners null
     * and the close button does nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            playListener = context as PlayInterface
            closeListener = context as CloseInterface
        } catch (e: ClassCastException) {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_group_live_map, container, false)
        resultView = view.findViewById(R.id.result)
        nameView = view.findViewById(R.id.name)
        countView = view.findViewById(R.id.live_number)

        view.findViewById<View>(R.id.map_close_button).setOnClickListener { handleCloseClick(it) }
        view.findViewById<View>(R.id.fit_button).setOnClickListener { handleFitClick(it) }
        view.findViewById<View>(R.id.zoom_in_button).setOnClickListener { handleZoomInClick(it) }
        view.findViewById<View>(R.id.zoom_out_button).setOnClickListener { handleZoomOutClick(it) }
        mapView = view.findViewById(R.id.mapView)
        mapboxMap = MapLoader.prepareMap(mapView, true)
        MapHelper.applyDayNightStyle(resources, mapboxMap) { style -> onStyleLoaded(style) }

        return view
    }

    override fun onDestroyView() {
        // Detaches the listener so database updates stop reaching views that no longer exist.
        memberRef?.removeEventListener(membersListener)
        super.onDestroyView()
    }

}
