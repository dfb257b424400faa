package se.bellelix.runbit.base

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.tencent.mmkv.MMKV

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.TabInterface
import se.bellelix.runbit.engine.DataStore

/**
 * The one activity: it shows each screen as a fragment in one container, keeps the screens it
 * went through so close() goes back one, and does the work the screens hand it through the
 * delegate interfaces.
 */
class BaseActivity : AppCompatActivity(), CloseInterface, TabInterface {

    /**
     * One value a screen. The names are stored by DataStore.setAppState, so they stay as spelled.
     */
    enum class AppState {
        NONE,
        TAB_PLAY,
        TAB_HISTORY,
        TAB_GROUPS,
        TAB_PROFILE,
        GROUP_MEMBERS,
        GROUP_CHALLENGES,
        GROUP_CHALLENGES_DETAIL,
        GROUP_SETTINGS,
        PLAY_ASK_TO_BUY,
        PLAY_ACTIVITY,
        ASK_TO_SAVE_ACTIVITY,
        EDITOR
    }

    private val states = ArrayList<AppState>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MMKV.initialize(this)
        setContentView(R.layout.activity_base)
        LoginAnonymousCallback(this).invoke(true)
    }

    private fun fragmentFor(state: AppState): Fragment? = when (state) {
        else -> null
    }

    /**
     * Shows the state's screen and stores the state; a tab starts the way back anew.
     */
    fun goToState(state: AppState) {
        val fragment = fragmentFor(state) ?: return
        if (state.name.startsWith("TAB_")) {
            states.clear()
        }
        states.remove(state)
        states.add(state)
        DataStore.setAppState(state)
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitNow()
    }

    override fun close() {
        if (states.size > 1) {
            states.removeAt(states.size - 1)
        }
        goToState(states.lastOrNull() ?: AppState.TAB_PLAY)
    }

    override fun selectTab(tab: TabInterface.Tabs) {
        when (tab) {
            TabInterface.Tabs.HOME -> goToState(AppState.TAB_PLAY)
            TabInterface.Tabs.HISTORY -> goToState(AppState.TAB_HISTORY)
            TabInterface.Tabs.GROUP -> goToState(AppState.TAB_GROUPS)
            TabInterface.Tabs.PROFILE -> goToState(AppState.TAB_PROFILE)
        }
    }

    override fun selectGroupTab(tab: TabInterface.GroupTabs) {
        when (tab) {
            TabInterface.GroupTabs.MEMBERS -> goToState(AppState.GROUP_MEMBERS)
            TabInterface.GroupTabs.CHALLENGES -> goToState(AppState.GROUP_CHALLENGES)
            TabInterface.GroupTabs.SETTINGS -> goToState(AppState.GROUP_SETTINGS)
        }
    }
}
