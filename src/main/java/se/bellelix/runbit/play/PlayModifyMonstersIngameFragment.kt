/*
 * Lets the player edit the monster game's run settings: one shared RunParameter is loaded from
 * DataStore, marked as game "monsters", and shown through sliders, yes/no toggles and three
 * speed-mode options. onCreateView looks up every view and binds a listener to it. Each listener
 * writes its new value into runParameter and then calls updateViews, which copies the whole
 * parameter back into every view, so the screen always mirrors the object. The view fields must be
 * assigned before updateViews runs, because it dereferences them with !!. The start button hands
 * the edited parameter to the host's PlayInterface, and the cancel button calls its
 * CloseInterface.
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

class PlayModifyMonstersIngameFragment : CacheFragment() {
  /**
   * Both callbacks are set in onAttach from the host context; either one stays null if the host
   * does not implement that interface.
   */
  private var closeCallback: CloseInterface? = null
  private var playCallback: PlayInterface? = null

  private var takeDistanceSlider: SliderView? = null
  private var collectTotalSlider: SliderView? = null
  private var timeLimitSlider: SliderView? = null
  private var speedValueSlider: SliderView? = null
  private var reactionDistanceSlider: SliderView? = null
  private var subtitleView: TextView? = null
  private var playSoundView: YesNoView? = null
  private var walkThruWallsView: YesNoView? = null
  private var constantSpeedOption: SelectView? = null
  private var incSpeedOption: SelectView? = null
  private var decSpeedOption: SelectView? = null

  /**
   * The one object that every listener edits and that updateViews reads; refreshData and
   * onCreateView both replace it with DataStore's current parameter.
   */
  private var runParameter: RunParameter? = null

  private fun closeScreen() {
    // With no CloseInterface host, cancel does nothing.
    if (closeCallback != null)
      closeCallback?.close()
  }

  private fun startPlay() {
    if (playCallback != null)
      // Sends the parameter exactly as edited on screen. The !! throws if no parameter was loaded.
      playCallback?.saveParameters(runParameter!!)
  }

  override fun refreshData() {
    super.refreshData()
    // Reloads from DataStore, which drops any edits made to the old object that have not been
    // saved.
    runParameter = DataStore.getCurrentParameter()
    runParameter?.game = "monsters"
    updateViews()
  }

  fun updateViews() {
    // Shows only the goal slider that fits the mode: the star count for "monstersCollectStars",
    // the time limit for "starsTimelimit", and neither for "monstersSurvive". Any other mode
    // string leaves both sliders as they were.
    when (runParameter!!.modeMonsters) {
      "monstersSurvive" -> {
        timeLimitSlider!!.setVisibility(View.GONE)
        collectTotalSlider!!.setVisibility(View.GONE)
      }
      "monstersCollectStars" -> {
        timeLimitSlider!!.setVisibility(View.GONE)
        collectTotalSlider!!.setVisibility(View.VISIBLE)
      }
      "starsTimelimit" -> {
        timeLimitSlider!!.setVisibility(View.VISIBLE)
        collectTotalSlider!!.setVisibility(View.GONE)
      }
    }

    // Marks exactly one speed option, like a radio group. An unknown mode string leaves the
    // previous marks in place.
    when (runParameter!!.monsterSpeedMode) {
      "constant" -> {
        constantSpeedOption!!.setMarked(true)
        incSpeedOption!!.setMarked(false)
        decSpeedOption!!.setMarked(false)
      }
      "inc" -> {
        constantSpeedOption!!.setMarked(false)
        incSpeedOption!!.setMarked(true)
        decSpeedOption!!.setMarked(false)
      }
      "dec" -> {
        constantSpeedOption!!.setMarked(false)
        incSpeedOption!!.setMarked(false)
        decSpeedOption!!.setMarked(true)
      }
    }

    // Re-sets every control from the parameter, including the control whose listener just fired,
    // so all views agree with the stored values.
    playSoundView!!.setMarked(runParameter!!.isPlaySoundMonster)
    walkThruWallsView!!.setMarked(runParameter!!.isWalkThruWallsMonsters)

    takeDistanceSlider!!.setValue(runParameter!!.takeDistanceMonsters)
    collectTotalSlider!!.setValue(runParameter!!.collectTotalMonsters)
    // The slider shows minutes, the parameter keeps seconds
    timeLimitSlider!!.setValue(runParameter!!.totalTimeMonsters / 60)
    reactionDistanceSlider!!.setValue(runParameter!!.monsterReactionDistance)
    speedValueSlider!!.setValue(runParameter!!.monsterSpeedValue)

    // The subtitle is rebuilt from the whole parameter, so it tracks every change made on this
    // screen.
    subtitleView!!.text = runParameter!!.getSubtitle(requireContext())
  }

  override fun onAttach(context:Context) {
    super.onAttach(context)
    try {
      // The casts run in order. A host that implements CloseInterface but not PlayInterface keeps
      // closeCallback, while the swallowed exception leaves playCallback null.
      closeCallback = context as CloseInterface
      playCallback = context as PlayInterface
    } catch (e: ClassCastException) {
    }
  }

  override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?,
                            savedInstanceState:Bundle?): View {

    // This runs before the sliders are bound, so their starting values come from the fresh
    // parameter. Each falls back to 0 if none is loaded.
    runParameter = DataStore.getCurrentParameter()
    runParameter?.game = "monsters"

    val view = inflater.inflate(R.layout.fragment_play_modify_monsters_ingame,
        container, false)

    view.findViewById<View>(R.id.cancel_button).setOnClickListener({
      closeScreen()
    })

    view.findViewById<View>(R.id.start_button).setOnClickListener({
      startPlay()
    })

    subtitleView = view.findViewById(R.id.subtitle_view)
    constantSpeedOption = view.findViewById(R.id.speed_constant_option)
    incSpeedOption = view.findViewById(R.id.speed_inc_option)
    decSpeedOption = view.findViewById(R.id.speed_dec_option)

    playSoundView = view.findViewById(R.id.mutesound_option)
    // A null second argument gives this toggle no subtitle, unlike the walk-through-walls toggle.
    playSoundView?.bind(getString(R.string.sounds), null,
        getString(R.string.DIALOG_YES), getString(R.string.DIALOG_NO), { _, marked ->
      runParameter?.isPlaySoundMonster = marked
      updateViews()
    })

    walkThruWallsView = view.findViewById(R.id.walk_thru_walls_option)
    walkThruWallsView?.bind(getString(R.string.walk_thru_walls),
        getString(R.string.walk_thru_walls_subtitle),
        getString(R.string.DIALOG_YES), getString(R.string.DIALOG_NO), { _, marked ->
      runParameter?.isWalkThruWallsMonsters = marked
      updateViews()
    })

    // The three speed options each set their own mode string, and updateViews then clears the
    // marks on the other two.
    incSpeedOption?.bind(getString(R.string.increasing_speed),
        getString(R.string.increasing_speed_subtitle),
        BitmapFactory.decodeResource(getResources(), R.drawable.icon_speed_inc),
        { _ ->
      runParameter?.monsterSpeedMode = "inc"
      updateViews()
    })

    decSpeedOption?.bind(getString(R.string.decreasing_speed),
        getString(R.string.decreasing_speed_subtitle),
        BitmapFactory.decodeResource(getResources(), R.drawable.icon_speed_dec),
        { _ ->
      runParameter?.monsterSpeedMode = "dec"
      updateViews()
    })

    constantSpeedOption?.bind(getString(R.string.constant_speed),
        getString(R.string.constant_speed_subtitle),
        BitmapFactory.decodeResource(getResources(), R.drawable.icon_speed_constant),
        { _ ->
      runParameter?.monsterSpeedMode = "constant"
      updateViews()
    })

    timeLimitSlider = view.findViewById(R.id.time_limit_slider)
    collectTotalSlider = view.findViewById(R.id.collect_stars_slider)
    takeDistanceSlider = view.findViewById(R.id.take_distance_slider)
    speedValueSlider = view.findViewById(R.id.speed_slider)
    reactionDistanceSlider = view.findViewById(R.id.reaction_slider)

    // The range 1 to 30 matches the "1 st" and "30 st" labels, and the value is stored
    // unconverted.
    collectTotalSlider?.bind(getString(R.string.collect_stars),
        getString(R.string.collect_stars_subtitle), "1 st", "30 st",
        1, 30, runParameter?.collectTotalMonsters ?: 0, 1, { _, value ->
      runParameter?.collectTotalMonsters = value
      updateViews()
    })

    // Minutes are converted both ways: a stored 3600 seconds opens the slider at 60, and picking
    // 45 stores 2700. The integer division rounds leftover seconds down, so 100 seconds shows as
    // 1.
    timeLimitSlider?.bind(getString(R.string.time_limit),
        getString(R.string.time_limit_subtitle), "15 min", "90 min",
        15, 90, (runParameter?.totalTimeMonsters ?: 0) / 60, 5, { _, value ->
      runParameter?.totalTimeMonsters = value * 60
      updateViews()
    })

    takeDistanceSlider?.bind(getString(R.string.take_distance),
        null, "10 m", "50 m",
        10, 50, runParameter?.takeDistanceMonsters ?: 0, 5, { _, value ->
      runParameter?.takeDistanceMonsters = value
      updateViews()
    })

    // Stores the distance as-is, on the same 200 to 1000 scale as the "200 m" and "1000 m" labels.
    reactionDistanceSlider?.bind(getString(R.string.reaction_distance),
        null, "200 m", "1000 m",
        200, 1000, runParameter?.monsterReactionDistance ?: 0, 50, { _, value ->
      runParameter?.monsterReactionDistance = value
      updateViews()
    })

    // The ends are shown with the slow and fast strings rather than numbers, while the stored
    // value is the plain 1 to 10 number.
    speedValueSlider?.bind(getString(R.string.speed),
        null, getString(R.string.speed_slider_slow),
        getString(R.string.speed_slider_fast),
        1, 10, runParameter?.monsterSpeedValue ?: 0, 1, { _, value ->
      runParameter?.monsterSpeedValue = value
      updateViews()
    })

    // Runs after all binds, so the visibility and marks match the loaded mode before the view is
    // first shown.
    updateViews()
    return view
  }

  override fun onResume() {
    super.onResume()
    // Re-syncs the views with the held parameter when the fragment returns to the foreground. This
    // does not reload it from DataStore.
    updateViews()
  }
}
