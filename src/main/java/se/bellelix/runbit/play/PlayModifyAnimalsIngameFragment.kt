/*
 * Lets the player change the animals game's run settings while a run is in progress. The parameter
 * object comes from DataStore in onCreateView and again in refreshData, and its game is set to
 * "animals" each time. Every control callback writes its value into runParameter and then calls
 * refreshViews, which rebuilds every view from that object. refreshViews needs runParameter and
 * all view fields to be set first, so it can only run after onCreateView has bound them. Submit
 * hands the edited object to the host's PlayInterface, and close asks the host's CloseInterface to
 * dismiss the screen.
 */
package se.bellelix.runbit.play

import android.content.Context
import android.graphics.BitmapFactory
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
import se.bellelix.runbit.views.SelectView
import se.bellelix.runbit.views.SliderView
import se.bellelix.runbit.views.YesNoView

class PlayModifyAnimalsIngameFragment : CacheFragment() {
    /**
     * Host callbacks assigned in onAttach; null when the host activity does not implement them.
     */
    private var closeInterface: CloseInterface? = null
    private var playInterface: PlayInterface? = null

    private var takeDistanceSlider: SliderView? = null
    private var collectTotalSlider: SliderView? = null
    private var totalTimeSlider: SliderView? = null
    private var speedValueSlider: SliderView? = null
    private var reactionDistanceSlider: SliderView? = null
    private var subtitleView: TextView? = null

    private var walkThruWallsView: YesNoView? = null
    private var constantSpeedSelect: SelectView? = null
    private var increaseSpeedSelect: SelectView? = null
    private var decreaseSpeedSelect: SelectView? = null

    /**
     * Working parameter that every control edits; null until onCreateView or refreshData fetches
     * it from DataStore.
     */
    private var runParameter: RunParameter? = null

    private fun dismissSelf() {
        closeInterface?.close()
    }

    private fun submitParameters() {
        // The safe call skips the argument when playInterface is null, so with no host the submit
        // does nothing, even if runParameter is null.
        playInterface?.saveParameters(runParameter!!)
    }

    private fun onCloseClicked(v: View?) {
        dismissSelf()
    }

    private fun onSubmitClicked(v: View?) {
        submitParameters()
    }

    private fun onIncreaseSpeedClicked(v: View?) {
        // These three mode strings are the only values refreshViews matches; any other stored mode
        // leaves all three selects as they were.
        runParameter?.animalSpeedMode = "inc"
        refreshViews()
    }

    private fun onDecreaseSpeedClicked(v: View?) {
        runParameter?.animalSpeedMode = "dec"
        refreshViews()
    }

    private fun onConstantSpeedClicked(v: View?) {
        runParameter?.animalSpeedMode = "constant"
        refreshViews()
    }
    
    /**
     * Fetches the parameter from DataStore again, tags it as the animals game and redraws, so the
     * views follow whatever DataStore now returns.
     */
    override fun refreshData() {
        super.refreshData()
        runParameter = DataStore.getCurrentParameter()
        runParameter?.game = "animals"
        refreshViews()
    }

