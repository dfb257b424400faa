/*
 * Tests the first screen the app shows and the measuring of WindowInsetsFrameLayout under
 * Robolectric. The first test launches the whole app through Launch and checks the fragment, app
 * state and game tiles. The second builds the layout on its own. It feeds insets alternately
 * through the legacy Rect call and through WindowInsets, then checks that an exact spec still
 * decides the height.
 */
package se.bellelix.runbit.base

import android.graphics.Insets
import android.graphics.Rect
import android.view.View
import android.view.WindowInsets

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import se.bellelix.runbit.Launch
import se.bellelix.runbit.R
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.WindowInsetsFrameLayout

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Test
    fun startsOnTheHomeTabWithItsFiveGames() {
        val activity = Launch.activity()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is BaseTabPickActivityFragment)
        assertEquals(BaseActivity.AppState.TAB_PLAY, DataStore.getAppState())
        for (tile in listOf(R.id.mode_select_1, R.id.mode_select_2, R.id.mode_select_3, R.id.mode_select_4, R.id.mode_select_5)) {
            assertTrue(activity.findViewById<View>(tile).isShown)
        }
    }

    @Test
    fun theInsetsLayoutMeasuresWithEitherKindOfInsets() {
        val context = RuntimeEnvironment.getApplication()
        val layout = WindowInsetsFrameLayout(context, null)
        layout.addView(View(context))
        // fitSystemWindows(Rect) is protected on View, so reflection is used to reach it.
        val fit = View::class.java.getDeclaredMethod("fitSystemWindows", Rect::class.java).apply { isAccessible = true }
        val spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)
        // The legacy path's Rect, then the WindowInsets path, then the Rect again
        fit.invoke(layout, Rect(0, 24, 0, 48))
        layout.measure(spec, spec)
        layout.onApplyWindowInsets(WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build())
        layout.measure(spec, spec)
        fit.invoke(layout, Rect(0, 24, 0, 48))
        layout.measure(spec, spec)
        // With an EXACTLY spec of 400, the height must stay 400 after the inset kind has switched
        // twice.
        assertEquals(400, layout.measuredHeight)
    }
}
