/*
 * Shows the current history entry from DataStore with a looping video and sends every button tap
 * to the hosting activity through three delegate interfaces. onAttach casts the host into the
 * delegates, onCreateView looks up the views and wires the buttons, and bindHistory then fills the
 * views. refreshData runs bindHistory again, so the screen follows whatever DataStore returns at
 * that moment. Playback is asynchronous: bindHistory starts preparation, and onVideoPrepared later
 * starts the loop and shows the video. The play and share handlers read DataStore again when
 * tapped rather than keeping any history state.
 */
package se.bellelix.runbit.play

import android.content.Context
import android.media.MediaPlayer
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
import java.util.Locale

import org.joda.time.format.DateTimeFormat

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.HistoryInterface
import se.bellelix.runbit.delegate.PlayInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.views.ParameterListView

/**
 * Preview of DataStore.getCurrentHistory(): title, date, parameter list and a looping video, with
 * buttons to replay, close, refresh, share and restore. The views are rebound on every
 * refreshData.
 */
class HistoryPreviewVideoFragment : CacheFragment() {

    /**
     * Each delegate is set in onAttach only if the host implements it and is null otherwise, so
     * every call through them uses ?. and does nothing without a matching host.
     */
    private var closeDelegate: CloseInterface? = null
    private var playDelegate: PlayInterface? = null
    private var historyDelegate: HistoryInterface? = null

    /**
     * These view fields are filled in onCreateView. bindHistory and onVideoPrepared write through
     * them with ?., so calls made before the layout exists change nothing.
     */
    private var videoView: ScalableVideoView? = null
    private var previewOverlay: View? = null
    private var titleView: TextView? = null
    private var dateView: TextView? = null
    private var parameterList: ParameterListView? = null

    /**
     * Builds the share text from the history type and shares the video file. It returns without
     * doing anything if there is no current history, no video URL or no type.
     */
    private fun didTapShare() {
        val history = DataStore.getCurrentHistory() ?: return

        val videoUrl = history.video_url ?: return
        // Nothing is shared for a history without a type
        val type = history.type ?: return
        // Each known type puts a localized string in front of the same tag-and-link suffix, so
        // "stars" gives share_message_stars followed by that suffix. An unrecognized type keeps
        // the suffix alone.
        var message = "#runbit - https://app.example"

        when (type) {
            "path" -> {
                message = getString(R.string.share_message_path) + " #runbit - https://app.example"
            }
            "stars" -> {
                message = getString(R.string.share_message_stars) + " #runbit - https://app.example"
            }
            "monsters" -> {
                message = getString(R.string.share_message_monster) + " #runbit - https://app.example"
            }
            "animals" -> {
                message = getString(R.string.share_message_animal) + " #runbit - https://app.example"
            }
            else -> {
                // Unknown
            }
        }

        // The share intent is started only from the download callback, so the share step waits
        // until the library reports that the download finished.
        OmegaIntentBuilder.from(requireContext())
            .share()
            .text(message)
            .fileUrlWithMimeType(videoUrl, "video/mp4")
            .download(object : DownloadCallback {
                // startActivity() is called whatever isFileLoaded holds, so the share step runs even when
                // loading fails.
                override fun onDownloaded(isFileLoaded: Boolean, contextIntentHandler: ContextIntentHandler) {
                    contextIntentHandler.startActivity()
                }
            })
    }

