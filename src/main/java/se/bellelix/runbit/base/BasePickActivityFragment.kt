/*
 * Shows the activity picker screen: five looping background videos behind six buttons. Five of the
 * buttons go through startGame, which writes a game name into the stored run parameter and hands
 * that parameter to the host's PlayInterface. The profile button calls ProfileInterface directly.
 * Both delegates come from the host context in onAttach. If the host lacks a delegate, a click
 * does nothing more than update the parameter, or nothing at all for the profile button.
 */
package se.bellelix.runbit.base

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.yqritc.scalablevideoview.ScalableVideoView
import hk.ids.gws.android.sclick.SClick
import java.io.IOException
import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.PlayInterface
import se.bellelix.runbit.delegate.ProfileInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.model.RunParameter

class BasePickActivityFragment : Fragment() {

    /**
     * Set in onAttach from the host context. It stays null when the host does not implement
     * PlayInterface, and startGame then stops before showing parameters.
     */
    private var playInterface: PlayInterface? = null
    /**
     * Assigned after playInterface in the same try block, so it stays null if either cast fails.
     */
    private var profileInterface: ProfileInterface? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_base_pick_activity, container, false)

        val backgroundVideo1 = view.findViewById<ScalableVideoView>(R.id.background_video_1)
        val backgroundVideo2 = view.findViewById<ScalableVideoView>(R.id.background_video_2)
        val backgroundVideo3 = view.findViewById<ScalableVideoView>(R.id.background_video_3)
        val backgroundVideo4 = view.findViewById<ScalableVideoView>(R.id.background_video_4)
        val backgroundVideo5 = view.findViewById<ScalableVideoView>(R.id.background_video_5)

        view.findViewById<View>(R.id.base_stars).setOnClickListener { onStarsClicked(this, it) }
        view.findViewById<View>(R.id.base_monsters).setOnClickListener { onMonstersClicked(this, it) }
        view.findViewById<View>(R.id.base_animals).setOnClickListener { onAnimalsClicked(this, it) }
        view.findViewById<View>(R.id.base_path).setOnClickListener { onPathClicked(this, it) }
        view.findViewById<View>(R.id.base_custom).setOnClickListener { onCustomClicked(this, it) }
        view.findViewById<View>(R.id.base_account).setOnClickListener { onProfileClicked(this, it) }

        // Each video gets a raw resource and is prepared without blocking. Looping playback begins
        // only in its prepared callback. If any setRawData throws IOException, the videos after it
        // in this order are left unset, and the view is still returned.
        try {
            backgroundVideo1.setRawData(R.raw.pick_bg_03)
            backgroundVideo1.prepare { loopVideo1(backgroundVideo1, it) }

            backgroundVideo2.setRawData(R.raw.pick_bg_05)
            backgroundVideo2.prepare { loopVideo2(backgroundVideo2, it) }

            backgroundVideo3.setRawData(R.raw.pick_bg_04)
            backgroundVideo3.prepare { loopVideo3(backgroundVideo3, it) }

            backgroundVideo4.setRawData(R.raw.pick_bg_02)
            backgroundVideo4.prepare { loopVideo4(backgroundVideo4, it) }

            backgroundVideo5.setRawData(R.raw.pick_bg_01)
            backgroundVideo5.prepare { loopVideo5(backgroundVideo5, it) }
        } catch (e1: IOException) {
            //fail gracefully and move on
        }

        return view
    }

    /**
     * Runs once the player is ready. Looping is set on the MediaPlayer before start, so the clip
     * repeats without needing another callback.
     */
    private fun loopVideo1(backgroundVideo1: ScalableVideoView, mediaPlayer: MediaPlayer) {
        mediaPlayer.isLooping = true
        backgroundVideo1.start()
    }

    private fun loopVideo2(backgroundVideo2: ScalableVideoView, mediaPlayer: MediaPlayer) {
        mediaPlayer.isLooping = true
        backgroundVideo2.start()
    }

    private fun loopVideo3(backgroundVideo3: ScalableVideoView, mediaPlayer: MediaPlayer) {
        mediaPlayer.isLooping = true
        backgroundVideo3.start()
    }

    private fun loopVideo4(backgroundVideo4: ScalableVideoView, mediaPlayer: MediaPlayer) {
        mediaPlayer.isLooping = true
        backgroundVideo4.start()
    }

    private fun loopVideo5(backgroundVideo5: ScalableVideoView, mediaPlayer: MediaPlayer) {
        mediaPlayer.isLooping = true
        backgroundVideo5.start()
    }

    private fun onStarsClicked(basePickActivityFragment: BasePickActivityFragment, view: View) {
        basePickActivityFragment.startGame("stars")
    }

    private fun onMonstersClicked(basePickActivityFragment: BasePickActivityFragment, view: View) {
        basePickActivityFragment.startGame("monsters")
    }

    private fun onAnimalsClicked(basePickActivityFragment: BasePickActivityFragment, view: View) {
        basePickActivityFragment.startGame("animals")
    }

    private fun onPathClicked(basePickActivityFragment: BasePickActivityFragment, view: View) {
        basePickActivityFragment.startGame("path")
    }

    private fun onCustomClicked(basePickActivityFragment: BasePickActivityFragment, view: View) {
        basePickActivityFragment.startGame("custom")
    }

    /**
     * Profile bypasses startGame. It only asks the host to open the profile, and does nothing if the
     * host is not a ProfileInterface.
     */
    private fun onProfileClicked(basePickActivityFragment: BasePickActivityFragment, view: View) {
        basePickActivityFragment.profileInterface?.openProfile()
    }

    /**
     * Both casts share one try block. If the host is not a PlayInterface, neither delegate is set.
     * If it is a PlayInterface but not a ProfileInterface, only playInterface is set.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            playInterface = context as PlayInterface
            profileInterface = context as ProfileInterface
        } catch (e: ClassCastException) {
            // The host does not implement the delegates; leave them unset
        }
    }

    /**
     * Writes the game name into the current run parameter. Then, if a play delegate exists, it
     * clears any current mission, marks the source as "PLAY" and asks the host to show the
     * parameters. For example, tapping base_monsters sets game to "monsters" before the host sees
     * the parameter.
     */
    private fun startGame(game: String) {
        // Ignore repeated clicks in quick succession
        if (SClick.check(SClick.BUTTON_CLICK)) {
            val parameter = DataStore.getCurrentParameter()
            // The game name is written even when no delegate is attached, because this happens
            // before the null check.
            parameter.game = game

            val delegate = playInterface
            if (delegate != null) {
                // The mission and source are updated before showParameters, so both are already in
                // DataStore when the host receives the parameter.
                DataStore.setCurrentMission(null)
                DataStore.setActivitySource("PLAY")
                delegate.showParameters(parameter)
            }
        }
    }
}
