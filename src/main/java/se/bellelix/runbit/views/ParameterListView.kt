/*
 * Shows the settings of one run as rows of label and value, where each setting has a row container
 * and a TextView that holds its value. showParameters first hides every row through hideAllValues,
 * then uses the game string and that game's mode string to choose rows, fill in their values and
 * make them visible. Times pass through formatTime, distances get an " m" suffix and the spread
 * gets a " %" suffix. Because each call starts from all rows hidden, a later call fully replaces
 * what an earlier one showed. A null parameter, an unknown game or an unknown mode leaves those
 * rows hidden.
 */
package se.bellelix.runbit.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import se.bellelix.runbit.R
import se.bellelix.runbit.model.RunParameter

class ParameterListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Row containers whose visibility is switched; each one pairs with the TextView of the same
     * name plus "Text" below, and the pair must stay in step in init, hideAllValues and
     * showParameters.
     */
    private var starCollect: View
    private var starTotalTime: View
    private var starTake: View
    private var starDistance: View
    private var starTimerReset: View
    private var monsterSpeed: View
    private var monsterDistance: View
    private var monsterTake: View
    private var monsterTime: View
    private var monsterSpread: View
    private var monsterCollect: View
    private var animalTime: View
    private var animalCollect: View
    private var animalSpeed: View
    private var animalTake: View
    private var animalDistance: View
    private var pathCollect: View
    private var pathDistance: View
    private var pathTake: View
    private var customCollect: View
    private var customTime: View

    /**
     * Value TextViews. Text is only written to rows that are about to be shown, so a hidden row
     * can keep the text from an earlier call.
     */
    private var starCollectText: TextView
    private var starTotalTimeText: TextView
    private var starTakeText: TextView
    private var starDistanceText: TextView
    private var starTimerResetText: TextView
    private var monsterSpeedText: TextView
    private var monsterDistanceText: TextView
    private var monsterTakeText: TextView
    private var monsterTimeText: TextView
    private var monsterSpreadText: TextView
    private var monsterCollectText: TextView
    private var animalTimeText: TextView
    private var animalCollectText: TextView
    private var animalSpeedText: TextView
    private var animalTakeText: TextView
    private var animalDistanceText: TextView
    private var pathCollectText: TextView
    private var pathTakeText: TextView
    private var pathDistanceText: TextView
    private var customCollectText: TextView
    private var customTimeText: TextView


    /**
     * inflate must run first, since every findViewById below searches the children that inflate
     * adds to this layout.
     */
    init {
        inflate(context, R.layout.view_parameter_list, this)

        starCollect = findViewById<View>(R.id.star_collect)
        starTotalTime = findViewById<View>(R.id.star_total_time)
        starTake = findViewById<View>(R.id.star_take)
        starDistance = findViewById<View>(R.id.star_distance)
        starTimerReset = findViewById<View>(R.id.star_timer_reset)
        starCollectText = findViewById<TextView>(R.id.star_collect_text)
        starTotalTimeText = findViewById<TextView>(R.id.star_total_time_text)
        starTakeText = findViewById<TextView>(R.id.star_take_text)
        starDistanceText = findViewById<TextView>(R.id.star_distance_text)
        starTimerResetText = findViewById<TextView>(R.id.star_timer_reset_text)

        monsterSpeed = findViewById<View>(R.id.monster_speed)
        monsterDistance = findViewById<View>(R.id.monster_distance)
        monsterTake = findViewById<View>(R.id.monster_take)
        monsterTime = findViewById<View>(R.id.monster_time)
        monsterSpread = findViewById<View>(R.id.monster_spread)
        monsterCollect = findViewById<View>(R.id.monster_collect)
        monsterSpeedText = findViewById<TextView>(R.id.monster_speed_text)
        monsterDistanceText = findViewById<TextView>(R.id.monster_distance_text)
        monsterTakeText = findViewById<TextView>(R.id.monster_take_text)
        monsterTimeText = findViewById<TextView>(R.id.monster_time_text)
        monsterSpreadText = findViewById<TextView>(R.id.monster_spread_text)
        monsterCollectText = findViewById<TextView>(R.id.monster_collect_text)

        animalTime = findViewById<View>(R.id.animal_time)
        animalCollect = findViewById<View>(R.id.animal_collect)
        animalSpeed = findViewById<View>(R.id.animal_speed)
        animalTake = findViewById<View>(R.id.animal_take)
        animalDistance = findViewById<View>(R.id.animal_distance)
        animalTimeText = findViewById<TextView>(R.id.animal_time_text)
        animalCollectText = findViewById<TextView>(R.id.animal_collect_text)
        animalSpeedText = findViewById<TextView>(R.id.animal_speed_text)
        animalTakeText = findViewById<TextView>(R.id.animal_take_text)
        animalDistanceText = findViewById<TextView>(R.id.animal_distance_text)

        pathCollect = findViewById<View>(R.id.path_collect)
        pathTake = findViewById<View>(R.id.path_take)
        pathDistance = findViewById<View>(R.id.path_distance)
        pathCollectText = findViewById<TextView>(R.id.path_collect_text)
        pathTakeText = findViewById<TextView>(R.id.path_take_text)
        pathDistanceText = findViewById<TextView>(R.id.path_distance_text)

        customCollect = findViewById<View>(R.id.custom_collect)
        customTime = findViewById<View>(R.id.custom_time)
        customCollectText = findViewById<TextView>(R.id.custom_collect_text)
        customTimeText = findViewById<TextView>(R.id.custom_time_text)

    }

    /**
     * GONE, unlike INVISIBLE, removes a row from layout so hidden settings leave no gap. Every row
     * container is listed here; a new row must be added here too, or it stays visible from an
     * earlier call.
     */
    private fun hideAllValues() {
        starCollect.visibility = View.GONE
        starTotalTime.visibility = View.GONE
        starTake.visibility = View.GONE
        starDistance.visibility = View.GONE
        starTimerReset.visibility = View.GONE

        monsterTake.visibility = View.GONE
        monsterDistance.visibility = View.GONE
        monsterSpeed.visibility = View.GONE
        monsterCollect.visibility = View.GONE
        monsterSpread.visibility = View.GONE
        monsterTime.visibility = View.GONE

        animalTime.visibility = View.GONE
        animalCollect.visibility = View.GONE
        animalSpeed.visibility = View.GONE
        animalTake.visibility = View.GONE
        animalDistance.visibility = View.GONE

        pathCollect.visibility = View.GONE
        pathDistance.visibility = View.GONE
        pathTake.visibility = View.GONE

        customTime.visibility = View.GONE
        customCollect.visibility = View.GONE
    }

    /**
     * Formats a second count as minutes and seconds, each padded to at least two digits, e.g. 125
     * gives "02:05" and 754 gives "12:34". Minutes are not wrapped into hours, so 3600 gives
     * "60:00".
     */
    private fun formatTime(seconds: Int): String {
        // For zero or positive seconds, flooring the float quotient gives the same result as
        // integer division, e.g. 125 / 60f is about 2.08, which floors to 2.
        val minutes = Math.floor((seconds / 60f).toDouble()).toInt()
        val secondsLeft = seconds % 60

        // A leading "0" is added only below 10 minutes, so 100 minutes gives "100:" with three
        // digits.
        var result = if (minutes < 10) {
            "0"
        } else {
            ""
        }

        result += "$minutes:"

        // Pads single-digit seconds, so 5 seconds becomes "05" rather than "5".
        if (secondsLeft < 10) {
            result += "0"
        }

        result += secondsLeft

        return result
    }

    /**
     * Rows are hidden before the null check, so passing null clears whatever an earlier call
     * showed.
     */
    fun showParameters(parameter: RunParameter?) {
        hideAllValues()

        if (parameter == null) {
            return
        }

        // A null game skips the whole block, and a game string that matches no branch shows
        // nothing, because no else branch exists.
        parameter.game?.let {
            when (it) {
                "custom" -> {
                    // The custom game has no rows of its own for speed and take distance. It
                    // reuses the animal, monster and star rows, so those rows can appear together
                    // only in this case.
                    animalSpeedText.text = "${parameter.animalSpeedValue}"
                    animalSpeed.visibility = View.VISIBLE
                    animalTakeText.text = "${parameter.takeDistanceAnimals} m"
                    animalTake.visibility = View.VISIBLE
                    monsterSpeedText.text = "${parameter.monsterSpeedValue}"
                    monsterSpeed.visibility = View.VISIBLE
                    monsterTakeText.text = "${parameter.takeDistanceMonsters} m"
                    monsterTake.visibility = View.VISIBLE
                    starTakeText.text = "${parameter.takeDistanceStars} m"
                    starTake.visibility = View.VISIBLE

                    // Only one of the collect count and the time limit is shown; any other
                    // modeCustom value, null included, shows neither.
                    when (parameter.modeCustom) {
                        "collect" -> {
                            customCollectText.text = "${parameter.collectTotalCustom}"
                            customCollect.visibility = View.VISIBLE
                        }
                        "time" -> {
                            customTimeText.text = formatTime(parameter.totalTimeCustom)
                            customTime.visibility = View.VISIBLE
                        }
                    }
                }
                "stars" -> {
                    // Distance and take rows show for every star mode, before the mode decides
                    // which extra rows appear.
                    starDistanceText.text = "${parameter.starsDistanceBetweenObjectMin} m"
                    starDistance.visibility = View.VISIBLE
                    starTakeText.text = "${parameter.takeDistanceStars} m"
                    starTake.visibility = View.VISIBLE

                    when (parameter.modeStars) {
                        "starsCollect" -> {
                            starCollectText.text = "${parameter.collectTotalStars}"
                            starCollect.visibility = View.VISIBLE
                        }
                        "starsTimelimit" -> {
                            // Time-limit mode and delta-time mode share the starTotalTime row, and
                            // each writes a different value into it.
                            starTotalTimeText.text = formatTime(parameter.totalTimeStars)
                            starTotalTime.visibility = View.VISIBLE
                        }
                        "starsDeltaTime" -> {
                            // In delta-time mode the total-time row shows checkpointTimeStars
                            // instead of totalTimeStars, e.g. 90 shows as "01:30".
                            starTotalTimeText.text = formatTime(parameter.checkpointTimeStars)

                            // The flag selects between the enabled and disabled string resources,
                            // so the label follows the device language.
                            starTimerResetText.text = resources.getString(
                                if (parameter.isCheckpointRestartTimeStars) {
                                    R.string.enabled
                                } else {
                                    R.string.disabled
                                }
                            )

                            // Both rows are made visible only after both texts are set, and the
                            // timer-reset row appears only in this mode.
                            starTotalTime.visibility = View.VISIBLE
                            starTimerReset.visibility = View.VISIBLE
                        }
                    }
                }
                "monsters" -> {
                    // Speed, minimum distance and take distance show for every monster mode.
                    monsterSpeedText.text = "${parameter.monsterSpeedValue}"
                    monsterSpeed.visibility = View.VISIBLE
                    monsterDistanceText.text = "${parameter.monstersDistanceBetweenObjectMin} m"
                    monsterDistance.visibility = View.VISIBLE
                    monsterTakeText.text = "${parameter.takeDistanceMonsters} m"
                    monsterTake.visibility = View.VISIBLE

                    when (parameter.modeMonsters) {
                        "monstersCollectStars" -> {
                            // The collect mode also shows the spread percentage, e.g. a value of
                            // 30 reads "30 %".
                            monsterCollectText.text = "${parameter.collectTotalMonsters}"
                            monsterCollect.visibility = View.VISIBLE
                            monsterSpreadText.text = "${parameter.spreadMonsterObjectPercentage} %"
                            monsterSpread.visibility = View.VISIBLE
                        }
                        "starsTimelimit" -> {
                            // The time row is shown when modeMonsters equals the string in this
                            // branch; any other mode shows only the three common rows.
                            monsterTimeText.text = formatTime(parameter.totalTimeMonsters)
                            monsterTime.visibility = View.VISIBLE
                        }
                    }
                }
                "animals" -> {
                    // Speed, take distance and minimum distance show for every animal mode,
                    // followed by the count or the time limit chosen by modeAnimals.
                    animalSpeedText.text = "${parameter.animalSpeedValue}"
                    animalSpeed.visibility = View.VISIBLE
                    animalTakeText.text = "${parameter.takeDistanceAnimals} m"
                    animalTake.visibility = View.VISIBLE
                    animalDistanceText.text = "${parameter.animalsDistanceBetweenObjectMin} m"
                    animalDistance.visibility = View.VISIBLE

                    when (parameter.modeAnimals) {
                        "animalsCollect" -> {
                            animalCollectText.text = "${parameter.collectTotalAnimals}"
                            animalCollect.visibility = View.VISIBLE
                        }
                        "animalsTimelimit" -> {
                            animalTimeText.text = formatTime(parameter.totalTimeAnimals)
                            animalTime.visibility = View.VISIBLE
                        }
                    }
                }
                "path" -> {
                    // The path take row shows takeDistanceStars, the same value the star take row
                    // uses.
                    pathTakeText.text = "${parameter.takeDistanceStars} m"
                    pathDistanceText.text = "${parameter.pathDistanceBetweenObjectMin} m"
                    pathCollectText.text = "${parameter.collectTotalPath}"
                    // Path has no mode switch, so all three of its rows are always shown together.
                    pathCollect.visibility = View.VISIBLE
                    pathDistance.visibility = View.VISIBLE
                    pathTake.visibility = View.VISIBLE
                }
            }
        }
    }
}
