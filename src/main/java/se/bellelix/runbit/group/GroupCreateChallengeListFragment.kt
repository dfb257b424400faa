/*
 * Lets the user pick the game for a new challenge from five cards, each with a looping preview
 * clip. Tapping a card writes that game's key into DataStore's current parameters and passes the
 * same object to the group listener, and the close button goes to the close listener. Listeners
 * come from the host activity in onAttach, and the clips are loaded in onCreateView. If the host
 * lacks TabInterface, which is cast first, the other two listeners stay null and taps change
 * DataStore without telling anyone.
 */
package se.bellelix.runbit.group

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.yqritc.scalablevideoview.ScalableVideoView

import hk.ids.gws.android.sclick.SClick

import java.io.IOException

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.GroupInterface
import se.bellelix.runbit.delegate.TabInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.CacheFragment

class GroupCreateChallengeListFragment : CacheFragment() {
    private var tabListener: TabInterface? = null
    private var closeListener: CloseInterface? = null
    private var groupListener: GroupInterface? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host may not implement every listener; assignment stops at the first one it lacks
        try {
            tabListener = context as TabInterface
            closeListener = context as CloseInterface
            groupListener = context as GroupInterface
        } catch (e: ClassCastException) {}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is built fresh on every onCreateView, so the clips below are loaded again each
        // time.
        val view = inflater.inflate(R.layout.fragment_create_challenge_list, container, false)

        view.findViewById<View>(R.id.button_close).setOnClickListener { onCloseButtonClick(it) }

        val animalsVideoView = view.findViewById<ScalableVideoView>(R.id.video_animals)
        val monstersVideoView = view.findViewById<ScalableVideoView>(R.id.video_monsters)
        val starsVideoView = view.findViewById<ScalableVideoView>(R.id.video_stars)
        val customVideoView = view.findViewById<ScalableVideoView>(R.id.video_custom)
        val pathVideoView = view.findViewById<ScalableVideoView>(R.id.video_path)

        // Each card differs only in the game key it passes to selectGame, so adding a game needs a
        // card, a handler and a clip.
        view.findViewById<View>(R.id.card_animals).setOnClickListener { onAnimalsButtonClick(it) }
        view.findViewById<View>(R.id.card_monsters).setOnClickListener { onMonstersButtonClick(it) }
        view.findViewById<View>(R.id.card_stars).setOnClickListener { onStarsButtonClick(it) }
        view.findViewById<View>(R.id.card_path).setOnClickListener { onPathButtonClick(it) }
        view.findViewById<View>(R.id.card_custom).setOnClickListener { onCustomButtonClick(it) }

        // Load each preview clip and loop it once it is prepared
        try {
            // One try covers all five clips, so if an earlier setRawData throws IOException, the
            // later clips are never loaded and their views stay blank.
            animalsVideoView.setRawData(R.raw.animals)
            animalsVideoView.prepare { onAnimalsVideoPrepared(animalsVideoView, it) }

            monstersVideoView.setRawData(R.raw.monsters)
            monstersVideoView.prepare { onMonstersVideoPrepared(monstersVideoView, it) }

            starsVideoView.setRawData(R.raw.stars)
            starsVideoView.prepare { onStarsVideoPrepared(starsVideoView, it) }

            customVideoView.setRawData(R.raw.custom)
            customVideoView.prepare { onCustomVideoPrepared(customVideoView, it) }

            pathVideoView.setRawData(R.raw.path)
            pathVideoView.prepare { onPathVideoPrepared(pathVideoView, it) }
        } catch (e: IOException) {}

        return view
    }

    /**
     * Public so the host can close this screen; it does nothing when no close listener was
     * attached.
     */
    fun close() {
        closeListener?.close()
    }

    /**
     * Unlike the game cards, closing is not gated by SClick.check, so every tap calls close.
     */
    private fun onCloseButtonClick(view: View) {
        close()
    }

    /**
     * A tap rejected by SClick.check changes nothing. Otherwise the game is written into the shared
     * DataStore parameters in place, so it sticks even when no group listener is attached and no
     * run starts.
     */
    private fun selectGame(game: String) {
        // Checked before reading DataStore, so a rejected tap neither mutates the parameters nor
        // calls the listener.
        if (!SClick.check(SClick.BUTTON_CLICK)) return
        val parameters = DataStore.getCurrentParameter()
        parameters.game = game
        // The listener receives the same mutated object, not a copy, so later changes it makes
        // also land in DataStore's current parameters.
        groupListener?.pickChallengeGame(parameters)
    }

    private fun onAnimalsButtonClick(view: View) {
        // These literal keys are what ends up in parameters.game, for example "animals" for the
        // animals card.
        selectGame("animals")
    }

    private fun onMonstersButtonClick(view: View) {
        selectGame("monsters")
    }

    private fun onStarsButtonClick(view: View) {
        selectGame("stars")
    }

    private fun onPathButtonClick(view: View) {
        selectGame("path")
    }

    private fun onCustomButtonClick(view: View) {
        selectGame("custom")
    }

    /**
     * Looping is set on the prepared MediaPlayer before view.start, so the clip restarts at its
     * end instead of stopping. The other four prepared callbacks repeat this exactly.
     */
    private fun onAnimalsVideoPrepared(view: ScalableVideoView, player: MediaPlayer) {
        player.isLooping = true
        view.start()
    }

    private fun onMonstersVideoPrepared(view: ScalableVideoView, player: MediaPlayer) {
        player.isLooping = true
        view.start()
    }

    private fun onStarsVideoPrepared(view: ScalableVideoView, player: MediaPlayer) {
        player.isLooping = true
        view.start()
    }

    private fun onCustomVideoPrepared(view: ScalableVideoView, player: MediaPlayer) {
        player.isLooping = true
        view.start()
    }

    private fun onPathVideoPrepared(view: ScalableVideoView, player: MediaPlayer) {
        player.isLooping = true
        view.start()
    }
}
