/*
 * Tests route data from tile to mission. routeEngineAround seeds the MMKV tile cache so a
 * RouteEngine loads from it without a network. One test serves a PNG through TileServer and checks
 * the bits RouteDownloadTask makes of it and then caches. The others use the cached grid for the
 * private path search and for MissionBuilder's placement. Tiles are keyed by zoom 14 and tile x
 * and y, each a 256 by 256 BitSet where bit x + y * 256 is one cell.
 */
package se.bellelix.runbit.engine

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import se.bellelix.runbit.engine.RouteEngine.NavPoint
import se.bellelix.runbit.location.MapsProjection
import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.standin.TileServer
import java.io.File
import java.nio.file.Files
import java.util.BitSet

/** A RouteEngine over the 3x3 tiles around lat/lng, each with the given road bits, from the tile cache. */
fun routeEngineAround(lat: Double, lng: Double, road: BitSet): RouteEngine {
    // Dividing the zoom 14 pixel coordinate by the 256 pixel tile size gives the index of the tile
    // holding the point.
    val x = (MapsProjection.lngToPixelX(lng, 256, 14) / 256).toLong()
    val y = (MapsProjection.latToPixelY(lat, 256, 14) / 256).toLong()
    for (tx in x - 1..x + 1) for (ty in y - 1..y + 1) MMKV.defaultMMKV().encode("14x${tx}x${ty}", road.toByteArray())
    val engine = RouteEngine(x, y, 1)
    var ready = false
    // ready is checked right after the call, so with every tile cached the callback must have run
    // before downloadTiles returned.
    engine.downloadTiles(RuntimeEnvironment.getApplication()) { ready = true }
    assertTrue(ready)
    return engine
}

@RunWith(RobolectricTestRunner::class)
class RouteEngineTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        MMKV.initialize(context)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun walkabilityBitsFromAServedTile() {
        val tile = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        tile.eraseColor(Color.BLACK)
        tile.setPixel(3, 5, Color.WHITE)  // opens its 2x2 block: bit 1 + 2 * 256
        // Grey also counts as open. That makes 513 and 65535 the only bits the assertion expects,
        // with every black block left clear.
        tile.setPixel(511, 511, Color.GRAY)  // bit 255 + 255 * 256
        val folder = Files.createTempDirectory("tiles").toFile()
        File(folder, "8800").mkdirs()
        File(folder, "8800/4800.png").outputStream().use { tile.compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("runbit.tiles", TileServer.start(folder))
        var bits: BitSet? = null
        try {
            RouteDownloadTask.loadTile(context, 8800, 4800) { _, _, b -> bits = b }
            // The load completes off the test thread, so the loop sleeps and idles the main looper
            // until the bits arrive or 20 s pass.
            val until = System.currentTimeMillis() + 20000
            while (bits == null && System.currentTimeMillis() < until) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        } finally {
            // The server is stopped in finally, so a failed load does not leave it running.
            TileServer.stop()
        }
        assertEquals(listOf(513, 65535), bits!!.stream().boxed().toList())
        // The second load comes from the cache, the server is gone
        var cached: BitSet? = null
        RouteDownloadTask.loadTile(context, 8800, 4800) { _, _, b -> cached = b }
        // The assertion follows at once, so the cached load's callback has run by the time
        // loadTile returns.
        assertEquals(bits, cached)
    }

    @Test
    fun aStarGoesAroundABlockedWallAndGivesNullWhenUnreachable() {
        val bits = BitSet(65536).apply { set(0, 65536) }
        // Clears column 100 from row 95 to 105, an 11 cell wall across the straight line from (90,
        // 100) to (110, 100).
        for (y in 95..105) bits.clear(100 + y * 256)
        MMKV.defaultMMKV().encode("14x5x5", bits.toByteArray())
        val engine = RouteEngine(5, 5, 0)
        engine.downloadTiles(context) {}
        val int = Int::class.javaPrimitiveType
        // findPath is private, so reflection opens it. The four ints are start x, start y, end x
        // and end y, as the first and last points of the result show.
        val findPath = RouteEngine::class.java.getDeclaredMethod("findPath", int, int, int, int).apply { isAccessible = true }

        @Suppress("UNCHECKED_CAST")
        val path = findPath.invoke(engine, 90, 100, 110, 100) as List<NavPoint>
        assertEquals(NavPoint(90, 100), path.first())
        assertEquals(NavPoint(110, 100), path.last())
        // The path crosses column 100 only outside rows 95 to 105, so it went round the wall.
        assertTrue(path.any { it.x == 100 } && path.none { it.x == 100 && it.y in 95..105 })
        // More than 120 cells away: the search gives up
        assertNull(findPath.invoke(engine, 10, 10, 200, 200))
    }

    @Test
    fun missionPlacementPerGame() {
        // Roads are the rows y % 8 == 0; every object must be snapped onto one
        val roads = BitSet(65536).apply { for (row in 0 until 256 step 8) set(row * 256, row * 256 + 256) }
        val engine = routeEngineAround(59.33, 18.06, roads)
        val center = MapPoint(59.33, 18.06)
        val param = RunParameter().apply { pathDistanceBetweenObjectMin = 100 }
        for ((game, type) in listOf("stars" to "star", "path" to "path", "animals" to "animal", "monsters" to "monster")) {
            param.game = game
            val objects = MissionBuilder.getInstance().buildMission(param, engine, center)!!.runObjects
            assertTrue(game, if (game == "path") objects.size == 8 else objects.size > 12)
            for (o in objects) {
                assertEquals(type, o.type)
                // The zoom 14 pixel row taken mod 8 is 0 only on a road row, so this checks that
                // each object was snapped onto a road.
                assertEquals(0L, Math.round(MapsProjection.latToPixelY(o.lat, 256, 14)) % 8)
                // Each object keeps at least 75 m from the start and 100 m from every other, the
                // minimum set in param.
                assertTrue(center.distanceTo(o.mapPoint) >= 75)
                assertTrue(objects.all { it === o || it.mapPoint.distanceTo(o.mapPoint) >= 100 })
            }
        }
        param.game = "custom"
        assertNull(MissionBuilder.getInstance().buildMission(param, engine, center))
        param.game = "stars"
        // An empty BitSet opens no cell, so no mission can be placed and buildMission gives null,
        // as for the custom game.
        assertNull(MissionBuilder.getInstance().buildMission(param, routeEngineAround(59.33, 18.06, BitSet()), center))
    }
}
