/*
 * Shows the current group run result from DataStore: a score line, the runner's name and, when the
 * scoreboard has a video URL, a looping video. onCreateView looks up the views and binds them
 * once, and refreshData binds them again whenever it is called, reading DataStore each time
 * instead of keeping its own copy. The score text depends on the current challenge's sorting key,
 * so filling it needs both a scoreboard and challenge parameters. The close and leave buttons
 * forward to the host context through the listener interfaces captured in onAttach. The share
 * button downloads the video before handing it to a share intent.
 */
package se.bellelix.runbit.group

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.omega_r.libs.omegaintentbuilder.OmegaIntentBuilder
import com.omega_r.libs.omegaintentbuilder.downloader.DownloadCallback
import com.omega_r.libs.omegaintentbuilder.handlers.ContextIntentHandler
import com.yqritc.scalablevideoview.ScalableVideoView

import hk.ids.gws.android.sclick.SClick

import java.io.IOException

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.GroupInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.model.RunParameter

class GroupResultVideoFragment: CacheFragment()  {
    /**
     * Both listeners are set in onAttach from the host context and either may stay null, so every
     * use goes through a safe call.
     */
    private var closeListener: CloseInterface? = null
    private var groupListener: GroupInterface? = null

    private var videoView: ScalableVideoView? = null
    private var videoOverlay: View? = null
    private var scoreView: TextView? = null
    private var nameView: TextView? = null
    private var actionButton: View? = null

    /**
     * Does nothing when there is no current scoreboard or it has no video URL. Otherwise the file
     * at that URL is downloaded as video/mp4 and shared together with the fixed text.
     */
    private fun shareVideo() {
        val scoreboard = DataStore.getCurrentScoreboard() ?: return
        val videoUrl = scoreboard.video_url ?: return
        val shareText = "#runbit - https://app-site.example"

        OmegaIntentBuilder.from(requireContext())
            .share().text(shareText)
            .fileUrlWithMimeType(videoUrl, "video/mp4")
            .download(object : DownloadCallback {
                // Starts the share intent once the video has been downloaded
                override fun onDownloaded(success: Boolean, contextIntentHandler: ContextIntentHandler) {
                    contextIntentHandler.startActivity()
                }
            })
    }

    private fun bindScoreboard() {
        val scoreboard = DataStore.getCurrentScoreboard()
        val challenge = DataStore.getCurrentChallenge()
        val parameter = challenge?.parameters
        // Score and name are filled only when both a scoreboard and the current challenge's
        // parameters exist. Otherwise both texts are cleared.
        if ((scoreboard != null) && (parameter != null)) {
            // Sorting keys other than these three leave the score text as it was, but the name
            // below is still set.
            when (parameter.getSortingKey()) {
                // scoreView is dereferenced with !!, so this method must run only after
                // onCreateView has assigned the views.
                RunParameter.SortingKey.timeHigh -> scoreView!!.text = formatTime(scoreboard.time)
                RunParameter.SortingKey.complete -> scoreView!!.setText(if (scoreboard.complete) R.string.group_running_completed else R.string.group_running_not_completed)
                RunParameter.SortingKey.collectedHigh -> scoreView!!.text = "${scoreboard.collected}"
                else -> {}
            }
            nameView?.text = scoreboard.name
        } else {
            scoreView?.text = ""
            nameView?.text = ""
        }
        if (scoreboard?.video_url != null) {
            try {
                videoView?.setDataSource(requireContext(), Uri.parse(scoreboard.video_url))
                // The video and its overlay become visible only once asynchronous preparation
                // finishes, and playback then loops.
                videoView?.prepareAsync { mp ->
                    mp.isLooping = true; mp.start()
                    videoView?.visibility = View.VISIBLE
                    videoOverlay?.visibility = View.VISIBLE
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            // Without a video URL both views are hidden with INVISIBLE, so they keep their space
            // in the layout.
            videoView?.visibility = View.INVISIBLE
            videoOverlay?.visibility = View.INVISIBLE
        }
    }

    // Formats seconds as mm:ss
    private fun formatTime(seconds: Int): String {
        // For example, 125 seconds gives minutes 2 and remainder 5, shown as "02:05". Minutes are
        // not capped, so 6000 seconds gives "100:00".
        val minutes = Math.floor((seconds / 60.0f).toDouble()).toInt()
        val remainder = seconds % 60
        return (if (minutes < 10) "0" else "") + minutes + ":" + (if (remainder >= 10) "" else "0") + remainder
    }

    override fun refreshData() {
        super.refreshData();
        bindScoreboard();    // Update scoreboard in view
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The casts run in order. A host that is not a CloseInterface leaves both listeners
            // null. A host that is a CloseInterface but not a GroupInterface keeps only
            // closeListener.
            closeListener = context as CloseInterface
            groupListener = context as GroupInterface
        } catch (e: ClassCastException) {
            // Host does not implement the listener interfaces
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_group_result_video, container, false)

        videoView = view.findViewById(R.id.group_result_video_view)
        videoOverlay = view.findViewById(R.id.group_result_background)

        // The close and remove clicks pass the same SClick key check, but the share click does
        // not.
        view.findViewById<View>(R.id.group_result_close).setOnClickListener { v: View? ->
            if (!SClick.check(SClick.BUTTON_CLICK)) return@setOnClickListener
            closeListener?.close() }
        actionButton = view.findViewById(R.id.group_leave_button)
        actionButton?.setOnClickListener { v: View? ->
            if (!SClick.check(SClick.BUTTON_CLICK)) return@setOnClickListener
            groupListener?.removeResult() }
        view.findViewById<View>(R.id.group_result_share).setOnClickListener { v: View? -> shareVideo() }
        scoreView = view.findViewById(R.id.group_result_score)
        nameView = view.findViewById(R.id.group_result_name)

        // This runs after scoreView and nameView are assigned, because bindScoreboard dereferences
        // scoreView.
        bindScoreboard()

        return view

    }
}
