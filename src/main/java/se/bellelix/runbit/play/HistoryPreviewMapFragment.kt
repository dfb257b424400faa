/*
 * Shows a stored run history on a Mapbox map, with its title, date, parameters, recorded track and
 * objects, and buttons that pass play, close, new-challenge and video requests to the host
 * activity. The history is always read from DataStore.getCurrentHistory(). onCreateView fills the
 * text views, calls updateHistoryView and loads the map style, and onStyleLoaded builds the
 * drawers and camera handler before loadTrackData runs. Track bytes come from an internal-storage
 * cache or from a Firebase Storage download that is then cached, and are parsed line by line into
 * a player path and a set of objects. stopVideoWait holds the removal of the database watch that
 * waits for a video URL, so showing another history or destroying the view ends that watch.
 */
package se.bellelix.runbit.play

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style
import com.sromku.simple.storage.SimpleStorage
import com.sromku.simple.storage.Storage
import hk.ids.gws.android.sclick.SClick
import java.util.Locale
import org.joda.time.format.DateTimeFormat
import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.HistoryInterface
import se.bellelix.runbit.delegate.PlayInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.map.MapCameraHandler
import se.bellelix.runbit.map.MapHelper
import se.bellelix.runbit.map.MapLoader
import se.bellelix.runbit.map.MapPathsDrawer
import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.map.MapPointsDrawer
import se.bellelix.runbit.map.PlayerPosition
import se.bellelix.runbit.model.RunObject
import se.bellelix.runbit.model.firebase.FirebaseHistory
import se.bellelix.runbit.views.ParameterListView

open class HistoryPreviewMapFragment : CacheFragment() {

    /**
     * Each listener is the host activity cast in onAttach. A listener left null makes its button
     * do nothing.
     */
    private var playListener: PlayInterface? = null
    private var closeListener: CloseInterface? = null
    private var historyListener: HistoryInterface? = null

    /**
     * Assigned in onCreateView and needed by onStyleLoaded, which runs only after the style
     * requested there has loaded.
     */
    private lateinit var mapView: MapView
    private var mapboxMap: MapboxMap? = null
    private var pointsDrawer: MapPointsDrawer? = null
    private var pathsDrawer: MapPathsDrawer? = null
    private var cameraHandler: MapCameraHandler? = null

    private var storage: Storage? = null

    private var loadingView: View? = null
    private var progressText: TextView? = null
    private var titleText: TextView? = null
    private var dateText: TextView? = null
    private var parameterList: ParameterListView? = null

    /**
     * Readable from outside but assigned only in onCreateView. updateHistoryView shows it only
     * once the history has a video URL.
     */
    var videoView: View? = null
        private set

    /**
     * Names the internal-storage directory that holds one cached track file per history.
     */
    private val cacheKey = "runbit_history"

    // Player position tracking
    private var playerPosition = PlayerPosition()

