/*
 * Lets the user adjust the stars game settings of the current run parameter before starting play.
 * onCreateView loads the parameter from DataStore, sets its game to "stars", and binds sliders and
 * a yes/no toggle whose callbacks write into that parameter and then call refreshViews.
 * refreshViews shows only the controls for the selected stars mode and copies the stored values
 * back into them, so it can only run once onCreateView has set the parameter and every view. Close
 * and play clicks go to the host through the listeners captured in onAttach.
 */
package se.bellelix.runbit.play

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.PlayInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.views.SliderView
import se.bellelix.runbit.views.YesNoView

class PlayModifyStarsIngameFragment : CacheFragment() {

    private var runParameter : RunParameter? = null

    private var closeListener : CloseInterface? = null

    private var playListener : PlayInterface? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A ClassCastException is swallowed: if the host lacks CloseInterface, both listeners stay
        // null; if it lacks only PlayInterface, closeListener is set and playListener stays null,
        // so the play button does nothing.
        try {
            closeListener = context as CloseInterface
            playListener = context as PlayInterface
        } catch(e : ClassCastException) {
        }
    }

    private var collectSlider : SliderView? = null
    private var totalTimeSlider : SliderView? = null
    private var checkpointTimeSlider : SliderView? = null
    private var distanceSlider : SliderView? = null
    private var restartToggle : YesNoView? = null
    private var subtitleView : TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The fallback values in the bind calls below only apply when no parameter is returned
        // here.
        runParameter = DataStore.getCurrentParameter()
        runParameter?.game = "stars"

        val view = inflater.inflate(R.layout.fragment_play_modify_stars_ingame, container, false)

        view.findViewById<View>(R.id.btnClose).setOnClickListener {
            onCloseClicked(it)
        }

        view.findViewById<View>(R.id.btnPlay).setOnClickListener {
            onPlayClicked(it)
        }

        subtitleView = view.findViewById<TextView>(R.id.subtitleView)
        restartToggle = view.findViewById<YesNoView>(R.id.restartToggle)
        checkpointTimeSlider = view.findViewById<SliderView>(R.id.checkpointTimeSlider)
        totalTimeSlider = view.findViewById<SliderView>(R.id.totalTimeSlider)
        collectSlider = view.findViewById<SliderView>(R.id.collectSlider)
        distanceSlider = view.findViewById<SliderView>(R.id.distanceSlider)

        // The toggle's value is stored as isCheckpointRestartTimeStars, which selects between
        // resetting and adding to the timer at a checkpoint.
        restartToggle?.bind(
            getString(R.string.SETTINGS_TITLE_RESTART_TIMER),
            null,
            getString(R.string.SETTINGS_BUTTON_RESET_TIMER),
            getString(R.string.SETTINGS_BUTTON_ADD_TIMER)
        ) { _, value ->
            runParameter?.isCheckpointRestartTimeStars = value
            refreshViews()
        }

        collectSlider?.bind(
            getString(R.string.options_collect_title),
            getString(R.string.options_collect_description),
            "1 st", "30 st", 1, 30, runParameter?.collectTotalStars ?: 1, 1
        ) { _, value ->
            runParameter?.collectTotalStars = value
            refreshViews()
        }

        // The parameter holds seconds while the slider works in minutes. The value is divided by
        // 60 for display and multiplied back in the callback: 2700 s shows as 45, and picking 45
        // stores 2700. Integer division truncates, so 150 s shows as 2.
        totalTimeSlider?.bind(
            getString(R.string.options_time_title),
            getString(R.string.options_time_description),
            "15 min", "90 min", 15, 90, (runParameter?.totalTimeStars ?: (15 * 8)) / 60, 5
        ) { _, value ->
            runParameter?.totalTimeStars = 60 * value
            refreshViews()
        }

        // This uses the same seconds-to-minutes conversion. The default of 120 s starts the slider
        // at 2 minutes, with a step of 1.
        checkpointTimeSlider?.bind(
            getString(R.string.options_checkpoint_time_title),
            getString(R.string.options_checkpoint_time_description),
            "1 min", "30 min", 1, 30, (runParameter?.checkpointTimeStars ?: 120) / 60, 1
        ) { _, value ->
            runParameter?.checkpointTimeStars = 60 * value
            refreshViews()
        }

        distanceSlider?.bind(
            getString(R.string.options_distance_title),
            null,
            "10 m", "50 m", 10, 50, runParameter?.takeDistanceStars ?: 10, 5
        ) { _, value ->
            runParameter?.takeDistanceStars = value
            refreshViews()
        }

        refreshViews()

        return view
    }

    /**
     * Every control callback, onResume and refreshData call this. An unknown modeStars string
     * leaves visibility as it was. The distance slider is never hidden.
     */
    fun refreshViews() {

        // Show only the controls that apply to the selected stars mode
        when (runParameter!!.modeStars) {
            "starsCollect" -> {
                collectSlider!!.setVisibility(View.VISIBLE)
                totalTimeSlider!!.setVisibility(View.GONE)
                checkpointTimeSlider!!.setVisibility(View.GONE)
                restartToggle!!.setVisibility(View.GONE)
            }
            "starsTimelimit" -> {
                collectSlider!!.setVisibility(View.GONE)
                totalTimeSlider!!.setVisibility(View.VISIBLE)
                checkpointTimeSlider!!.setVisibility(View.GONE)
                restartToggle!!.setVisibility(View.GONE)
            }
            "starsDeltaTime" -> {
                collectSlider!!.setVisibility(View.GONE)
                totalTimeSlider!!.setVisibility(View.GONE)
                checkpointTimeSlider!!.setVisibility(View.VISIBLE)
                restartToggle!!.setVisibility(View.VISIBLE)
            }
        }

        // Values are pushed into every slider, hidden ones too, so switching modes shows the
        // stored values straight away.
        distanceSlider!!.setValue(runParameter!!.takeDistanceStars)
        collectSlider!!.setValue(runParameter!!.collectTotalStars)

        val totalTime = runParameter!!.totalTimeStars
        totalTimeSlider!!.setValue(totalTime / 60)

        val checkpointTime = runParameter!!.checkpointTimeStars
        checkpointTimeSlider!!.setValue(checkpointTime / 60)

        restartToggle!!.setMarked(runParameter!!.isCheckpointRestartTimeStars)

        // The subtitle is rebuilt from the parameter on each refresh, so it reflects the latest
        // edit.
        subtitleView!!.text = runParameter!!.getSubtitle(requireContext())
    }


    /**
     * Fetches the current parameter from DataStore again, replacing the one this fragment held,
     * and sets its game to "stars" again before redrawing.
     */
    override fun refreshData() {
        super.refreshData()

        runParameter = DataStore.getCurrentParameter()
        runParameter?.game = "stars"

        refreshViews()
    }


    private fun onCloseClicked(view : View) {
        notifyClose()
    }

    private fun onPlayClicked(view : View) {
        startPlay()
    }

    /**
     * Redraws so the controls match the parameter whenever the fragment resumes.
     */
    override fun onResume() {
        super.onResume()

        refreshViews()
    }

    private fun notifyClose() {
        closeListener?.close()
    }

    /**
     * Hands the edited parameter to the host to save. Nothing happens when playListener is null.
     */
    private fun startPlay() {
        playListener?.saveParameters(runParameter!!)
    }

}
