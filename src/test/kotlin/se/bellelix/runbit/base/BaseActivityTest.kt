package se.bellelix.runbit.base

import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import se.bellelix.runbit.Launch
import se.bellelix.runbit.R
import se.bellelix.runbit.engine.DataStore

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
}
