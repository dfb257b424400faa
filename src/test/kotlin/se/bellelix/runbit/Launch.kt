package se.bellelix.runbit

import android.os.Looper

import com.google.firebase.auth.FirebaseAuth

import hk.ids.gws.android.sclick.SClick

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

import se.bellelix.runbit.base.BaseActivity
import se.bellelix.runbit.standin.GameServer

/**
 * Starts the app as a player would: the game's server stand-in runs on this machine, the player
 * is new, and the clips play (Robolectric's MediaPlayer needs to be told their length).
 */
object Launch {

    fun activity(): BaseActivity {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        GameServer.start()
        FirebaseAuth.getInstance().signOut()
        // SClick keeps its taps in a static; a new app process starts without them.
        (SClick::class.java.getDeclaredField("lastPassed").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        idle()
        return activity
    }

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
