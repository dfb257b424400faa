/*
 * Shows a screen with close, start_run and finish_run buttons whose clicks go to the host's
 * CloseInterface.close, PlayInterface.showGameSettings and PlayInterface.rebuildMission. The
 * start_run view is hidden when the current DataStore parameter is a challenge, both when the view
 * is created and again on every invalidate. Listeners are taken from the host in onAttach and stay
 * null if it doesn't implement them.
 */
package se.bellelix.runbit.play

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import hk.ids.gws.android.sclick.SClick

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.PlayInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.model.RunParameter

class PlayPreviewCantBuildFragment : CacheFragment() {

    private var closeListener: CloseInterface? = null
    private var playListener: PlayInterface? = null

    private var hintView: View? = null

    /**
     * Reapplies the challenge rule so the visibility follows the latest current parameter.
     */
    override fun invalidate() {
        super.invalidate()
        val playCache: RunParameter = DataStore.getCurrentParameter()
        hintView?.visibility = if (playCache.isChallenge) View.GONE else View.VISIBLE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is a PlayInterface but not a CloseInterface keeps playListener and leaves
        // closeListener null, making close taps do nothing.
        try {
            playListener = context as PlayInterface
            closeListener = context as CloseInterface
        } catch (ignored: ClassCastException) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_play_preview_cant_build, container, false)

        view.findViewById<View>(R.id.close_button).setOnClickListener(::onCloseClick)
        hintView = view.findViewById(R.id.start_run)
        hintView?.setOnClickListener(::onStartClick)
        view.findViewById<View>(R.id.finish_run).setOnClickListener(::onFinishClick)

        // The same visibility rule is applied here so the view is right before any invalidate.
        val playCache: RunParameter = DataStore.getCurrentParameter()
        hintView?.visibility = if (playCache.isChallenge) View.GONE else View.VISIBLE

        return view
    }

    private fun onCloseClick(view: View) {
        // Taps rejected by SClick.check are ignored, and the other handlers do the same.
        if (!SClick.check(SClick.BUTTON_CLICK))
            return
        closeListener?.close()
    }

    private fun onStartClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK))
            return
        playListener?.showGameSettings()
    }

    private fun onFinishClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK))
            return
        playListener?.rebuildMission()
    }
}