    /**
     * A custom game with stored objects is replayed with those objects and the recorded start
     * point. Any other case, including a custom game whose objects are null, goes to
     * showParameters. Nothing happens if SClick.check returns false or if the history, its
     * parameters or the play delegate is missing.
     */
    private fun handlePlayClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) {
            return
        }

        val history = DataStore.getCurrentHistory() ?: return
        val parameters = history.parameters ?: return
        val delegate = playDelegate ?: return

        if (parameters.game == "custom" && history.objects != null) {
            // ArrayList copies the map's values, so replayCustomRun gets its own list rather than a view
            // of history.objects.
            delegate.replayCustomRun(parameters, ArrayList(history.objects!!.values), MapPoint(history.startLatitude, history.startLongitude))
        }
        else {
            delegate.showParameters(parameters)
        }
    }

    private fun handleCloseClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) {
            return
        }

        closeDelegate?.close()
    }

    private fun handleHistoryClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) {
            return
        }

        historyDelegate?.newChallengeFromHistory()
    }

    private fun handleShareClick(view: View) {
        didTapShare()
    }

    private fun handleRestoreClick(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) {
            return
        }

        historyDelegate?.closeHistoryVideo()
    }

    /**
     * Title and date need both a history and its parameters, and are cleared to empty text
     * otherwise. The parameter list is updated whenever a history exists, even with null
     * parameters, and is left as it was when there is none.
     */
    private fun bindHistory() {
        val history = DataStore.getCurrentHistory()
        val parameters = history?.parameters

        if (history != null && parameters != null ) {
            titleView?.text = parameters.getTitle(requireContext())

            // Joda's full-style date format in the device's current locale, rebuilt on every bind.
            val fmt = DateTimeFormat.fullDate().withLocale(Locale.getDefault())
            dateView?.text = fmt.print(history.date)
        }
        else {
            titleView?.text = ""
            dateView?.text = ""
        }

        if (history != null) {
            parameterList?.showParameters(history.parameters)
        }

        val videoUrl = history?.video_url

        if (videoUrl != null) {
            // setDataSource can throw IOException. When it does, the trace is printed and the
            // video and overlay keep their previous visibility, because only onVideoPrepared makes
            // them visible.
            try {
                videoView?.setDataSource(requireContext(), Uri.parse(videoUrl))
                videoView?.prepareAsync { mp ->
                    onVideoPrepared(mp)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        else {
            // With no video URL, both video and overlay are hidden and the host is asked to go
            // back to the map preview.
            videoView?.visibility = View.INVISIBLE
            previewOverlay?.visibility = View.INVISIBLE

            historyDelegate?.closeHistoryVideo()
        }
    }

    /**
     * Runs once preparation finishes. Looping is set before start so the clip repeats, and the
     * video and overlay are made visible only at this point.
     */
    private fun onVideoPrepared(mediaPlayer: MediaPlayer) {
        mediaPlayer.isLooping = true
        mediaPlayer.start()

        videoView?.visibility = View.VISIBLE
        previewOverlay?.visibility = View.VISIBLE
    }

    override fun refreshData() {
        super.refreshData()
        bindHistory()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The casts run in order and the first failure stops the rest. A host that is a
        // PlayInterface but not a CloseInterface gets only playDelegate, and the exception is
        // swallowed so attaching still succeeds.
        try {
            playDelegate = context as PlayInterface
            closeDelegate = context as CloseInterface
            historyDelegate = context as HistoryInterface
        } catch (e: ClassCastException) {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_history_preview_video, container, false)

        videoView = view.findViewById(R.id.history_preview_video)
        previewOverlay = view.findViewById(R.id.history_preview_video_overlay_container)

        view.findViewById<View>(R.id.play_button).setOnClickListener { view -> handlePlayClick(view) }
        view.findViewById<View>(R.id.close_button).setOnClickListener { view -> handleCloseClick(view) }
        view.findViewById<View>(R.id.history_refresh_button).setOnClickListener { view -> handleHistoryClick(view) }
        view.findViewById<View>(R.id.history_share_button).setOnClickListener { view -> handleShareClick(view) }
        view.findViewById<View>(R.id.history_restore_button).setOnClickListener { view -> handleRestoreClick(view) }

        titleView = view.findViewById(R.id.title_text)
        dateView = view.findViewById(R.id.date_text)
        parameterList = view.findViewById(R.id.parameter_list)

        // bindHistory runs only after every view field has been looked up, because it writes
        // through those fields and would skip any that are still null.
        bindHistory()

        return view
    }
}
