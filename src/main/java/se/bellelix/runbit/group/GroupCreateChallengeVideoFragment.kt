/*
 * Shows the video and parameters of the history currently held in DataStore, with a card that
 * starts a challenge through the group listener. onCreateView stores the view references in
 * fields, and bindHistory fills them both on creation and on each refreshData. The video is
 * prepared asynchronously and its container is shown only once it is ready. The close and action
 * taps both pass SClick.check first.
 */
package se.bellelix.runbit.group

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.card.MaterialCardView
import com.yqritc.scalablevideoview.ScalableVideoView

import hk.ids.gws.android.sclick.SClick

import java.io.IOException

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.GroupInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.views.ParameterListView

/**
 * Shows the video and parameters of DataStore's current history, with an action card that makes
 * a challenge of it only when parameters exist.
 */
class GroupCreateChallengeVideoFragment : CacheFragment() {
    private var closeListener: CloseInterface? = null
    private var groupListener: GroupInterface? = null
    /**
     * View references stay null until onCreateView, so every use goes through a safe call.
     */
    private var videoView: ScalableVideoView? = null
    private var titleView: TextView? = null
    private var videoContainer: View? = null
    private var parameterList: ParameterListView? = null
    private var actionCard: MaterialCardView? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host may not implement every listener; assignment stops at the first one it lacks
        try {
            // The group listener is cast first here, so a host without GroupInterface also leaves
            // closeListener null.
            groupListener = context as GroupInterface
            closeListener = context as CloseInterface
        } catch (e: ClassCastException) {}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_create_challenge_video, container, false)

        videoView = view.findViewById(R.id.video_view)
        videoContainer = view.findViewById(R.id.video_container)
        view.findViewById<View>(R.id.button_close).setOnClickListener { onCloseButtonClick(it) }
        actionCard = view.findViewById(R.id.card_action)
        actionCard?.setOnClickListener { onCreateChallengeClick(it) }
        titleView = view.findViewById(R.id.text_title)
        parameterList = view.findViewById(R.id.parameter_list)

        bindHistory()

        return view
    }

    /**
     * Rebinds from DataStore so the screen follows a current history that changed while this
     * cached fragment was kept.
     */
    override fun refreshData() {
        super.refreshData()
        bindHistory()
    }

    private fun onCloseButtonClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) return
        closeListener?.close()
    }

    private fun onCreateChallengeClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) return
        // Only reached while parameters exist, because updateCardState makes the card unclickable
        // otherwise.
        groupListener?.newChallenge()
    }

    private fun bindHistory() {
        val history = DataStore.getCurrentHistory()
        val parameters = history?.parameters

        if (parameters != null) {
            titleView?.text = parameters.getTitle(requireContext())
            parameterList?.showParameters(parameters)
        } else {
            // Cleared rather than left alone, so a history without parameters does not keep the
            // previous history's title and list.
            titleView?.text = ""
            parameterList?.showParameters(null)
        }

        // updateCardState reads DataStore again rather than reusing the local, so both always
        // reflect the same current history.
        updateCardState()

        if (history?.video_url != null) {
            try {
                // When a URL exists, visibility is not changed here; a view hidden by an earlier
                // bind stays hidden until onVideoPrepared shows it.
                videoView?.setDataSource(requireContext(), Uri.parse(history.video_url))
                videoView?.prepareAsync { onVideoPrepared(it) }
            } catch (e: IOException) {
                e.printStackTrace()
                videoView?.visibility = View.INVISIBLE
                videoContainer?.visibility = View.INVISIBLE
            }
        } else {
            videoView?.visibility = View.INVISIBLE
            videoContainer?.visibility = View.INVISIBLE
        }
    }

    private fun onVideoPrepared(player: MediaPlayer) {
        player.isLooping = true
        // Started on the MediaPlayer directly, and the view and its container are made visible
        // only after that, so no empty frame shows while loading.
        player.start()
        videoView?.visibility = View.VISIBLE
        videoContainer?.visibility = View.VISIBLE
    }

    private fun updateCardState() {
        val parameters = DataStore.getCurrentHistory()?.parameters
        val isEnabled = parameters != null
        // The disabled state uses the light colour at half opacity, while enabled uses the dark
        // colour at full opacity.
        actionCard?.isClickable = isEnabled
        actionCard?.setCardBackgroundColor(resources.getColor(if (isEnabled) R.color.colorPrimaryDark else R.color.colorPrimaryLightest))
        actionCard?.alpha = if (isEnabled) 1.0f else 0.5f
    }
}
