/*
 * Exercises GameEngine's run logic on a route grid where every cell is open, around one fixed
 * player position. Each scenario sets fields on the shared RunParameter and calls start() to begin
 * a run, which logs its objects as records through addEvent. It then calls updateObjects and
 * checks the state, the status text or the CSV event lines, which the helpers find by their
 * leading letter. The engine is one shared instance, so a test that needs a fresh run calls
 * start() again rather than building a new engine.
 */
package se.bellelix.runbit.engine

import com.sromku.simple.storage.SimpleStorage
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.bellelix.runbit.engine.GameEngine.GameState
import se.bellelix.runbit.helper.CSVHelper
import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.model.RunObject
import se.bellelix.runbit.model.RunParameter
import java.util.BitSet

@RunWith(RobolectricTestRunner::class)
class GameEngineTest {
    private val lat = 59.33
    private val lng = 18.06
    /**
     * One instance serves every test in the process. param is the same object given to DataStore
     * and to updateObjects, so changing a field between calls takes effect on the next update.
     */
    private val game = GameEngine.instance
    private lateinit var routeEngine: RouteEngine
    private val param = RunParameter()

    @Before
    fun setUp() {
        MMKV.initialize(RuntimeEnvironment.getApplication())
        // All 65536 bits are set, one per cell of a 256 by 256 tile, so the grid blocks no cell.
        routeEngine = routeEngineAround(lat, lng, BitSet(65536).apply { set(0, 65536) })
        DataStore.setCurrentParameter(param)
        DataStore.setCurrentLocation(lat, lng)
    }

    /** Starts a run with objects placed metres north (negative: south) of the player. */
    private fun start(vararg objects: Pair<String, Double>) {
        game.start()
        for ((id, north) in objects) {
            val type = mapOf('s' to "star", 'a' to "animal", 'm' to "monster")[id[0]]
            // Dividing by 111195 turns metres into degrees of latitude, so 30 m is about 0.00027
            // degrees. Longitude is left as is, so each object lies straight north or south of the
            // player.
            game.addEvent(CSVHelper.formatObjectRecord(game.startDate, 0, RunObject(lat + north / 111195.0, lng, id, "icon", type)))
        }
    }

    private fun logged(prefix: String) = game.events.any { it.startsWith(prefix) }

    private fun distanceOf(id: String): Double {
        // Takes the last U record for the id and reads fields 2 and 3 as its latitude and
        // longitude, then measures from the fixed player position. It throws if no such record
        // exists.
        val u = game.events.last { it.startsWith("U,") && it.endsWith(",$id") }.split(",")
        return MapPoint(u[2].toDouble(), u[3].toDouble()).distanceTo(MapPoint(lat, lng))
    }

    @Test
    fun takeDistancesPerGameAndCustomCollectEndsDone() {
        param.game = "animals"
        param.takeDistanceStars = 20; param.takeDistanceAnimals = 40; param.takeDistanceMonsters = 25
        param.animalReactionDistance = 0; param.monsterReactionDistance = 0
        // All three objects are 30 m away. Only the animal's reach of 40 covers that; the star's
        // 20 and the monster's 25 fall short, and reaction distances of 0 keep everything still.
        start("s1" to 30.0, "a1" to 30.0, "m1" to -30.0)
        game.updateObjects(param, routeEngine)
        assertTrue(logged("R,") && game.events.count { it.startsWith("R,") } == 1 && game.events.any { it.matches(Regex("R,\\d+,a1")) })
        assertEquals(GameState.RUNNING, game.state)
        // At 35 the monster's reach covers its 30 m, and reaching a monster fails the run.
        param.takeDistanceMonsters = 35
        game.updateObjects(param, routeEngine)
        assertEquals(GameState.FAILED, game.state)

        param.game = "custom"; param.modeCustom = "collect"; param.collectTotalCustom = 2
        // The two near stars lie 10 m away, inside the star reach of 20 still set above, and meet
        // the total of 2. The star 100 m out is not needed.
        start("s1" to 10.0, "s2" to -10.0, "s3" to 100.0)
        game.updateObjects(param, routeEngine)
        assertEquals(GameState.DONE, game.state)
        assertEquals("2 / 2", game.statusText)
    }

