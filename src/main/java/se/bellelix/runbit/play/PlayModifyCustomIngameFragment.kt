/*
 * Lets the user edit the custom-game settings in the RunParameter from
 * DataStore.getCurrentParameter() and hands the result to the host activity. onCreateView fetches
 * that object, marks it as a "custom" game, inflates the layout and binds every slider, yes/no
 * toggle and choice button. Each widget callback writes one field into the shared runParameter and
 * then calls refreshViews, which pushes the whole object back into all the views. The host must
 * implement CloseInterface and PlayInterface: Close calls close(), and Play passes runParameter to
 * saveParameters. refreshViews needs the views from onCreateView and a non-null runParameter, or
 * its !! dereferences throw.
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

class PlayModifyCustomIngameFragment : CacheFragment() {

    /**
     * Set in onAttach by casting the host context. If the host implements neither interface, both
     * stay null and the Close and Play buttons do nothing.
     */
    private var closeInterface: CloseInterface? = null
    private var playInterface: PlayInterface? = null

    /**
     * Assigned in onCreateView. refreshViews dereferences every one of these with !!, so calling
     * it before onCreateView throws NullPointerException.
     */
    private var monsterTakeDistanceSlider: SliderView? = null
    private var starTakeDistanceSlider: SliderView? = null
    private var animalTakeDistanceSlider: SliderView? = null
    private var collectTotalSlider: SliderView? = null
    private var totalTimeSlider: SliderView? = null
    private var monsterSpeedSlider: SliderView? = null
    private var animalSpeedSlider: SliderView? = null
    private var monsterReactionSlider: SliderView? = null
    private var animalReactionSlider: SliderView? = null
    private var subtitleView: TextView? = null

    private var playSoundMonsterView: YesNoView? = null
    private var walkThruWallsMonstersView: YesNoView? = null
    private var walkThruWallsAnimalsView: YesNoView? = null

    /**
     * These three buttons act as one exclusive choice. refreshViews marks the one that matches
     * monsterSpeedMode and clears the other two.
     */
    private var monsterSpeedConstantView: SelectView? = null
    private var monsterSpeedIncView: SelectView? = null
    private var monsterSpeedDecView: SelectView? = null


    private var animalSpeedConstantView: SelectView? = null
    private var animalSpeedIncView: SelectView? = null
    private var animalSpeedDecView: SelectView? = null


    /**
     * Every widget callback and companion handler changes this same reference in place. startPlay
     * passes this same reference to the host, so there is no separate copy of the edits.
     */
    private var runParameter: RunParameter? = null

    private fun notifyClose() {
        closeInterface?.close()
    }

    private fun startPlay() {
        // Throws if DataStore returned null, because runParameter is then null.
        playInterface?.saveParameters(runParameter!!)
    }

    fun refreshViews() {
        // Shows only one of the time-limit and collect-count sliders. A modeCustom other than
        // "time" or "collect" leaves both visibilities as they were.
        when (runParameter!!.modeCustom) {
            "time" -> {
                totalTimeSlider!!.visibility = View.VISIBLE
                collectTotalSlider!!.visibility = View.GONE
            }
            "collect" -> {
                totalTimeSlider!!.visibility = View.GONE
                collectTotalSlider!!.visibility = View.VISIBLE
            }
        }
        // The mode strings here must match the ones the companion handlers assign. An unknown mode
        // leaves all three markings unchanged.
        when (runParameter!!.monsterSpeedMode) {
            "constant" -> {
                monsterSpeedConstantView!!.setMarked(true)
                monsterSpeedDecView!!.setMarked(false)
                monsterSpeedIncView!!.setMarked(false)
            }
            "dec" -> {
                monsterSpeedConstantView!!.setMarked(false)
                monsterSpeedDecView!!.setMarked(true)
                monsterSpeedIncView!!.setMarked(false)
            }
            "inc" -> {
                monsterSpeedConstantView!!.setMarked(false)
                monsterSpeedDecView!!.setMarked(false)
                monsterSpeedIncView!!.setMarked(true)
            }
        }
        when (runParameter!!.animalSpeedMode) {
            "constant" -> {
                animalSpeedConstantView!!.setMarked(true)
                animalSpeedDecView!!.setMarked(false)
                animalSpeedIncView!!.setMarked(false)
            }
            "dec" -> {
                animalSpeedConstantView!!.setMarked(false)
                animalSpeedDecView!!.setMarked(true)
                animalSpeedIncView!!.setMarked(false)
            }
            "inc" -> {
                animalSpeedConstantView!!.setMarked(false)
                animalSpeedDecView!!.setMarked(false)
                animalSpeedIncView!!.setMarked(true)
            }
        }

        // Re-applies every value, including the one that has just changed, so each view always
        // mirrors the object after any edit.
        playSoundMonsterView!!.setMarked(runParameter!!.isPlaySoundMonster)
        walkThruWallsMonstersView!!.setMarked(runParameter!!.isWalkThruWallsMonsters)
        walkThruWallsAnimalsView!!.setMarked(runParameter!!.isWalkThruWallsAnimals)
        monsterTakeDistanceSlider!!.setValue(runParameter!!.takeDistanceMonsters)
        animalTakeDistanceSlider!!.setValue(runParameter!!.takeDistanceAnimals)
        starTakeDistanceSlider!!.setValue(runParameter!!.takeDistanceStars)
        collectTotalSlider!!.setValue(runParameter!!.collectTotalCustom)
        // totalTimeCustom is stored in seconds and the slider shows minutes. For example, 2700
        // becomes 45, and 2730 also becomes 45 because integer division truncates.
        totalTimeSlider!!.setValue(runParameter!!.totalTimeCustom / 60)
        monsterReactionSlider!!.setValue(runParameter!!.monsterReactionDistance)
        animalReactionSlider!!.setValue(runParameter!!.animalReactionDistance)
        monsterSpeedSlider!!.setValue(runParameter!!.monsterSpeedValue)
        animalSpeedSlider!!.setValue(runParameter!!.animalSpeedValue)
        // The subtitle is rebuilt on every refresh so it reflects the latest edits.
        // requireContext() throws if the fragment is not attached.
        subtitleView!!.text = runParameter!!.getSubtitle(requireContext())
    }

    /**
     * This re-reads DataStore.getCurrentParameter() instead of keeping the old reference, and stamps it
     * as a "custom" game, just as onCreateView does. It then calls refreshViews, so it relies on
     * the views already being bound.
     */
    override fun refreshData() {
        super.refreshData()
        runParameter = DataStore.getCurrentParameter()
        runParameter?.game = "custom"
        refreshViews()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The casts run in order. A host that implements CloseInterface but not PlayInterface
        // keeps closeInterface set and leaves playInterface null, because the exception comes
        // after the first assignment.
        try {
            closeInterface = context as CloseInterface
            playInterface = context as PlayInterface
        } catch (e: ClassCastException) {
            // host does not implement the callbacks; they stay unset
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Fetched before any binding so the initial slider values below can be read from it.
        // Setting game to "custom" matches what refreshData does.
        runParameter = DataStore.getCurrentParameter()
        runParameter?.game = "custom"
        val view : View? = inflater.inflate(R.layout.layout_game_ingame_custom, container, false)
        // The listeners assume a non-null clicked view because of the v!! dereference.
        view!!.findViewById<View>(R.id.clickClose).setOnClickListener { v: View? -> onCloseClick(v!!) }
        view.findViewById<View>(R.id.clickPlay).setOnClickListener { v: View? -> onPlayClick(v!!) }
        subtitleView = view.findViewById(R.id.textSubtitle)
        monsterSpeedConstantView = view.findViewById(R.id.buttonMonsterSpeedConstant)
        monsterSpeedIncView = view.findViewById(R.id.buttonMonsterSpeedInc)
        monsterSpeedDecView = view.findViewById(R.id.buttonMonsterSpeedDec)
        animalSpeedConstantView = view.findViewById(R.id.buttonAnimalSpeedConstant)
        animalSpeedIncView = view.findViewById(R.id.buttonAnimalSpeedInc)
        animalSpeedDecView = view.findViewById(R.id.buttonAnimalSpeedDec)
        playSoundMonsterView = view.findViewById(R.id.sliderPlaySoundMonster)
        walkThruWallsMonstersView = view.findViewById(R.id.sliderWalkThruWallsMonsters)
        walkThruWallsAnimalsView = view.findViewById(R.id.sliderWalkThruWallsAnimals)
        // Each toggle callback ignores its Int argument, stores the Boolean in the matching
        // RunParameter flag and re-syncs all views.
        playSoundMonsterView?.bind(getString(R.string.caption_play_sound_monster), null, getString(R.string.DIALOG_YES), getString(R.string.DIALOG_NO)) { _: Int, value: Boolean ->
            run {
                runParameter?.isPlaySoundMonster = value
                refreshViews()
            }
        }
        walkThruWallsMonstersView?.bind(getString(R.string.caption_walk_thru_walls_monsters), getString(R.string.text_walk_thru_walls_monsters),
            getString(R.string.DIALOG_YES), getString(R.string.DIALOG_NO)) { _: Int, value: Boolean ->
            run {
                runParameter?.isWalkThruWallsMonsters = value
                refreshViews()
            }
        }
        walkThruWallsAnimalsView?.bind(getString(R.string.caption_walk_thru_walls_animals), getString(R.string.text_walk_thru_walls_animals),
            getString(R.string.DIALOG_YES), getString(R.string.DIALOG_NO)) { _: Int, value: Boolean ->
            run {
                runParameter?.isWalkThruWallsAnimals = value
                refreshViews()
            }
        }
        // Each choice lambda passes this fragment to a companion handler. The handler sets the
        // mode string and re-marks the whole group. Increasing, decreasing and constant each get a
        // different status icon.
        monsterSpeedIncView?.bind(getString(R.string.caption_increasing), getString(R.string.text_custom_speed_increasing), BitmapFactory.decodeResource(resources, R.drawable.status_bad)) { v: View? -> onMonsterSpeedIncClick(this, v!!) }
        monsterSpeedDecView?.bind(getString(R.string.caption_decreasing), getString(R.string.text_custom_speed_decreasing), BitmapFactory.decodeResource(resources, R.drawable.status_good)) { v: View? -> onMonsterSpeedDecClick(this, v!!) }
        monsterSpeedConstantView?.bind(getString(R.string.caption_constant), getString(R.string.text_custom_speed_constant), BitmapFactory.decodeResource(resources, R.drawable.status_neutral)) { v: View? -> onMonsterSpeedConstantClick(this, v!!) }
        animalSpeedIncView?.bind(getString(R.string.caption_increasing), getString(R.string.text_custom_speed_increasing), BitmapFactory.decodeResource(resources, R.drawable.status_bad)) { v: View? -> onAnimalSpeedIncClick(this, v!!) }
        animalSpeedDecView?.bind(getString(R.string.caption_decreasing), getString(R.string.text_custom_speed_decreasing), BitmapFactory.decodeResource(resources, R.drawable.status_good)) { v: View? -> onAnimalSpeedDecClick(this, v!!) }
        animalSpeedConstantView?.bind(getString(R.string.caption_constant), getString(R.string.text_custom_speed_constant), BitmapFactory.decodeResource(resources, R.drawable.status_neutral)) { v: View? -> onAnimalSpeedConstantClick(this, v!!) }
        // The sliders are only looked up here, after the choice buttons are bound. All of them
        // must be assigned before the refreshViews call at the end of this method.
        totalTimeSlider = view.findViewById(R.id.sliderTotalTime)
        collectTotalSlider = view.findViewById(R.id.sliderCollectTotal)
        monsterTakeDistanceSlider = view.findViewById(R.id.sliderTakeMonsterDistance)
        animalTakeDistanceSlider = view.findViewById(R.id.sliderTakeAnimalDistance)
        starTakeDistanceSlider = view.findViewById(R.id.sliderTakeStarDistance)
        monsterSpeedSlider = view.findViewById(R.id.sliderMonsterSpeed)
        monsterReactionSlider = view.findViewById(R.id.sliderMonsterReaction)
        animalSpeedSlider = view.findViewById(R.id.sliderAnimalSpeed)
        animalReactionSlider = view.findViewById(R.id.sliderAnimalReaction)
        // The range appears twice, once as the text labels "1 st"/"30 st" and once as the numbers
        // 1 and 30, so changing one needs the other changed too. If runParameter is null, the
        // initial value falls back to 0, which is below the minimum.
        collectTotalSlider?.bind(getString(R.string.caption_collect_total), getString(R.string.text_collect_total), "1 st", "30 st", 1, 30, runParameter?.collectTotalCustom ?:0, 1) { _: Int, value: Int ->
            run {
                runParameter?.collectTotalCustom = value
                refreshViews()
            }
        }
        // Converts in both directions. Seconds are divided by 60 for the initial value, and a
        // picked value such as 45 minutes is stored as 2700 seconds.
        totalTimeSlider?.bind(getString(R.string.caption_total_time), getString(R.string.text_total_time), "15 min", "90 min", 15, 90, (runParameter?.totalTimeCustom ?:0) / 60, 5) { _: Int, value: Int ->
            run {
                runParameter?.totalTimeCustom = value * 60
                refreshViews()
            }
        }
        // The three take-distance sliders share the 10 to 50 labels and bounds. Each one writes
        // only its own field.
        monsterTakeDistanceSlider?.bind(getString(R.string.caption_take_distance_monsters), null, "10 m", "50 m", 10, 50, runParameter?.takeDistanceMonsters ?:0, 5) { _: Int, value: Int ->
            run {
                runParameter?.takeDistanceMonsters = value
                refreshViews()
            }
        }
        animalTakeDistanceSlider?.bind(getString(R.string.caption_take_distance_animals), null, "10 m", "50 m", 10, 50, runParameter?.takeDistanceAnimals ?:0, 5) { _: Int, value: Int ->
            run {
                runParameter?.takeDistanceAnimals = value
                refreshViews()
            }
        }
        starTakeDistanceSlider?.bind(getString(R.string.caption_take_distance_stars), null, "10 m", "50 m", 10, 50, runParameter?.takeDistanceStars ?:0, 5) { _: Int, value: Int ->
            run {
                runParameter?.takeDistanceStars = value
                refreshViews()
            }
        }
        // The monster and animal reaction-distance sliders both span 200 to 1000, with matching
        // text labels.
        monsterReactionSlider?.bind(getString(R.string.caption_monster_reaction_distance), null, "200 m", "1000 m", 200, 1000, runParameter?.monsterReactionDistance ?:0, 50) { _: Int, value: Int ->
            run {
                runParameter?.monsterReactionDistance = value
                refreshViews()
            }
        }
        animalReactionSlider?.bind(getString(R.string.caption_animal_reaction_distance), null, "200 m", "1000 m", 200, 1000, runParameter?.animalReactionDistance ?:0, 50) { _: Int, value: Int ->
            run {
                runParameter?.animalReactionDistance = value
                refreshViews()
            }
        }
        // The speed sliders use localized slower/faster labels instead of numeric ones, over the
        // range 1 to 10.
        monsterSpeedSlider?.bind(getString(R.string.caption_speed_monsters), null, getString(R.string.slower), getString(R.string.faster), 1, 10, runParameter?.monsterSpeedValue ?:0, 1) { _: Int, value: Int ->
            run {
                runParameter?.monsterSpeedValue = value
                refreshViews()
            }
        }
        animalSpeedSlider?.bind(getString(R.string.caption_speed_animals), null, getString(R.string.slower), getString(R.string.faster), 1, 10, runParameter?.animalSpeedValue ?:0, 1) { _: Int, value: Int ->
            run {
                runParameter?.animalSpeedValue = value
                refreshViews()
            }
        }
        // Syncs the choice marks, slider visibility and subtitle with the loaded parameters before
        // the view is returned.
        refreshViews()
        return view
    }

    /**
     * Re-syncs the views with the current runParameter whenever the fragment resumes. Unlike
     * refreshData, this does not re-read DataStore.
     */
    override fun onResume() {
        super.onResume()
        refreshViews()
    }

    private fun onCloseClick(view: View) {
        notifyClose()
    }

    private fun onPlayClick(v: View) {
        startPlay()
    }

    /**
     * The handlers take the fragment explicitly because they live in the companion object. Each
     * one sets a mode string that refreshViews matches, then refreshes so the three-button group
     * stays exclusive.
     */
    companion object {
        private fun onMonsterSpeedIncClick(f: PlayModifyCustomIngameFragment, v: View) {
            f.runParameter?.monsterSpeedMode = "inc"
            f.refreshViews()
        }
        private fun onMonsterSpeedDecClick(f: PlayModifyCustomIngameFragment, v: View) {
            f.runParameter?.monsterSpeedMode = "dec"
            f.refreshViews()
        }
        private fun onMonsterSpeedConstantClick(f: PlayModifyCustomIngameFragment, v: View) {
            f.runParameter?.monsterSpeedMode = "constant"
            f.refreshViews()
        }
        /**
         * The animal handlers mirror the monster ones but write animalSpeedMode.
         */
        private fun onAnimalSpeedIncClick(f: PlayModifyCustomIngameFragment, v: View) {
            f.runParameter?.animalSpeedMode = "inc"
            f.refreshViews()
        }
        private fun onAnimalSpeedDecClick(f: PlayModifyCustomIngameFragment, v: View) {
            f.runParameter?.animalSpeedMode = "dec"
            f.refreshViews()
        }
        private fun onAnimalSpeedConstantClick(f: PlayModifyCustomIngameFragment, v: View) {
            f.runParameter?.animalSpeedMode = "constant"
            f.refreshViews()
        }
    }
}
