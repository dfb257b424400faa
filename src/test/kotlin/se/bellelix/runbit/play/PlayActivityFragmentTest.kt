/*
 * Robolectric tests that drive the play screen through whole runs: stars, timed stars, a chasing
 * monster, pause and resume, restoring an interrupted run, and saving a finished challenge. Each
 * test calls startRun first, which builds a route engine over locally served tiles, fills
 * DataStore with the location, parameter and mission, and opens PLAY_ACTIVITY. Tests then move the
 * run on by posting LocationEvents on the default EventBus and advancing the main looper's clock,
 * and read the results from GameEngine.instance, its event log and the views. GameEngine.instance
 * and DataStore outlive each test, so setUp puts the engine back to READY and tearDown destroys
 * the launched activity.
 */
package se.bellelix.runbit.play

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView

import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import com.sromku.simple.storage.SimpleStorage

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

import se.bellelix.runbit.Launch
import se.bellelix.runbit.R
import se.bellelix.runbit.base.BaseActivity
import se.bellelix.runbit.base.BaseActivity.AppState
import se.bellelix.runbit.base.BaseTabHistoryFragment
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.engine.GameEngine
import se.bellelix.runbit.engine.GameEngine.GameState
import se.bellelix.runbit.engine.RouteEngine
import se.bellelix.runbit.location.MapsProjection
import se.bellelix.runbit.model.RunObject
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.model.event.GameEngineState
import se.bellelix.runbit.model.event.LocationEvent
import se.bellelix.runbit.model.firebase.FirebaseLocation
import se.bellelix.runbit.model.firebase.RunActivityModel
import se.bellelix.runbit.standin.TileServer