    @Test
    fun animalsFleeAndMonstersChase() {
        // "inc": faster the nearer the player; at 400 of 800 m the step is still forward
        param.game = "monsters"; param.modeMonsters = "monstersSurvive"
        param.animalSpeedMode = "inc"; param.monsterSpeedMode = "inc"
        // Both objects start 400 m away, inside the 800 m reaction range, so each moves on the
        // first update. The 0.1 m margins below only demand movement in the right direction.
        param.animalReactionDistance = 800; param.monsterReactionDistance = 800
        start("a1" to 400.0, "m1" to -400.0)
        game.updateObjects(param, routeEngine)
        assertTrue(distanceOf("a1") > 400.1)
        assertTrue(distanceOf("m1") < 399.9)
    }

    @Test
    fun timeLimitsEndTheRun() {
        param.game = "stars"; param.modeStars = "starsTimelimit"; param.totalTimeStars = 3
        start("s1" to 300.0)
        // After two ticks the limit of 3 is not yet reached. The star 300 m away is out of reach,
        // so only time can end the run, and it ends as DONE rather than FAILED.
        repeat(2) { game.tick() }
        game.updateObjects(param, routeEngine)
        assertEquals(GameState.RUNNING, game.state)
        game.tick()
        game.updateObjects(param, routeEngine)
        assertEquals(GameState.DONE, game.state)

        param.modeStars = "starsDeltaTime"; param.checkpointTimeStars = 2
        start("s1" to 300.0)
        game.tick()
        game.updateObjects(param, routeEngine)
        // After one tick with nothing collected the status shows 0 and 00:01; the second tick
        // meets the checkpoint time of 2 and fails the run.
        assertEquals("0 - 00:01", game.statusText)
        game.tick()
        game.updateObjects(param, routeEngine)
        assertEquals(GameState.FAILED, game.state)
    }

    @Test
    fun csvRecordsAreStoredAndReplayed() {
        val storage = SimpleStorage.getInternalStorage(RuntimeEnvironment.getApplication())
        storage.createDirectory("runbit_tracks")
        // An empty current file is created before setStorage, so the stored lines afterwards are
        // just this run's events, which the assertion compares one to one.
        storage.createFile("runbit_tracks", "current", "")
        game.setStorage(storage)
        param.game = "animals"; param.modeAnimals = "animalsCollect"
        param.animalSpeedMode = "constant"; param.animalReactionDistance = 800
        start("s1" to 30.0, "s2" to -200.0, "a1" to 400.0)
        game.updateObjects(param, routeEngine)
        val lines = storage.readTextFile("runbit_tracks", "current").lines().filter { it.isNotEmpty() }
        assertEquals(game.events, lines)
        // Each pattern is one record the update must write: the star's object record, its take,
        // the count of one, the taken marker, the animal's move and the F record.
        for (record in listOf("A,\\d+,[0-9.]+,[0-9.]+,s1,icon,S", "R,\\d+,s1", "O,\\d+,1", "A,\\d+,[0-9.]+,[0-9.]+,taken_s1,star_taken,N",
                "U,\\d+,[0-9.]+,[0-9.]+,a1", "F,\\d+,[0-9.]+,[0-9.]+,50,#33ffbb34")) {
            assertTrue(record, lines.any { it.matches(Regex(record)) })
        }

        // Replayed: s1 stays taken, a1 is where its U record put it
        val u = lines.last { it.startsWith("U,") }.split(",")
        // The player moves to the animal's last logged position, so after restore the animal is
        // taken as the second object. s1 stays taken from the replay, which leaves s2, 200 m
        // south, as the nearest object.
        DataStore.setCurrentLocation(u[2].toDouble(), u[3].toDouble())
        game.restore(lines.toTypedArray())
        game.updateObjects(param, routeEngine)
        assertTrue(game.events.any { it.matches(Regex("R,\\d+,a1")) } && game.events.any { it.matches(Regex("O,\\d+,2")) })
        assertEquals("s2", game.nearestObject?.id)
    }
}
