/*
 * Robolectric tests of the game settings screens reached from the play tab's five tiles, and of
 * the subtitle and sorting key each setting produces. Most tests set a start location and a fresh
 * parameter in DataStore, then tap views and drag sliders the way a player would, advancing the
 * main looper a second after each tap. They read the result back from DataStore's current
 * parameter and from the RunMapView previews, found by walking the screen's view tree: the number
 * of annotations, and the circle's radius as the distance from the route engine's position to the
 * first vertex of the circle polygon. One test clears the location first to check that previews
 * then draw no markers and no circle.
 */
package se.bellelix.runbit.play

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.turf.TurfMeasurement

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import se.bellelix.runbit.Launch
import se.bellelix.runbit.R
import se.bellelix.runbit.base.BaseActivity
import se.bellelix.runbit.delegate.TabInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.FluidSlider
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.model.RunParameter.SortingKey
import se.bellelix.runbit.views.RunMapView
import se.bellelix.runbit.views.SliderView

@RunWith(RobolectricTestRunner::class)
class PlayModifyTest {
    private val lat = 59.33
    private val lng = 18.06

    /**
     * DataStore outlives the tests' launches, so each test sets the location and a default
     * parameter itself.
     */
    private fun start(): BaseActivity {
        val activity = Launch.activity()
        DataStore.setRouteEngineLocation(lat, lng)
        DataStore.setCurrentParameter(RunParameter())
        return activity
    }

