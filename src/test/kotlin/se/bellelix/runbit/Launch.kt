package se.bellelix.runbit

import android.os.Looper

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

import hk.ids.gws.android.sclick.SClick

import org.greenrobot.eventbus.EventBus

import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

import se.bellelix.runbit.base.BaseActivity
import se.bellelix.runbit.standin.GameServer

/**
 * Starts the app as a player would: the game's server stand-in runs on this machine, the player
 * is new, and the clips play (Robolectric's MediaPlayer needs to be told their length).
 */
object Launch {

    /** The last activity's controller, e.g. to end it as the app closing would. */
    lateinit var controller: ActivityController<BaseActivity>

    fun activity(): BaseActivity {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        GameServer.start()
        FirebaseAuth.getInstance().signOut()
        // SClick keeps its taps in a static; a new app process starts without them.
        (SClick::class.java.getDeclaredField("lastPassed").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // A new process has a new event bus: the earlier launch's activity hears no more events, and
        // a post that was on its way to the main thread when that test ended does not hold up this one's.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
        idle()
        return controller.get()
    }

    /** The paths that screens listen on in the database stand-in now. */
    fun listened() = (FirebaseDatabase::class.java.getDeclaredField("listeners").apply { isAccessible = true }
            .get(FirebaseDatabase.getInstance()) as List<*>).map { (it as Array<*>)[0] as String }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [done] holds, for work that ends on other threads. */
    fun until(done: () -> Boolean) {
        repeat(1000) {
            idle()
            if (done()) {
                return
            }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }
}
