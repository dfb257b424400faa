/*
 * Robolectric tests of the history tab and its run previews. Runs are stored in Firebase database
 * and storage either by playing and saving through the app or by calling save, and are then opened
 * from the history list. Taps go through tap, which asserts the view is shown and then idles the
 * main looper for a second so loads and the click gate finish before the next check. Map checks
 * read point and polyline annotations directly from the MapView's annotation managers. Several
 * tests swap DataStore's current history and call refreshData on the preview fragment to exercise
 * switching between runs.
 */
package se.bellelix.runbit.play

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager


import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import se.bellelix.runbit.Launch
import se.bellelix.runbit.R
import se.bellelix.runbit.base.BaseActivity
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.engine.GameEngine
import se.bellelix.runbit.helper.CSVHelper
import se.bellelix.runbit.location.MapsProjection
import se.bellelix.runbit.model.RunLocation
import se.bellelix.runbit.model.RunObject
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.model.firebase.FirebaseHistory
import se.bellelix.runbit.standin.GameServer
import se.bellelix.runbit.standin.TileServer

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    /** Saves a run as the app's save does: a Gson map of FirebaseHistory at histories/<uid>/<id>, its log at history/<uid>/<id>. */
    private fun save(game: String, date: Long, objects: List<RunObject> = emptyList(), log: List<String> = emptyList()): String {
        // Throws if no user is signed in. Every test here calls Launch.activity() before its first
        // save.
        val uid = FirebaseAuth.getInstance().uid!!
        val history = FirebaseHistory().apply {
            parameters = RunParameter().also { it.game = game }
            this.date = date
            type = game
            startLatitude = 59.33
            startLongitude = 18.06
            // Objects are keyed by id, so two objects with the same id keep only the last one.
            this.objects = HashMap(objects.associateBy { it.id })
        }
        // push() generates the record's key. The same key names the storage log file and is
        // returned, so callers can point unrendered at this run.
        val ref = FirebaseDatabase.getInstance().getReference("histories").child(uid).push()
        // The object is serialised to JSON and parsed back as a plain map, so the database
        // receives only maps, lists, strings and numbers in Gson's own field layout. Gson parses
        // all numbers as Double.
        ref.setValue(Gson().fromJson<HashMap<String, Any>>(Gson().toJson(history), object : TypeToken<HashMap<String, Any>>() {}.type))
        // Records are joined by newlines with no trailing one, and an empty log uploads an empty
        // file.
        FirebaseStorage.getInstance().getReference("history").child(uid).child(ref.key!!).putBytes(log.joinToString("\n").toByteArray())
        return ref.key!!
    }

    /** A saved run as a screen holds it while its video is still being made (no video_url yet). */
    private fun unrendered(key: String, game: String) = FirebaseHistory().apply {
        id = key
        user = FirebaseAuth.getInstance().uid
        parameters = RunParameter().also { it.game = game }
    }

    /**
     * The cast throws if any other fragment fills the container at that moment.
     */
    private fun preview(activity: BaseActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as HistoryPreviewMapFragment

    /** Runs the main looper a second on: views are laid out, and the next tap passes SClick. */
    private fun settle() {
        // idleFor runs every main-looper task due within the next second and moves the shadow
        // clock forward by the same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun tap(activity: BaseActivity, id: Int) {
        // performClick would still fire on a hidden view, so the test asserts visibility first to
        // catch a wrong screen.
        assertTrue(activity.findViewById<View>(id).isShown)
        activity.findViewById<View>(id).performClick()
        settle()
    }

    private fun rows(activity: BaseActivity) = activity.findViewById<RecyclerView>(R.id.historyRecyclerView)

    private fun openNewestRun(activity: BaseActivity) {
        tap(activity, R.id.tab_button_history)
        // Child 0 is the top laid-out row, which the first test shows to be the most recently
        // saved run.
        rows(activity).getChildAt(0).performClick()
        settle()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theHistoryTabListsTheSavedRunsNewestFirst() {
        val activity = Launch.activity()
        // Used only for its run helpers (startRun, stars, star, fix), which drive a real run on
        // this activity.
        val play = PlayActivityFragmentTest()
        // Two runs through the app's own save, each taking a star 30 m north of the start
        for (game in listOf("stars", "custom")) {
            // The engine is reset to READY before each run so the second run can start after the
            // first has finished.
            GameEngine.instance.changeState(GameEngine.GameState.READY)
            // collectTotalCustom = 1 makes the custom game end after one star as well, the same as
            // stars(1) does for the stars game.
            val view = play.startRun(activity, play.stars(1).apply { this.game = game; collectTotalCustom = 1 }, play.star("s1", 30.0))
            play.fix(0.0)
            // These two fixes, at 0 and 15 north of the start, become the stored track that the
            // preview later draws.
            play.fix(15.0)
            settle()
            view.findViewById<View>(R.id.runAgainButton).performClick()
            // runAgainButton leads to the save screen; its save_button then stores the run and
            // switches to the history tab.
            activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView().findViewById<View>(R.id.save_button).performClick()
            settle()
        }
        // The save ends on the history tab
        val titles = (0 until rows(activity).childCount).map { rows(activity).getChildAt(it).findViewById<TextView>(R.id.history_title).text.toString() }
        // The custom run, saved second, is listed above the stars run, which is what "newest
        // first" means here.
        assertEquals(listOf(activity.getString(R.string.TITLE_GAME_EDITOR), activity.getString(R.string.TITLE_COLLECT_OBJECTS)), titles)
        // The newest run's map preview draws its stored track and the taken star
        rows(activity).getChildAt(0).performClick()
        settle()
        val managers = activity.findViewById<MapView>(R.id.mapView).annotations.managers
        assertTrue(managers.filterIsInstance<PointAnnotationManager>().flatMap { it.annotations }.any { it.iconImage == "star_taken" })
        val line = managers.filterIsInstance<PolylineAnnotationManager>().flatMap { it.annotations }.single()
        // Exact double equality, so the two stored latitudes must survive the save and reload
        // unchanged: 59.33 and 59.33 plus 15 divided by 111195.0.
        assertEquals(listOf(59.33, 59.33 + 15 / 111195.0), line.points.map { it.latitude() })
    }

    @Test
    fun theMapPreviewDrawsTheStoredTrackAndTheObjectsLastState() {
        val activity = Launch.activity()
        val star = RunObject(59.331, 18.061, "s1", "star_1", "star")
        val monster = RunObject(59.332, 18.062, "m1", "monster_1", "monster")
        val animal = RunObject(59.333, 18.063, "a1", "animal_1", "animal")
        val track = listOf(RunLocation(59.330, 18.060), RunLocation(59.3305, 18.0605), RunLocation(59.331, 18.061))
        val now = Date()
        // The log lists three track points, adds all three objects, moves m1 to 59.334, 18.064 in
        // step 1, and removes a1 in step 2.
        save("stars", now.time, log = track.map { CSVHelper.formatLocationRecord(now, 0, it) } +
                listOf(star, monster, animal).map { CSVHelper.formatObjectRecord(now, 0, it) } +
                CSVHelper.formatUpdateRecord(now, 1, RunObject(59.334, 18.064, "m1", "monster_1", "monster")) +
                CSVHelper.formatRemoveRecord(now, 2, "a1"))
        openNewestRun(activity)

        val managers = activity.findViewById<MapView>(R.id.mapView).annotations.managers
        val drawn = managers.filterIsInstance<PointAnnotationManager>().flatMap { it.annotations }
                .associate { it.iconImage to listOf(it.point.latitude(), it.point.longitude()) }
        // The star stays at its added position and the monster appears at its updated one. The
        // removed animal is absent, and the dot sits on the last track point.
        assertEquals(mapOf("star_1" to listOf(59.331, 18.061), "monster_1" to listOf(59.334, 18.064), "dot" to listOf(59.331, 18.061)), drawn)
        val line = managers.filterIsInstance<PolylineAnnotationManager>().flatMap { it.annotations }.single()
        assertEquals(track.map { listOf(it.lat, it.lng) }, line.points.map { listOf(it.latitude(), it.longitude()) })
    }

    @Test
    fun theVideoPreviewPlaysTheRenderedVideoAndSharesTheDownloadedFile() {
        val activity = Launch.activity()
        save("animals", 1_700_000_000_000)
        openNewestRun(activity)
        // button_action_2 switches the preview from the map to the video.
        tap(activity, R.id.button_action_2)
        assertTrue(activity.findViewById<View>(R.id.history_preview_video).isShown)

        activity.findViewById<View>(R.id.history_share_button).performClick()
        // Sharing happens asynchronously; Launch.until polls until an activity has been started.
        Launch.until { shadowOf(activity).peekNextStartedActivity() != null }
        // The started activity wraps the actual ACTION_SEND intent in its EXTRA_INTENT.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("video/mp4", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(activity.getString(R.string.share_message_animal)))
        val clip = GameServer::class.java.getResourceAsStream("run_video.mp4")!!.use { it.readBytes() }
        // The shared file must be byte-identical to the run_video.mp4 resource that GameServer
        // loads.
        assertArrayEquals(clip, File(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!).readBytes())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun replayingACustomRunOpensTheEditorWithItsObjects() {
        val activity = Launch.activity()
        save("custom", 1_700_000_000_000, listOf(RunObject(59.331, 18.061, "s1", "star_1", "star"), RunObject(59.332, 18.062, "m1", "monster_1", "monster")))
        // The road tiles, all open, of the 3x3 around the run's start
        val png = ByteArrayOutputStream().also { out ->
            Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }.compress(Bitmap.CompressFormat.PNG, 100, out)
        }.toByteArray()
        // Index of the zoom-14, 256-pixel tile under the saved run's start. The loop below fills
        // it and its 8 neighbours.
        val x = (MapsProjection.lngToPixelX(18.06, 256, 14) / 256).toLong()
        val y = (MapsProjection.latToPixelY(59.33, 256, 14) / 256).toLong()
        val folder = Files.createTempDirectory("tiles").toFile()
        for (tx in x - 1..x + 1) for (ty in y - 1..y + 1) File(folder, "$tx/$ty.png").apply { parentFile!!.mkdirs() }.writeBytes(png)
        // TileServer.start returns the address that the app reads from the runbit.tiles property.
        System.setProperty("runbit.tiles", TileServer.start(folder))
        try {
            openNewestRun(activity)
            tap(activity, R.id.btn_play)
            Launch.until { DataStore.getAppState() == BaseActivity.AppState.EDITOR }
        } finally {
            // In finally, so the server stops even when a wait above fails.
            TileServer.stop()
        }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is PlayEditorActivityFragment)
        val mission = DataStore.getCurrentMission()!!
        // Ids are sorted because the saved objects come back from a map with no fixed order.
        assertEquals(listOf("m1", "s1"), mission.runObjects.map { it.id }.sorted())
        // The editor's mission starts at the startLatitude and startLongitude that save writes.
        assertEquals(listOf(59.33, 18.06), listOf(mission.start.lat, mission.start.lng))
    }

    @Test
    fun aMapPreviewRefreshedForAnotherRunDrawsThatRunsTrackAlone() {
        val activity = Launch.activity()
        val now = Date()
        val first = listOf(RunLocation(59.330, 18.060), RunLocation(59.331, 18.061))
        val second = listOf(RunLocation(59.340, 18.070), RunLocation(59.341, 18.071))
        val key = save("stars", now.time, log = first.map { CSVHelper.formatLocationRecord(now, 0, it) })
        save("stars", now.time + 1000, log = second.map { CSVHelper.formatLocationRecord(now, 0, it) })
        openNewestRun(activity)
        // The older run, without a video, becomes current while the preview is still showing the
        // newest run's track.
        DataStore.setCurrentHistory(unrendered(key, "stars"))
        preview(activity).refreshData()
        settle()
        // single() fails if the newer run's polyline is left behind next to the older one.
        val line = activity.findViewById<MapView>(R.id.mapView).annotations.managers.filterIsInstance<PolylineAnnotationManager>().flatMap { it.annotations }.single()
        assertEquals(first.map { listOf(it.lat, it.lng) }, line.points.map { listOf(it.latitude(), it.longitude()) })
    }

    @Test
    fun aVideoMadeAfterTheMapPreviewMovedToAnotherRunLeavesThatRunCurrent() {
        val activity = Launch.activity()
        val earlier = save("stars", 1_700_000_000_000)
        save("animals", 1_700_000_100_000)
        openNewestRun(activity)
        val shown = DataStore.getCurrentHistory()!!
        // A video_url longer than 1 character marks the newest run as rendered.
        assertTrue(shown.video_url.length > 1)
        // The earlier run while its video is made, then the newer one again
        DataStore.setCurrentHistory(unrendered(earlier, "stars"))
        preview(activity).refreshData()
        DataStore.setCurrentHistory(shown)
        preview(activity).refreshData()
        settle()
        // Switching to the earlier unrendered run and straight back must not let the earlier run's
        // later updates replace the current history.
        assertEquals(shown.id, DataStore.getCurrentHistory()!!.id)
    }

    @Test
    fun aMapPreviewClosedBeforeItsVideoIsMadeStopsWaitingForIt() {
        val activity = Launch.activity()
        val key = save("stars", 1_700_000_000_000)
        DataStore.setCurrentHistory(unrendered(key, "stars"))
        // Opens the map preview directly for an unrendered run, without going through the list.
        activity.goToState(BaseActivity.AppState.HISTORY_MAP)
        tap(activity, R.id.close)
        // After closing, Launch.listened must no longer include this run's database path.
        assertFalse("histories/${FirebaseAuth.getInstance().uid}/$key" in Launch.listened())
    }
}