    /**
     * Precondition: runParameter and every view field are non-null, which holds only once
     * onCreateView has assigned them. Each control callback ends here so that all views, subtitle
     * included, reflect the model after every edit.
     */
    fun refreshViews() {
        runParameter!!.let { p ->
            if (p.modeAnimals == "animalsCollect") {
                totalTimeSlider!!.visibility = View.GONE
                collectTotalSlider!!.visibility = View.VISIBLE
            } else if (p.modeAnimals == "animalsTimelimit") {
                totalTimeSlider!!.visibility = View.VISIBLE
                collectTotalSlider!!.visibility = View.GONE
            }
            when (p.animalSpeedMode) {
                "constant" -> {
                    constantSpeedSelect!!.setMarked(true)
                    increaseSpeedSelect!!.setMarked(false)
                    decreaseSpeedSelect!!.setMarked(false)
                }
                "inc" -> {
                    constantSpeedSelect!!.setMarked(false)
                    increaseSpeedSelect!!.setMarked(true)
                    decreaseSpeedSelect!!.setMarked(false)
                }
                "dec" -> {
                    constantSpeedSelect!!.setMarked(false)
                    increaseSpeedSelect!!.setMarked(false)
                    decreaseSpeedSelect!!.setMarked(true)
                }
            }
            // Values are pushed back into the controls on every redraw, including into the control
            // that just reported the change.
            walkThruWallsView!!.setMarked(p.isWalkThruWallsAnimals)
            takeDistanceSlider!!.setValue(p.takeDistanceAnimals)
            collectTotalSlider!!.setValue(p.collectTotalAnimals)
            // total time is stored in seconds and shown in minutes
            totalTimeSlider!!.setValue(p.totalTimeAnimals / 60)
            reactionDistanceSlider!!.setValue(p.animalReactionDistance)
            speedValueSlider!!.setValue(p.animalSpeedValue)
            subtitleView!!.text = p.getSubtitle(requireContext())
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The casts run in order. A host that implements CloseInterface but not PlayInterface
            // keeps closeInterface and leaves playInterface null. A host that implements neither
            // leaves both null. The ClassCastException is swallowed in both cases.
            closeInterface = context as CloseInterface
            playInterface = context as PlayInterface
        } catch(ignored: ClassCastException) {
        }
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Fetched before binding because the sliders below take their starting values from it.
        runParameter = DataStore.getCurrentParameter()
        runParameter?.game = "animals"
        val view = inflater.inflate(R.layout.modify_animal_ingame, container, false)
        view.findViewById<View>(R.id.navContainerClose).setOnClickListener { v -> onCloseClicked(v) }
        view.findViewById<View>(R.id.navContainerPlay).setOnClickListener { v -> onSubmitClicked(v) }
        subtitleView = view.findViewById(R.id.subTitleTextView)
        constantSpeedSelect = view.findViewById(R.id.selectConstantSpeed)
        increaseSpeedSelect = view.findViewById(R.id.selectIncreaseSpeed)
        decreaseSpeedSelect = view.findViewById(R.id.selectDecreaseSpeed)
        walkThruWallsView = view.findViewById(R.id.yesNoWalkThruWalls)
        // Toggling the yes/no view writes the flag into the parameter and redraws.
        walkThruWallsView?.bind(
            getString(R.string.walk_through_walls),
            getString(R.string.walk_through_walls_explanation),
            getString(R.string.DIALOG_YES),
            getString(R.string.DIALOG_NO)
        ) { _, checked ->
            runParameter?.isWalkThruWallsAnimals = checked
            refreshViews()
        }
        increaseSpeedSelect?.bind(
            getString(R.string.increase),
            getString(R.string.increase_animal_speed),
            BitmapFactory.decodeResource(resources, R.drawable.map_arrows_inc)
        ) { view: View? -> onIncreaseSpeedClicked(view) }
        decreaseSpeedSelect?.bind(
            getString(R.string.decrease),
            getString(R.string.decrease_animal_speed),
            BitmapFactory.decodeResource(resources, R.drawable.map_arrows_dec)
        ) { view: View? -> onDecreaseSpeedClicked(view) }
        constantSpeedSelect?.bind(
            getString(R.string.constant),
            getString(R.string.constant_animal_speed),
            BitmapFactory.decodeResource(resources, R.drawable.map_arrows_equal)
        ) { view: View? -> onConstantSpeedClicked(view) }
        collectTotalSlider = view.findViewById(R.id.sliderCollectTotalAnimals)
        totalTimeSlider = view.findViewById(R.id.sliderTotalTimeAnimals)
        takeDistanceSlider = view.findViewById(R.id.sliderTakeDistanceAnimals)
        speedValueSlider = view.findViewById(R.id.sliderSpeedValue)
        reactionDistanceSlider = view.findViewById(R.id.sliderReactionDistance)
        // Count slider from 1 to 30 in steps of 1; it starts at 0 if no parameter was loaded.
        collectTotalSlider?.bind(
            getString(R.string.numberOfAnimalsToCollect),
            getString(R.string.explainNumberOfAnimalsToCollect),
            "1 st",
            "30 st",
            1,
            30,
            runParameter?.collectTotalAnimals ?: 0,
            1
        ) { _, progress ->
            runParameter?.collectTotalAnimals = progress
            refreshViews()
        }
        // Minutes are shown and seconds are stored, from 15 to 90 in steps of 5. For example, a
        // stored 1800 shows as 30, and choosing 45 stores 2700. Integer division drops remaining
        // seconds, so 1830 also shows as 30.
        totalTimeSlider?.bind(
            getString(R.string.totalTimeAnimals),
            getString(R.string.explainTotalTimeAnimals),
            "15 min",
            "90 min",
            15,
            90,
            (runParameter?.totalTimeAnimals ?: 0) / 60,
            5
        ) { _, progress ->
            runParameter?.totalTimeAnimals = progress * 60
            refreshViews()
        }
        // Take distance ranges from 10 to 50 in steps of 5, stored as the slider value without
        // conversion.
        takeDistanceSlider?.bind(
            getString(R.string.takeDistanceAnimals),
            null,
            "10 m",
            "50 m",
            10,
            50,
            runParameter?.takeDistanceAnimals ?: 0,
            5
        ) { _, progress ->
            runParameter?.takeDistanceAnimals = progress
            refreshViews()
        }
        // Reaction distance ranges from 200 to 1000 in steps of 50, stored as the slider value.
        reactionDistanceSlider?.bind(
            getString(R.string.reactionDistance),
            null,
            "200 m",
            "1000 m",
            200,
            1000,
            runParameter?.animalReactionDistance ?: 0,
            50
        ) { _, progress ->
            runParameter?.animalReactionDistance = progress
            refreshViews()
        }
        // Speed value ranges from 1 to 10 in steps of 1; its end labels come from string resources
        // rather than literals.
        speedValueSlider?.bind(
            getString(R.string.speedValue),
            null,
            getString(R.string.speedValueMin),
            getString(R.string.speedValueMax),
            1,
            10,
            runParameter?.animalSpeedValue ?: 0,
            1
        ) { _, progress ->
            runParameter?.animalSpeedValue = progress
            refreshViews()
        }
        // First full sync, placed after every field is assigned; calling it earlier would hit a
        // null view through the !! operators.
        refreshViews()
        return view
    }

    override fun onResume() {
        super.onResume()
        // Redraws from the parameter already held without fetching a new one from DataStore; only
        // refreshData fetches again.
        refreshViews()
    }
}
