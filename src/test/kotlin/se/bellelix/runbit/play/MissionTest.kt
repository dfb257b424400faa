/*
 * Robolectric tests of the play flow from location permission to a mission. They cover asking for
 * and granting GPS, waiting for a fix, loading road tiles, previewing a generated stars mission,
 * editing objects, and the pay screens. playAt builds the usual start: permission granted,
 * optionally every tile around the player written to the MMKV cache so no tile server is needed,
 * game parameters saved, and a LocationEvent posted on EventBus as the fix. Tests then wait with
 * Launch.idle or Launch.until for the fragment to change and read results back from DataStore, the
 * activity and the MapView's annotations.
 */
package se.bellelix.runbit.play

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View

import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.gestures.gestures
import com.tencent.mmkv.MMKV

import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import se.bellelix.runbit.Launch
import se.bellelix.runbit.R
import se.bellelix.runbit.base.BaseActivity
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.Payment
import se.bellelix.runbit.location.MapsProjection
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.model.event.LocationEvent
import se.bellelix.runbit.standin.TileServer

import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.BitSet
import java.util.UUID

// Native graphics for the served tiles' pixels; one sandbox for all the tests
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MissionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lat = 59.33
    private val lng = 18.06
    // The zoom-14 tile under the player; the engine loads it and its 8 neighbours
    private val tileX = (MapsProjection.lngToPixelX(lng, 256, 14) / 256).toLong()
    private val tileY = (MapsProjection.latToPixelY(lat, 256, 14) / 256).toLong()

    /**
     * Whichever fragment currently fills the container; tests check its type to know which screen
     * is showing.
     */
    private fun screen(activity: BaseActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Collects the icon of every point annotation across all managers. The list can hold nulls.
     */
    private fun drawnIcons(mapView: MapView) =
        mapView.annotations.managers.flatMap { it.annotations }.filterIsInstance<PointAnnotation>().map { it.iconImage }

    /** A SClick-gated tap: the clock moves on past the gate first. */
    private fun tap(activity: BaseActivity, id: Int) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.findViewById<View>(id).performClick()
    }

    /** A player with the location permission picks [game], continues and gets a fix; roads everywhere are cached if [cached]. */
    private fun playAt(game: String, cached: Boolean): BaseActivity {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val activity = Launch.activity()
        // Encodes a BitSet with all 65536 bits set, giving a byte array with every bit on.
        val road = BitSet(65536).apply { set(0, 65536) }.toByteArray()
        // Writes the tile under the player and its 8 neighbours under keys of the form 14x<x>x<y>.
        if (cached) for (x in tileX - 1..tileX + 1) for (y in tileY - 1..tileY + 1) MMKV.defaultMMKV().encode("14x${x}x${y}", road)
        activity.saveParameters(RunParameter().apply { this.game = game })
        // With the permission already granted, saving parameters goes straight to waiting for GPS.
        assertTrue(screen(activity) is PlayWaitForGPSFragment)
        // Posting the event directly skips LocationManager and its filtering.
        EventBus.getDefault().post(LocationEvent(lat, lng))
        return activity
    }

    @Test
    fun permissionThenFirstFixLeadsToTheMapLoad() {
        val activity = Launch.activity()
        // Default parameters without the permission lead to the screen that asks for it.
        activity.saveParameters(RunParameter())
        assertTrue(screen(activity) is PlayAskForGPSFragment)
        activity.findViewById<View>(R.id.permission_button).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // The shadow only records the request, so the test delivers the granted result to the
        // callback itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(screen(activity) is PlayWaitForGPSFragment)
        // The fix goes through LocationManager, the Kalman thread and EventBus: sent until it arrives
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Up to 100 attempts 50 ms apart, stopping as soon as the screen leaves the GPS wait.
        for (i in 0 until 100) {
            if (screen(activity) !is PlayWaitForGPSFragment) break
            val fix = Location(LocationManager.GPS_PROVIDER)
            fix.latitude = lat
            fix.longitude = lng
            fix.accuracy = 5f
            // Each attempt stamps the fix with the current elapsed time rather than reusing one
            // timestamp.
            fix.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            shadowOf(lm).simulateLocation(fix)
            Thread.sleep(50)
            Launch.idle()
        }
        // Allows a 1e-9 degree difference after the fix has passed through the location pipeline.
        assertEquals(lat, DataStore.getCurrentLocation()!!.lat, 1e-9)
        assertTrue(screen(activity) is PlayLoadMapFragment)
    }

    @Test
    fun starsMissionFromServedTilesIsPreviewed() {
        val folder = Files.createTempDirectory("tiles").toFile()
        val tile = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        tile.eraseColor(Color.BLACK)
        // A black 512-pixel tile with a white row every 16 pixels, which the map load reads as
        // roads.
        for (row in 0 until 512 step 16) for (x in 0 until 512) tile.setPixel(x, row, Color.WHITE)
        for (x in tileX - 1..tileX + 1) for (y in tileY - 1..tileY + 1) {
            File(folder, "$x").mkdirs()
            File(folder, "$x/$y.png").outputStream().use { tile.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        System.setProperty("runbit.tiles", TileServer.start(folder))
        val activity = try {
            // The served tiles must be fetched and the mission generated before the server stops
            // in finally.
            playAt("stars", cached = false).also { activity -> Launch.until { screen(activity) is PlayPreviewActivityFragment } }
        } finally {
            TileServer.stop()
        }
        val objects = DataStore.getCurrentMission()!!.runObjects
        // More objects than the default collectTotalStars.
        assertTrue(objects.size > RunParameter().collectTotalStars)
        // Every star lies on a road row
        assertTrue(objects.all { Math.round(MapsProjection.latToPixelY(it.lat, 256, 14)) % 8 == 0L })
        val drawn = drawnIcons(activity.findViewById(R.id.mapView)).filter { it!!.startsWith("star_") }
        // Both lists are sorted, so every star is drawn exactly once, whatever the drawing order.
        assertEquals(objects.map { it.icon }.sortedBy { it }, drawn.sortedBy { it })
    }

    @Test
    fun objectPlacedAndRemovedInTheEditor() {
        val activity = playAt("custom", cached = true)
        Launch.idle()
        val editor = screen(activity) as PlayEditorActivityFragment
        // Calls every map-click listener with a point on the player's latitude, lngAt degrees of
        // longitude east.
        val tapMap = { lngAt: Double -> editor.mapView.gestures.onMapClickListeners.forEach { it.onMapClick(Point.fromLngLat(lngAt, lat)) } }
        tapMap(lng + 0.002)
        Launch.idle()
        // With no mode picked, a tap places a star.
        assertEquals(listOf("star"), activity.getPoints().map { it.type })
        assertTrue("star_1" in drawnIcons(editor.mapView))
        // Switches taps to removal. A tap then removes only an object close enough to it.
        activity.findViewById<View>(R.id.card_remove).performClick()
        tapMap(lng + 0.003)  // about 57 m off: nothing near enough
        assertEquals(1, activity.getPoints().size)
        tapMap(lng + 0.0022)  // about 11 m off
        Launch.idle()
        assertTrue(activity.getPoints().isEmpty())
        assertTrue("star_1" !in drawnIcons(editor.mapView))
        // With enough stars placed, start takes the anonymous player to the pay screen
        tap(activity, R.id.card_star)
        // Places collectTotalCustom stars, 0.001 degrees apart, east of the player.
        repeat(RunParameter().collectTotalCustom) { tapMap(lng + 0.001 * (it + 1)) }
        Launch.idle()
        tap(activity, R.id.button_start_card)
        Launch.until { screen(activity) is PlayAskToPayRegisterFragment }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun payScreenFromThePreviewStartsAPurchaseThatStaysUnpaid() {
        val activity = playAt("stars", cached = true)
        // The activity is built with the 360dp by 640dp qualifiers from @Config.
        Launch.until { screen(activity) is PlayPreviewActivityFragment }
        // On a narrow screen too, the four buttons and the map's controls lie whole on the screen
        val width = activity.window.decorView.width
        for (id in listOf(R.id.start_run, R.id.finish_run, R.id.close_button, R.id.start_play, R.id.recenter_button, R.id.recenter_zoom_in_button, R.id.recenter_zoom_out_button)) {
            val view = activity.findViewById<View>(id)
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            // Each control must be shown, have non-zero width and lie fully between the screen's
            // left and right edges.
            assertTrue(view.isShown && view.width > 0 && at[0] >= 0 && at[0] + view.width <= width)
        }
        tap(activity, R.id.start_play)
        // The player is anonymous: the pay screen asks to register too
        Launch.until { screen(activity) is PlayAskToPayRegisterFragment }
        // Count before paying, so the check below sees exactly one new billing flow.
        val flows = BillingClient.launchedFlows
        activity.findViewById<View>(R.id.pay_button).performClick()
        Launch.idle()
        assertEquals(flows + 1, BillingClient.launchedFlows)
        // The purchase is launched but never completed, so payment is still needed and the pay
        // screen stays.
        assertTrue(Payment.needsPayment)
        assertTrue(screen(activity) is PlayAskToPayRegisterFragment)

        activity.findViewById<View>(R.id.close_button).performClick()
        assertTrue(screen(activity) is PlayPreviewActivityFragment)
        // Registers a new random account, so the next start shows the logged-in pay screen instead
        // of the register one.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@example.com", "secret1")
        tap(activity, R.id.start_play)
        Launch.until { screen(activity) is PlayAskToPayLoggedInFragment }
        // The preview's settings button opens the game's settings
        activity.findViewById<View>(R.id.close_button).performClick()
        tap(activity, R.id.start_run)
        // start_run on the preview opens PlayModifyStarsFragment.
        assertTrue(screen(activity) is PlayModifyStarsFragment)
    }
}