import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayActivityFragmentTest {
    /**
     * The run's start; stars, monsters and fixes are placed by metres north of it.
     */
    private val lat = 59.33
    private val lng = 18.06
    /**
     * Every media player shadow created during this test, added by the listener set in setUp; the
     * first test checks it for the pling sound.
     */
    private val sounds = ArrayList<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        ShadowMediaPlayer.setCreateListener { _, shadow -> sounds.add(shadow) }
        // The engine is a singleton, so a previous test's DONE or FAILED state would otherwise
        // carry into this run.
        GameEngine.instance.changeState(GameState.READY)
    }

    @After
    fun tearDown() {
        Launch.controller.pause().stop().destroy()
    }

    /**
     * Turns metres north into degrees of latitude at 111195 m per degree: 100 m adds about
     * 0.000899 to lat.
     */
    fun star(id: String, north: Double) = RunObject(lat + north / 111195.0, lng, id, "star_1", "star")

    /** What the flow sets up before a run (route engine over served tiles, parameter, mission), then the run. */
    fun startRun(activity: BaseActivity, parameter: RunParameter, vararg objects: RunObject): View {
        // Tile column and row at zoom 14 with 256-pixel tiles: the pixel coordinate divided by
        // 256, truncated.
        val x = (MapsProjection.lngToPixelX(lng, 256, 14) / 256).toLong()
        val y = (MapsProjection.latToPixelY(lat, 256, 14) / 256).toLong()
        val folder = Files.createTempDirectory("tiles").toFile()
        val tile = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // Writes a 3 by 3 block of white PNG tiles around the start's tile, laid out as
        // folder/x/y.png.
        for (tx in x - 1..x + 1) for (ty in y - 1..y + 1) {
            File(folder, "$tx").mkdirs()
            File(folder, "$tx/$ty.png").outputStream().use { tile.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Sets the value TileServer.start returns for the folder as the runbit.tiles property
        // before the download runs.
        System.setProperty("runbit.tiles", TileServer.start(folder))
        val engine = RouteEngine(x, y, 1)
        var ready = false
        // The callback only flips ready, and Launch.until waits on it, so the server is stopped
        // only after the download has finished.
        engine.downloadTiles(activity.applicationContext) { ready = true }
        Launch.until { ready }
        TileServer.stop()
        activity.routeEngine = engine
        DataStore.setRouteEngineLocation(lat, lng)
        DataStore.setCurrentLocation(lat, lng)
        DataStore.setCurrentParameter(parameter)
        DataStore.setCurrentMission(RunActivityModel(FirebaseLocation(lat, lng), arrayListOf(*objects)))
        // The view is looked up only after Launch.idle, so the fragment transaction from goToState
        // has been carried out by then.
        activity.goToState(AppState.PLAY_ACTIVITY)
        Launch.idle()
        return shown(activity).requireView()
    }

    /**
     * The fragment in the main container; the !! fails the test when none is shown.
     */
    private fun shown(activity: BaseActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    /** A fix, and the second of the run that works with it. */
    fun fix(north: Double) {
        EventBus.getDefault().post(LocationEvent(lat + north / 111195.0, lng))
        seconds(1)
    }

    /**
     * Advances Robolectric's main looper clock by n seconds and runs every task that falls due in
     * that time.
     */
    private fun seconds(n: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n))

    /**
     * With a 20 m take distance, a star 100 m north is taken by a fix at 95 m (5 m off) but not by
     * one at 0 m.
     */
    fun stars(total: Int) = RunParameter().apply { game = "stars"; modeStars = "starsCollect"; collectTotalStars = total; takeDistanceStars = 20 }

    private fun status(view: View) = view.findViewById<TextView>(R.id.status).text.toString()

    @Test
    fun aStarsRunTakesItsStarWithItsSoundAndEndsDoneWithAdsForTheUnpaid() {
        val activity = Launch.activity()
        val view = startRun(activity, stars(1), star("s1", 100.0))
        // Waits until the ad view has loaded a request, since the run must show ads to a player
        // who has not paid.
        Launch.until { view.findViewById<AdView>(R.id.adView).loadedRequest != null }
        assertTrue(view.findViewById<View>(R.id.adView).isShown)
        fix(0.0)
        // The status reads collected / total; the first fix puts the run in RUNNING without taking
        // the star.
        assertEquals("0 / 1", status(view))
        assertEquals(GameState.RUNNING, GameEngine.instance.state)
        // The fix is 5 m from the star, inside 20 m, so it is taken; one of one collected ends the
        // run DONE.
        fix(95.0)
        assertEquals(GameState.DONE, GameEngine.instance.state)
        assertEquals("1 / 1", status(view))
        assertTrue(sounds.any { it.sourceResId == R.raw.pling })
        assertTrue(view.findViewById<View>(R.id.doneLayout).isShown)
    }

    @Test
    @Config(qualifiers = "+night")
    fun aRunAtNightShowsTheMapsNightPreset() {
        val view = startRun(Launch.activity(), stars(1), star("s1", 100.0))
        val map = view.findViewById<MapView>(R.id.mapView).mapboxMap
        // The +night qualifier must give the map's basemap the night light preset.
        assertEquals("night", map.styleImportConfig["basemap/lightPreset"]?.contents)
    }

    @Test
    fun aTimedStarsRunWithoutFixesCountsDownAndEndsDoneAtItsLimit() {
        // A 20-second limit: after 5 s the status shows 0 collected and 00:15 left, and after 15
        // more the run ends DONE without any fix.
        val view = startRun(Launch.activity(), stars(1).apply { modeStars = "starsTimelimit"; totalTimeStars = 20 }, star("s1", 100.0))
        seconds(5)
        assertEquals("0 - 00:15", status(view))
        seconds(15)
        assertEquals(GameState.DONE, GameEngine.instance.state)
        assertTrue(view.findViewById<View>(R.id.doneLayout).isShown)
    }

    @Test
    fun aMonsterChasesAlongItsPathAndCatchesThePlayer() {
        val activity = Launch.activity()
        val parameter = RunParameter().apply {
            game = "monsters"; modeMonsters = "monstersSurvive"; takeDistanceMonsters = 20
            // A reaction distance of 800 m reaches the monster placed 200 m north, so it chases
            // from the start.
            monsterReactionDistance = 800; monsterSpeedMode = "constant"; monsterSpeedValue = 1
        }
        var view = startRun(activity, parameter, RunObject(lat + 200 / 111195.0, lng, "m1", "monster_1", "monster"))
        // The player stands still, with no fix after the start: the monster comes closer each second
        seconds(3)
        // Takes the third field of each U entry in the engine log as the monster's latitude; it
        // must be closing on the player.
        val steps = GameEngine.instance.events.filter { it.startsWith("U,") }.map { it.split(",")[2].toDouble() }
        assertEquals(3, steps.size)
        // Each second's latitude must be lower than the last, and the first already south of where
        // the monster started.
        assertTrue(steps.zipWithNext().all { (a, b) -> b < a } && steps[0] < lat + 200 / 111195.0)
        val moved = steps.last()
        val paths = view.findViewById<MapView>(R.id.mapView).annotations.managers
            .filterIsInstance<PolylineAnnotationManager>().first { it.lineDasharray != null }
        // Waits until the dashed polyline layer draws a path of more than one point in the monster
        // path colour.
        Launch.until { paths.annotations.any { it.lineColor == "#EC644E" && it.points.size > 1 } }
        // The in-game settings and back: the run goes on
        view.findViewById<View>(R.id.refreshButton).performClick()
        assertTrue(shown(activity) is PlayModifyMonstersIngameFragment)
        val logged = GameEngine.instance.events.size
        shown(activity).requireView().findViewById<View>(R.id.start_button).performClick()
        view = shown(activity).requireView()
        assertTrue(shown(activity) is PlayActivityFragment)
        // The log is as long as before the settings screen, so going there and back neither adds
        // entries nor clears the log.
        assertEquals(logged, GameEngine.instance.events.size)
        // Turns the monster's last latitude back into metres north, so this fix puts the player
        // where the monster stands and the run ends FAILED.
        fix((moved - lat) * 111195.0)
        assertEquals(GameState.FAILED, GameEngine.instance.state)
        assertTrue(view.findViewById<View>(R.id.failedLayout).isShown)
    }

    /**
     * Records each GameEngineState posted on the EventBus, in the order they arrive.
     */
    class StateSpy {
        val posted = ArrayList<GameState>()

        @Subscribe
        fun on(event: GameEngineState) {
            posted.add(event.state)
        }
    }

    @Test
    fun pauseAndResumePostTheEngineStateAndStopTheClock() {
        val spy = StateSpy()
        val activity = Launch.activity()
        val view = startRun(activity, stars(1), star("s1", 100.0))
        // Registered only after the start, so the states the start posts are not recorded and
        // exactly PAUSED then RUNNING are expected.
        EventBus.getDefault().register(spy)
        seconds(3)
        assertEquals(3L, GameEngine.instance.elapsedTime)
        view.findViewById<View>(R.id.pauseButton).performClick()
        seconds(3)
        // Three paused seconds plus the second inside fix must not add to elapsed time; the fix is
        // 50 m from the star, beyond 20 m, so nothing is taken.
        fix(50.0)
        assertEquals(3L, GameEngine.instance.elapsedTime)
        assertEquals(GameState.PAUSED, GameEngine.instance.state)
        assertTrue(view.findViewById<View>(R.id.pausedLayout).isShown)
        view.findViewById<View>(R.id.resumeButton).performClick()
        seconds(2)
        EventBus.getDefault().unregister(spy)
        // 3 seconds before the pause plus 2 after resuming gives 5.
        assertEquals(5L, GameEngine.instance.elapsedTime)
        assertEquals(listOf(GameState.PAUSED, GameState.RUNNING), spy.posted)
        assertTrue(!view.findViewById<View>(R.id.pausedLayout).isShown)
    }

    @Test
    fun anInterruptedRunIsOfferedAtTheNextStartAndGoesOn() {
        // Two stars 100 m north and south; fix(95) takes s1 and, with the extra second, leaves
        // elapsed time at 2.
        startRun(Launch.activity(), stars(2), star("s1", 100.0), star("s2", -100.0))
        fix(95.0)
        seconds(1)
        // The run's log as saved to internal storage, blank lines dropped, for comparison after
        // the restore.
        val log = SimpleStorage.getInternalStorage(Launch.controller.get()).readTextFile("runbit_tracks", "current").lines().filter { it.isNotEmpty() }
        // The app closes; the next process starts with an empty engine
        Launch.controller.pause().stop().destroy()
        // Clearing the log and resetting the state copies what a new process would start with,
        // since the engine singleton survives the destroy.
        GameEngine.instance.events.clear()
        GameEngine.instance.changeState(GameState.READY)

        val activity = Launch.activity()
        shown(activity).requireView().findViewById<View>(R.id.restore_button).performClick()
        Launch.idle()
        val view = shown(activity).requireView()
        assertTrue(shown(activity) is PlayActivityFragment)
        // The restored engine's log must begin with the saved lines, in the same order.
        assertArrayEquals(log.toTypedArray(), GameEngine.instance.events.take(log.size).toTypedArray())
        assertEquals(2L, GameEngine.instance.elapsedTime)
        assertEquals("1 / 2", GameEngine.instance.statusText)
        // 5 m from s2, which takes the second star and ends the run DONE at 2 / 2.
        fix(-95.0)
        assertEquals(GameState.DONE, GameEngine.instance.state)
        assertEquals("2 / 2", status(view))
    }

    /**
     * Reads a database path once: the listener keeps the snapshot's value and Launch.idle lets its
     * callback run; no data gives null, and a non-map value makes the cast throw.
     */
    private fun read(path: String): Map<*, *>? {
        var value: Any? = null
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                value = snapshot.value
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        Launch.idle()
        return value as Map<*, *>?
    }

    @Test
    fun aFinishedChallengeRunIsSavedWithItsLogAndScore() {
        val activity = Launch.activity()
        // The star is 10 m north, inside the 20 m take distance, so the first fix at 0 m takes it
        // and the run is done at once.
        val view = startRun(activity, stars(1).apply { challengeKey = "-challenge" }, star("s1", 10.0))
        fix(0.0)
        // The runAgainButton click leads to a screen with save_button, whose click opens
        // PlaySaveActivityFragment.
        view.findViewById<View>(R.id.runAgainButton).performClick()
        shown(activity).requireView().findViewById<View>(R.id.save_button).performClick()
        assertTrue(shown(activity) is PlaySaveActivityFragment)
        Launch.idle()
        val uid = FirebaseAuth.getInstance().uid!!
        // The user must have exactly one saved history entry; its key names the uploaded log in
        // storage.
        val (key, history) = read("histories/$uid")!!.entries.single()
        history as Map<*, *>
        assertEquals(listOf("stars", true, 1L), listOf(history["type"], history["complete"], history["collected"]))
        assertEquals("stars", (history["parameters"] as Map<*, *>)["game"])
        // Reads at most 1 shl 20 bytes (1 MiB); reading result directly needs the task to be
        // complete by now.
        val log = FirebaseStorage.getInstance().getReference("history").child(uid).child(key as String).getBytes(1 shl 20).result
        assertEquals(String(log), SimpleStorage.getInternalStorage(activity).readTextFile("runbit_tracks", "current"))
        // The uploaded log must hold an R entry with a number and the star's id s1.
        assertTrue(String(log).contains(Regex("R,\\d+,s1")))
        // The challenge key puts a score for the user under that challenge's scoreboard.
        val score = read("scoreboards/-challenge/$uid")!!
        assertEquals(listOf(uid, true, 1L), listOf(score["userId"], score["complete"], score["collected"]))
        assertTrue(shown(activity) is BaseTabHistoryFragment)
    }
}