    // Removes the wait for the shown history's video, when another history is shown or the view goes.
    private var stopVideoWait: (() -> Unit)? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The casts run in order, so if a later cast fails, the listeners assigned before it
            // stay set and the rest stay null.
            playListener = context as PlayInterface
            closeListener = context as CloseInterface
            historyListener = context as HistoryInterface

        } catch (e: ClassCastException) {
            // Activity doesn't implement the interface
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The directory is created if missing so that onTrackDownloaded's createFile has somewhere
        // to write.
        storage = SimpleStorage.getInternalStorage(context)
            if (storage != null && !storage!!.isDirectoryExists(cacheKey)) {
                storage?.createDirectory(cacheKey, true)
            }

        val layout = inflater.inflate(R.layout.fragment_history_preview_map, container, false)

        // UI elements
        loadingView = layout.findViewById(R.id.loading)
        progressText = layout.findViewById(R.id.progress)

        layout.findViewById<View>(R.id.btn_play).setOnClickListener { v -> onPlayClick(v) }
        layout.findViewById<View>(R.id.close).setOnClickListener { v -> onCloseClick(v) }
        layout.findViewById<View>(R.id.zoom_in).setOnClickListener { v -> onZoomInClick(v) }
        layout.findViewById<View>(R.id.zoom_out).setOnClickListener { v -> onZoomOutClick(v) }

        layout.findViewById<View>(R.id.button_action_1).setOnClickListener { v -> onHistoryActionOneClick(v) }
        videoView = layout.findViewById(R.id.button_action_2)
        videoView?.setOnClickListener { v -> onHistoryActionTwoClick(v) }

        titleText = layout.findViewById(R.id.title)
        parameterList = layout.findViewById(R.id.parameters)
        dateText = layout.findViewById(R.id.date)

        // When there is no history or it has no parameters, the title, date and parameter views
        // keep their layout contents.
        val history = DataStore.getCurrentHistory()
        if (history != null) {
            val parameters = history.parameters
            if (parameters != null) {
                titleText?.setText(parameters.getTitle(requireContext()))
                dateText?.setText(DateTimeFormat.fullDate().withLocale(Locale.getDefault()).print(history.date))
                parameterList?.showParameters(parameters)
            }
        }

        // This must come after the loadingView, videoView and parameterList lookups above, because
        // updateHistoryView dereferences them with !!.
        updateHistoryView()

        // Initialize map
        mapView = layout.findViewById(com.mapbox.maps.R.id.mapView)
        mapboxMap = MapLoader.prepareMap(mapView, true)

        // onStyleLoaded runs once the style is ready. Until then the drawers are null, so any
        // drawing through them is skipped.
        MapHelper.applyDayNightStyle(resources, mapboxMap) { style -> onStyleLoaded(style) }

        return layout
    }

    /**
     * Clears the drawn objects and the recorded path first, so the newly selected history's track
     * is not appended to the previous one. It then reloads the track and the texts. With no
     * parameters, the title and date become empty.
     */
    override fun refreshData() {
        super.refreshData()

        // Clear existing data
        pointsDrawer?.clearObjects()
        playerPosition.clearPath()

        // Reload track data
        loadTrackData()

        // Update UI
        val history = DataStore.getCurrentHistory()
        var dateString = ""
        if (history?.parameters != null) {
            val parameters = history.parameters
            titleText!!.text = parameters.getTitle(requireContext())
            dateString = DateTimeFormat.fullDate().withLocale(Locale.getDefault()).print(history.date)
        } else {
            titleText!!.text = ""
        }
        dateText!!.text = dateString
        if (history != null) {
            parameterList!!.showParameters(history.parameters)
        }
        updateHistoryView()
    }

    private fun onStyleLoaded(style: Style) {
        // Initialize drawers
        pointsDrawer = MapPointsDrawer(mapView)
        pathsDrawer = MapPathsDrawer(mapView)
        cameraHandler = MapCameraHandler(mapboxMap)

        // Add custom images
        MapLoader.addImages(resources, style)

        // Move to current location
        DataStore.getCurrentLocation()?.let { location ->
            cameraHandler?.moveCamera(location.mapPoint, 0.0, false, true)
        }

        // Load track data
        loadTrackData()
    }

    private fun loadTrackData() {
        try {
            // Check cache first
            val history = DataStore.getCurrentHistory()

            if(history != null) {
                // The cache file name joins user and id; for user "u1" and id "h7" it is "u1_h7"
                // inside the runbit_history directory.
                if (storage!!.isFileExist(cacheKey, history.user + "_" + history.id)) {
                    // Load from cache
                    Log.d("bellelix", "cache!!")
                    parseTrackData(storage!!.readFile(cacheKey, history.user + "_" + history.id))

                } else {
                    val ref = FirebaseStorage.getInstance().getReference("history")
                        .child(history.user).child(history.id)
                    // getBytes fails the task when the stored file is larger than this limit, and
                    // onTrackDownloaded then does nothing.
                    val MAX_DOWNLOAD_SIZE = 61644800L
                    ref.getBytes(MAX_DOWNLOAD_SIZE).addOnCompleteListener { task -> onTrackDownloaded(history, task) }
                }
            }
        }catch (e:Exception){
            // Any exception thrown while loading, such as a number parse failure in a cached file,
            // is only logged, and the map is left without the rest of the track.
            Log.d("bellelix","PRINT! + "+ e.message)
        }
    }

    private fun onTrackDownloaded(firebaseHistory: FirebaseHistory,task: Task<ByteArray>) {
        // Only a successful download is cached. After a failure no cache file exists, so the next
        // loadTrackData tries the download again.
        if (task.isSuccessful) {
            val bytes = task.result
            // Save to cache
            storage!!.createFile(cacheKey, firebaseHistory.user + "_" + firebaseHistory.id, bytes)
            parseTrackData(bytes)
        }
    }

    private fun parseTrackData(bytes: ByteArray) {
        val data = String(bytes)
        val objectMap: MutableMap<String, RunObject> = HashMap()
        // Splitting on runs of CR and LF means blank lines produce no entries, and dropLastWhile
        // removes a trailing empty string.
        val lines: Array<String> = data.split("[\\r\\n]+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (line in lines) {
            // Trailing empty fields are dropped. For example, "A,x,1.0,2.0,o1,img," yields 6
            // elements, so the object's type stays "none".
            val elements: Array<String> = line.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // An L line adds fields 2 and 3 as latitude and longitude to the player path, and the
            // player marker moves to each point in turn.
            if (line.startsWith("L,")) {
                val lat = elements[2].toDouble()
                val lng = elements[3].toDouble()
                playerPosition.addPoint(MapPoint(lat, lng))
                pointsDrawer?.updatePlayerPosition(playerPosition)
            } else if (line.startsWith("A,")) {
                val lat = elements[2].toDouble()
                val lng = elements[3].toDouble()
                val identifier = elements[4]
                val image = elements[5]
                var type = "none"
                if (elements.size > 6) {
                    type = when (elements[6]) {
                        "A" -> "animal"
                        "S" -> "star"
                        "M" -> "monster"
                        "P" -> "path"
                        else -> "none"
                    }
                }
                val runObject = RunObject(lat, lng, identifier, image, type)
                objectMap[identifier] = runObject
            } else if (line.startsWith("U,")) {
                val lat = elements[2].toDouble()
                val lng = elements[3].toDouble()
                val identifier = elements[4]
                val runObject = objectMap[identifier]
                if (runObject != null) {
                    runObject.lat = lat
                    runObject.lng = lng
                    objectMap[identifier] = runObject
                }
            } else if (line.startsWith("R,")) {
                val identifier = elements[2]
                objectMap.remove(identifier)
            }
        }

        // Add objects to map
        for (obj in objectMap.values) {
            pointsDrawer?.addRunObject(obj)
        }

        // Draw path once
        pathsDrawer?.drawPlayerPath(playerPosition.path)

        // Update camera
        updateCamera()
    }

    private fun updateCamera() {
        val bounds = pointsDrawer?.centerObjectsBounds
        // When there are no object bounds, the camera follows the player path instead of fitting
        // the objects.
        if (bounds == null) {
            cameraHandler?.followPlayer(playerPosition, true, false)
        } else {
            cameraHandler?.fitBounds(bounds)
        }
    }

    private fun onPlayClick(view: View) {
        // When SClick.check returns false, the click is dropped.
        if (!SClick.check(SClick.BUTTON_CLICK)) {
            return
        }

        val history = DataStore.getCurrentHistory() ?: return
        val playListener = this.playListener ?: return

        val parameters = history.parameters ?: return
        // This clears the challenge key on the shared history's parameters object itself, before
        // it is handed to the listener.
        parameters.challengeKey = ""

        // A custom game with stored objects is replayed from the recorded start point. Every other
        // case, including a custom game whose objects are null, shows the parameters instead.
        if ((parameters.game == "custom")) {
            val objectMap = history.objects
            if (objectMap != null) {
                val objects = ArrayList(objectMap.values)

                val startPoint = MapPoint(history.startLatitude, history.startLongitude)
                playListener.replayCustomRun(parameters, objects, startPoint)
                return
            }
        }
        playListener.showParameters(parameters)
    }

    private fun onCloseClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) {
            return
        }

        closeListener?.close()
    }

    private fun onZoomInClick(view: View) {
        cameraHandler?.zoomIn()
    }

    private fun onZoomOutClick(view: View) {
        cameraHandler?.zoomOut()
    }

    private fun onHistoryActionOneClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) {
            return
        }

        historyListener?.newChallengeFromHistory()

    }

    private fun onHistoryActionTwoClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) {
            return
        }
        historyListener?.showHistoryVideo()

    }

    private fun updateHistoryView() {
        val history = DataStore.getCurrentHistory()
        // Removes any watch left from a previously shown history before deciding whether this one
        // needs a new watch.
        stopVideoWait?.invoke()

        history?.let { historyItem ->
            parameterList!!.showParameters(historyItem.parameters)

            val videoUrl = historyItem.video_url

            // Check video availability
            if ((videoUrl?.length ?: 0) > 1) {
                videoView!!.visibility = View.VISIBLE
                loadingView!!.visibility = View.GONE
            } else {
                videoView!!.visibility = View.GONE
                loadingView!!.visibility = View.VISIBLE

                val database = FirebaseDatabase.getInstance()
                // Watches the same history's entry under histories/user/id.
                val query: DatabaseReference = database.getReference("histories")
                    .child(historyItem.user).child(historyItem.id)

                // Wait until the video_url field is filled in
                val listener: ValueEventListener = object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val item = dataSnapshot.getValue(FirebaseHistory::class.java)

                        // Only update while the fragment is attached
                        if (item != null && this@HistoryPreviewMapFragment.context != null) {
                            // For example, this shows the wait_for_video text followed by " - 42%"
                            // when video_progress is 42.
                            progressText!!.text = getString(R.string.wait_for_video) + " - " + item.video_progress + "%"

                            if ((item.video_url?.length ?: 0) > 1) {
                                // Storing the updated item lets later updateHistoryView and
                                // refreshData calls see the video without adding another listener.
                                // id and user are not stored in the entry: they are kept from the shown item.
                                item.id = historyItem.id; item.user = historyItem.user
                                DataStore.setCurrentHistory(item)
                                videoView!!.visibility = View.VISIBLE
                                loadingView!!.visibility = View.GONE
                                // The listener removes itself once the URL arrives, so no further
                                // progress updates follow.
                                query.removeEventListener(this)
                            }
                        }
                    }

                    // On cancellation nothing changes, and the loading view stays visible.
                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                }

                // Add the listener
                query.addValueEventListener(listener)
                // Kept so that the next updateHistoryView call or onDestroyView can unregister
                // this listener.
                stopVideoWait = { query.removeEventListener(listener) }
            }
        }
    }

    override fun onDestroyView() {
        // Ends the database watch before the view is destroyed.
        stopVideoWait?.invoke()
        super.onDestroyView()
    }
}
