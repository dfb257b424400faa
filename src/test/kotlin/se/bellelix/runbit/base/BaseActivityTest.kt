package se.bellelix.runbit.base

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import se.bellelix.runbit.R

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Test
    fun startsAndShowsTheHomeTab() {
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        assertNotNull(activity.findViewById(R.id.fragment_container))
    }
}