    private fun screen(activity: BaseActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    /** Taps and lets the screen's delayed map drawing (and the tap guard's interval) pass. */
    private fun tap(activity: BaseActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Drags the slider's thumb to [value] of [min]..[max] and lifts the finger, as a player would. */
    private fun drag(activity: BaseActivity, id: Int, value: Int, min: Int, max: Int) {
        val slider = activity.findViewById<SliderView>(id).findViewById<FluidSlider>(R.id.slider)
        // Takes the thumb's radius as half the slider height and maps value linearly onto the
        // track inset by that radius at each end.
        val r = slider.height / 2f
        // For 16 of 1..30 on a 600 by 60 slider: r = 30 and x = 30 + 15/29 × 540 ≈ 309.
        val x = r + (value - min).toFloat() / (max - min) * (slider.width - 2 * r)
        // A down then an up at the same point, at mid-height, with no move in between, so the
        // slider takes the tapped position.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val t = SystemClock.uptimeMillis()
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, r, 0))
        }
    }

    /**
     * Depth-first through the view tree, in child order, collecting every RunMapView.
     */
    private fun maps(view: View): List<RunMapView> = when (view) {
        is RunMapView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { maps(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Counts the annotations of every annotation manager the map has.
     */
    private fun markers(map: RunMapView) = map.mapView.annotations.managers.sumOf { it.annotations.size }

    /** The radius of the circle the map shows, in metres from the route engine's position (null: none). */
    private fun radius(map: RunMapView): Double? {
        // Throws when the style has not loaded or the circle_source source is missing or not a
        // GeoJsonSource.
        val source = map.mapView.mapboxMap.style!!.sources["circle_source"] as GeoJsonSource
        // Null when the source has no data, no features, or a first geometry that is not a
        // polygon.
        val polygon = (source.data as FeatureCollection?)?.features()?.firstOrNull()?.geometry() as Polygon? ?: return null
        // Point.fromLngLat takes longitude first; for a circle centred on the start, the distance
        // to any vertex is its radius.
        return TurfMeasurement.distance(Point.fromLngLat(lng, lat), polygon.coordinates()[0][0], "meters")
    }

    @Test
    fun aTileOpensItsSettingsAndAChangedSettingSurvivesContinue() {
        val activity = start()
        tap(activity, R.id.mode_select_1)
        assertTrue(screen(activity) is PlayModifyStarsFragment)
        // 16 of the 1..30 range; tapping play must keep it in the current parameter, with game set
        // to stars.
        drag(activity, R.id.collect_total_stars, 16, 1, 30)
        tap(activity, R.id.fragment_play)
        assertEquals(16, DataStore.getCurrentParameter().collectTotalStars)
        assertEquals("stars", DataStore.getCurrentParameter().game)
    }

    @Test
    fun eachTileOpensItsOwnScreenWithItsMapPreviewsDrawn() {
        val activity = start()
        // Each tile, the screen it must open and the id of that screen's close button.
        val tiles = listOf(
            Triple(R.id.mode_select_1, PlayModifyStarsFragment::class.java, R.id.fragment_close),
            Triple(R.id.mode_select_2, PlayModifyMonstersFragment::class.java, R.id.closeButton),
            Triple(R.id.mode_select_3, PlayModifyAnimalsFragment::class.java, R.id.closeImageButton),
            Triple(R.id.mode_select_4, PlayModifyPathFragment::class.java, R.id.btnClose),
            Triple(R.id.mode_select_5, PlayModifyCustomFragment::class.java, R.id.switch_close))
        for ((tile, screenClass, close) in tiles) {
            tap(activity, tile)
            assertEquals(screenClass, screen(activity).javaClass)
            val maps = maps(screen(activity).requireView())
            // Each screen must have at least two previews, all with markers, and at least one with
            // a circle.
            assertTrue(maps.size >= 2)
            maps.forEach { assertTrue(markers(it) > 0) }
            assertTrue(maps.any { radius(it) != null })
            tap(activity, close)
            // Closing must bring the app back to the play tab before the next tile is tapped.
            assertEquals(BaseActivity.AppState.TAB_PLAY, DataStore.getAppState())
        }
    }

    @Test
    fun aNewPlayersSettingsWorkBeforeAnyLocationAndTheMapsDrawNothing() {
        val activity = Launch.activity()
        // The store outlives the tests' launches; a new player's has no mission map's location
        DataStore.clearRouteEngineLocation()
        // Each tile's take distance (10..50 m) and spacing (50..500 m) sliders, and the monsters' mode cards
        val controls = listOf(
            R.id.mode_select_1 to listOf(R.id.take_distance_stars, R.id.distance_between_objects_stars),
            R.id.mode_select_2 to listOf(R.id.takeDistanceSlider, R.id.distanceBetweenSlider, R.id.modeSurviveOption),
            R.id.mode_select_3 to listOf(R.id.takeDistanceSliderView, R.id.distanceBetweenSliderView),
            R.id.mode_select_4 to listOf(R.id.takeDistanceSlider, R.id.minDistanceSlider),
            R.id.mode_select_5 to listOf(R.id.slider_take_distance_stars))
        for ((tile, ids) in controls) {
            tap(activity, tile)
            // The first slider is set to 30 of 10..50, a second to 200 of 50..500, and a third
            // control, when there is one, is tapped.
            drag(activity, ids[0], 30, 10, 50)
            ids.getOrNull(1)?.let { drag(activity, it, 200, 50, 500) }
            ids.getOrNull(2)?.let { tap(activity, it) }
            // With no location, every preview must stay empty: no markers and no circle.
            maps(screen(activity).requireView()).also { assertTrue(it.size >= 2) }.forEach { assertEquals(0, markers(it)); assertNull(radius(it)) }
            // Only the stars screen is left through play, which must keep 30 and 200; the others
            // are closed.
            if (tile == R.id.mode_select_1) {
                tap(activity, R.id.fragment_play)
                assertEquals(listOf(30, 200), DataStore.getCurrentParameter().let { listOf(it.takeDistanceStars, it.starsDistanceBetweenObjectMin) })
                activity.selectTab(TabInterface.Tabs.HOME)
            } else {
                activity.close()
            }
        }
    }

    @Test
    fun previewCirclesShowTheDistancesTheGameUses() {
        val activity = start()
        // For the path game the route preview's circle follows takeDistanceStars (20 m), not
        // takeDistanceAnimals (45 m).
        activity.showParameters(RunParameter().apply { game = "path"; takeDistanceStars = 20; takeDistanceAnimals = 45 })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val route = activity.findViewById<RunMapView>(R.id.routeMapView)
        assertEquals(20.0, radius(route)!!, 0.5)
        // Dragging alone must update both the parameter and the circle, with no tap or looper
        // advance.
        drag(activity, R.id.takeDistanceSlider, 35, 10, 50)
        assertEquals(35, DataStore.getCurrentParameter().takeDistanceStars)
        assertEquals(35.0, radius(route)!!, 0.5)

        activity.showParameters(RunParameter().apply {
            game = "custom"; takeDistanceMonsters = 15; takeDistanceStars = 30; takeDistanceAnimals = 40
            monsterReactionDistance = 300; animalReactionDistance = 600
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // In the custom game each take and reaction distance has its own preview, whose circle
        // must match it.
        val radii = mapOf(R.id.map_monsters_take to 15.0, R.id.map_star_take to 30.0, R.id.map_animals_take to 40.0,
            R.id.map_monsters_reaction to 300.0, R.id.map_animals_reaction to 600.0)
        for ((map, metres) in radii) {
            assertEquals(metres, radius(activity.findViewById(map))!!, 0.5)
        }
    }

    @Test
    fun sortingKeyAndSubtitleFollowTheGameAndMode() {
        val context = RuntimeEnvironment.getApplication()
        // Fields a case leaves unset come from RunParameter's defaults, such as 5 stars, 30
        // minutes or 3 objects; set times are seconds, so 1200 shows as 20 minutes and 900 as 15.
        val cases = listOf(
            Triple(RunParameter().apply { game = "stars"; modeStars = "starsCollect"; collectTotalStars = 7 }, SortingKey.complete, "Collect 7 stars"),
            Triple(RunParameter().apply { game = "stars"; modeStars = "starsTimelimit"; totalTimeStars = 1200 }, SortingKey.collectedHigh,
                "Collect as many stars as you can in 20 minutes"),
            Triple(RunParameter().apply { game = "stars"; modeStars = "starsDeltaTime"; isCheckpointRestartTimeStars = false }, SortingKey.collectedHigh,
                "Collect stars against the clock. Each star adds 5 minutes."),
            Triple(RunParameter().apply { game = "monsters"; modeMonsters = "monstersCollectStars" }, SortingKey.complete,
                "Collect 5 stars before the monsters catch you"),
            Triple(RunParameter().apply { game = "monsters"; modeMonsters = "starsTimelimit" }, SortingKey.complete,
                "Escape the monsters for 30 minutes"),
            Triple(RunParameter().apply { game = "monsters"; modeMonsters = "monstersSurvive" }, SortingKey.timeHigh,
                "Escape the monsters as long as you can"),
            Triple(RunParameter().apply { game = "animals"; modeAnimals = "animalsCollect" }, SortingKey.complete, "Catch 5 animals"),
            Triple(RunParameter().apply { game = "animals"; modeAnimals = "animalsTimelimit" }, SortingKey.collectedHigh,
                "Catch as many animals as you can in 30 minutes"),
            Triple(RunParameter().apply { game = "path"; collectTotalPath = 12 }, SortingKey.complete, "Follow a path of 12 points"),
            Triple(RunParameter().apply { game = "custom"; modeCustom = "collect" }, SortingKey.complete, "Collect all 3 objects"),
            Triple(RunParameter().apply { game = "custom"; modeCustom = "time"; totalTimeCustom = 900 }, SortingKey.collectedHigh,
                "Collect as many objects as you can in 15 minutes"))
        for ((parameter, key, subtitle) in cases) {
            assertEquals(key, parameter.getSortingKey())
            assertEquals(subtitle, parameter.getSubtitle(context))
        }
    }
}
