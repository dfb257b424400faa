/*
 * Holds all the settings for one run as a single mutable object, with defaults in the field
 * initializers. The object moves three ways: as JSON in SharedPreferences through save and the
 * companion's load, as an Android Parcel through writeToParcel and the Parcel constructor, and
 * through Java Serializable. The game field selects one of the GAME_ constants, and the matching
 * mode field (modeStars, modeMonsters, modeAnimals or modeCustom) selects the variant. getTitle,
 * getSubtitle and getSortingKey each branch on that pair to produce display text and a ranking
 * rule. The Parcel writer and reader must list the fields in the same order, and save and load
 * must use the same preferences file and key.
 */
package se.bellelix.runbit.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import se.bellelix.runbit.R
import java.io.Serializable

/**
 * The no-argument constructor lets both Gson and the Parcel constructor start from the initializer
 * defaults, so any field missing from stored JSON keeps its default after load.
 */
open class RunParameter() : Serializable, Parcelable {
    @SerializedName("animal_reaction_distance")
    @Expose
    var animalReactionDistance: Int = 800
    /**
     * The default equals MODE_SPEED_CONSTANT; MODE_SPEED_INC and MODE_SPEED_DEC are the other
     * speed strings defined in the companion.
     */
    @SerializedName("animal_speed_mode")
    @Expose
    var animalSpeedMode: String? = "constant"
    @SerializedName("animal_speed_value")
    @Expose
    var animalSpeedValue: Int = 3
    @SerializedName("animals_distance_between_object_max")
    @Expose
    var animalsDistanceBetweenObjectMax: Int = 150
    /**
     * This min and its max, like the monster, star and path pairs, are stored as independent
     * values, and the class enforces no ordering between them.
     */
    @SerializedName("animals_distance_between_object_min")
    @Expose
    var animalsDistanceBetweenObjectMin: Int = 100
    /**
     * Picks which checkpoint text getSubtitle appends in MODE_STARS_DELTATIME: true selects the
     * reset text and false the add text.
     */
    @SerializedName("checkpoint_restart_time_stars")
    @Expose
    var isCheckpointRestartTimeStars: Boolean = true
    /**
     * getSubtitle shows this as checkpointTimeStars / 60 with integer division, so the default 300
     * appears as 5.
     */
    @SerializedName("checkpoint_time_stars")
    @Expose
    var checkpointTimeStars: Int = 300
    @SerializedName("collect_total_animals")
    @Expose
    var collectTotalAnimals: Int = 5
    @SerializedName("collect_total_monsters")
    @Expose
    var collectTotalMonsters: Int = 5
    /**
     * Read only by the GAME_PATH subtitle, which shows it unchanged, 8 by default.
     */
    @SerializedName("collect_total_path")
    @Expose
    var collectTotalPath: Int = 8
    @SerializedName("collect_total_stars")
    @Expose
    var collectTotalStars: Int = 5
    @SerializedName("collect_total_custom")
    @Expose
    var collectTotalCustom: Int = 3
    /**
     * getTitle, getSubtitle and getSortingKey compare this with the GAME_ constants. A null or
     * unknown value gives an empty title, an empty subtitle and the complete sorting key.
     */
    @SerializedName("game")
    @Expose
    var game: String? = GAME_STARS
    /**
     * Empty by default, which makes isChallenge false; a key needs at least two characters to
     * count.
     */
    @SerializedName("challenge_key")
    @Expose
    var challengeKey: String? = ""
    @SerializedName("mode_animals")
    @Expose
    var modeAnimals: String? = MODE_ANIMAL_COLLECT
    @SerializedName("mode_monsters")
    @Expose
    var modeMonsters: String? = MODE_MONSTER_SURVIVE
    @SerializedName("mode_path")
    @Expose
    var modePath: String? = MODE_PATH_MIDDLE
    @SerializedName("mode_stars")
    @Expose
    var modeStars: String? = MODE_STARS_COLLECT
    @SerializedName("mode_custom")
    @Expose
    var modeCustom: String? = MODE_CUSTOM_COLLECT
    @SerializedName("monster_reaction_distance")
    @Expose
    var monsterReactionDistance: Int = 800
    @SerializedName("monster_speed_mode")
    @Expose
    var monsterSpeedMode: String? = "constant"
    @SerializedName("monster_speed_value")
    @Expose
    var monsterSpeedValue: Int = 3
    @SerializedName("monsters_distance_between_object_max")
    @Expose
    var monstersDistanceBetweenObjectMax: Int = 150
    @SerializedName("monsters_distance_between_object_min")
    @Expose
    var monstersDistanceBetweenObjectMin: Int = 100
    @SerializedName("path_distance_between_object_max")
    @Expose
    var pathDistanceBetweenObjectMax: Int = 800
    @SerializedName("path_distance_between_object_mid")
    @Expose
    var pathDistanceBetweenObjectMid: Int = 400
    @SerializedName("path_distance_between_object_min")
    @Expose
    var pathDistanceBetweenObjectMin: Int = 200
    @SerializedName("play_sound_monster")
    @Expose
    var isPlaySoundMonster: Boolean = true
    @SerializedName("spread_monster_object_percentage")
    @Expose
    var spreadMonsterObjectPercentage: Int = 20
    @SerializedName("stars_distance_between_object_max")
    @Expose
    var starsDistanceBetweenObjectMax: Int = 150
    @SerializedName("stars_distance_between_object_min")
    @Expose
    var starsDistanceBetweenObjectMin: Int = 100
    @SerializedName("take_distance_animals")
    @Expose
    var takeDistanceAnimals: Int = 50
    @SerializedName("take_distance_monsters")
    @Expose
    var takeDistanceMonsters: Int = 20
    @SerializedName("take_distance_stars")
    @Expose
    var takeDistanceStars: Int = 50
    /**
     * Subtitles show each total time as value / 60, truncated: the default 1800 gives 30, and 90
     * would give 1.
     */
    @SerializedName("total_time_animals")
    @Expose
    var totalTimeAnimals: Int = 1800
    @SerializedName("total_time_monsters")
    @Expose
    var totalTimeMonsters: Int = 1800
    @SerializedName("total_time_stars")
    @Expose
    var totalTimeStars: Int = 1800
    @SerializedName("total_time_custom")
    @Expose
    var totalTimeCustom: Int = 1800
    @SerializedName("walk_thru_walls_animals")
    @Expose
    var isWalkThruWallsAnimals: Boolean = true
    @SerializedName("walk_thru_walls_monsters")
    @Expose
    var isWalkThruWallsMonsters: Boolean = true

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Parcel values carry no
     * names, so adding, removing or moving a field in only one of the two methods shifts every
     * later read onto the wrong value. A shifted read usually fails with a ClassCastException at
     * the next cast of a mismatched type.
     */
    protected constructor(parcel: Parcel) : this() {
        // readValue returns a boxed object, and the non-null cast to Int throws if the value read
        // is null.
        animalReactionDistance = parcel.readValue(Int::class.java.classLoader) as Int
        // A null string written by writeToParcel comes back as null, so the String? cast keeps
        // that case.
        animalSpeedMode = parcel.readValue(String::class.java.classLoader) as String?
        animalSpeedValue = parcel.readValue(Int::class.java.classLoader) as Int
        animalsDistanceBetweenObjectMax = parcel.readValue(Int::class.java.classLoader) as Int
        animalsDistanceBetweenObjectMin = parcel.readValue(Int::class.java.classLoader) as Int
        isCheckpointRestartTimeStars = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        checkpointTimeStars = parcel.readValue(Int::class.java.classLoader) as Int
        collectTotalAnimals = parcel.readValue(Int::class.java.classLoader) as Int
        collectTotalMonsters = parcel.readValue(Int::class.java.classLoader) as Int
        collectTotalPath = parcel.readValue(Int::class.java.classLoader) as Int
        collectTotalStars = parcel.readValue(Int::class.java.classLoader) as Int
        collectTotalCustom = parcel.readValue(Int::class.java.classLoader) as Int
        game = parcel.readValue(String::class.java.classLoader) as String?
        challengeKey = parcel.readValue(String::class.java.classLoader) as String?
        modeAnimals = parcel.readValue(String::class.java.classLoader) as String?
        modeMonsters = parcel.readValue(String::class.java.classLoader) as String?
        modePath = parcel.readValue(String::class.java.classLoader) as String?
        modeStars = parcel.readValue(String::class.java.classLoader) as String?
        modeCustom = parcel.readValue(String::class.java.classLoader) as String?
        monsterReactionDistance = parcel.readValue(Int::class.java.classLoader) as Int
        monsterSpeedMode = parcel.readValue(String::class.java.classLoader) as String?
        monsterSpeedValue = parcel.readValue(Int::class.java.classLoader) as Int
        monstersDistanceBetweenObjectMax = parcel.readValue(Int::class.java.classLoader) as Int
        monstersDistanceBetweenObjectMin = parcel.readValue(Int::class.java.classLoader) as Int
        pathDistanceBetweenObjectMax = parcel.readValue(Int::class.java.classLoader) as Int
        pathDistanceBetweenObjectMid = parcel.readValue(Int::class.java.classLoader) as Int
        pathDistanceBetweenObjectMin = parcel.readValue(Int::class.java.classLoader) as Int
        isPlaySoundMonster = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        spreadMonsterObjectPercentage = parcel.readValue(Int::class.java.classLoader) as Int
        starsDistanceBetweenObjectMax = parcel.readValue(Int::class.java.classLoader) as Int
        starsDistanceBetweenObjectMin = parcel.readValue(Int::class.java.classLoader) as Int
        takeDistanceAnimals = parcel.readValue(Int::class.java.classLoader) as Int
        takeDistanceMonsters = parcel.readValue(Int::class.java.classLoader) as Int
        takeDistanceStars = parcel.readValue(Int::class.java.classLoader) as Int
        totalTimeAnimals = parcel.readValue(Int::class.java.classLoader) as Int
        totalTimeMonsters = parcel.readValue(Int::class.java.classLoader) as Int
        totalTimeStars = parcel.readValue(Int::class.java.classLoader) as Int
        totalTimeCustom = parcel.readValue(Int::class.java.classLoader) as Int
        isWalkThruWallsAnimals = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        isWalkThruWallsMonsters = parcel.readValue(Boolean::class.java.classLoader) as Boolean
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Computed on each access with no backing field, so it is not stored in the JSON or Parcel
     * data. For example, "" and "a" give false, while "ab" gives true.
     */
    val isChallenge: Boolean
        get() = challengeKey != null && challengeKey!!.length > 1

    /**
     * Returned by getSortingKey, which also uses complete as its fallback for any game and mode
     * pair without an explicit case.
     */
    enum class SortingKey {
        collectedHigh,
        complete,
        timeHigh
    }

    // How results of the selected game and mode are ranked
    fun getSortingKey(): SortingKey {
        // Any branch that does not return falls through to the final return. So GAME_PATH, an
        // unmatched mode, a null game or an unknown game all yield complete.
        when (game) {
            GAME_PATH -> {
            }
            GAME_CUSTOM -> {
                // modeCustom must be non-null whenever game is GAME_CUSTOM, because the log call
                // dereferences it with !! before the mode is checked.
                Log.d("BELLELIX", modeCustom!!)
                when (modeCustom) {
                    MODE_CUSTOM_COLLECT -> return SortingKey.complete
                    MODE_CUSTOM_TIME -> return SortingKey.collectedHigh
                    else -> {
                    }
                }
            }
            // Example: game stars with modeStars starsDeltaTime gives collectedHigh, while the
            // default starsCollect falls through to complete.
            GAME_STARS -> when (modeStars) {
                MODE_STARS_TIMELIMIT, MODE_STARS_DELTATIME -> return SortingKey.collectedHigh
                else -> {
                }
            }
            // With the default modeMonsters, monstersSurvive, the result is timeHigh;
            // starsTimelimit or monstersCollectStars give complete.
            GAME_MONSTER -> when (modeMonsters) {
                MODE_MONSTER_TIMELIMIT, MODE_MONSTER_COLLECT_STARS -> return SortingKey.complete
                MODE_MONSTER_SURVIVE -> return SortingKey.timeHigh
                else -> {
                }
            }
            GAME_ANIMAL -> when (modeAnimals) {
                MODE_ANIMAL_COLLECT -> return SortingKey.complete
                MODE_ANIMAL_TIMELIMIT -> return SortingKey.collectedHigh
                else -> {
                }
            }
        }
        return SortingKey.complete
    }

    /**
     * Builds one line of text by formatting a localized resource string with a single number from
     * the active mode, passed in as a decimal string. A mode with no case here, or a null or
     * unknown game, leaves the inner when without a return and reaches the empty-string result.
     */
    fun getSubtitle(context: Context): String {
        when (game) {
            // Ignores modePath and always shows collectTotalPath.
            GAME_PATH -> return java.lang.String.format(context.getString(R.string.SUBTITLE_GAME_FOLLOW_PATH_OBJECT), collectTotalPath.toString() + "")

            GAME_CUSTOM -> when (modeCustom) {
                MODE_CUSTOM_COLLECT -> return java.lang.String.format(context.getString(R.string.SUBTITLE_GAME_COLLECT_CUSTOM), collectTotalCustom.toString() + "")
                // Truncating division: the default totalTimeCustom of 1800 is shown as "30".
                MODE_CUSTOM_TIME -> return java.lang.String.format(context.getString(R.string.SUBTITLE_GAME_COLLECT_CUSTOM_TIME), (totalTimeCustom / 60).toString() + "")
            }

            GAME_STARS -> when (modeStars) {
                MODE_STARS_COLLECT -> return java.lang.String.format(context.getString(R.string.SUBTITLE_GAME_COLLECT_OBJECTS), collectTotalStars.toString() + "")
                MODE_STARS_TIMELIMIT -> return java.lang.String.format(context.getString(R.string.SUBTITLE_GAME_COLLECT_OBJECTS_TIME), (totalTimeStars / 60).toString() + "")
                // Joins the base checkpoint text, a space and one of two formatted checkpoint
                // texts. With the defaults (restart true, 300) it appends the reset text formatted
                // with 5.
                MODE_STARS_DELTATIME -> {
                    var timeText = context.getString(R.string.SUBTITLE_GAME_COLLECT_OBJECTS_CHECKPOINT)
                    if (isCheckpointRestartTimeStars) {
                        timeText += " " + java.lang.String.format(context.getString(R.string.SUBTITLE_GAME_COLLECT_OBJECTS_CHECKPOINT_RESET), (checkpointTimeStars / 60).toString() + "")
                    } else {
                        timeText += " " + java.lang.String.format(context.getString(R.string.SUBTITLE_GAME_COLLECT_OBJECTS_CHECKPOINT_ADD), (checkpointTimeStars / 60).toString() + "")
                    }
                    return timeText
                }
            }

            GAME_MONSTER -> when (modeMonsters) {
                MODE_MONSTER_COLLECT_STARS -> return java.lang.String.format(context.getString(R.string.SUBTITLE_GAME_ESCAPE_MONSTERS_COLLECT), collectTotalMonsters.toString() + "")
                MODE_MONSTER_TIMELIMIT -> return java.lang.String.format(context.getString(R.string.SUBTITLE_GAME_ESCAPE_MONSTERS_TIME), (totalTimeMonsters / 60).toString() + "")
                MODE_MONSTER_SURVIVE -> return context.getString(R.string.SUBTITLE_GAME_ESCAPE_MONSTERS_SURVIVE)
            }
            GAME_ANIMAL -> when (modeAnimals) {
                MODE_ANIMAL_COLLECT -> return java.lang.String.format(context.getString(R.string.SUBTITLE_CATCH_ANIMALS_COLLECT), collectTotalAnimals.toString() + "")
                MODE_ANIMAL_TIMELIMIT -> return java.lang.String.format(context.getString(R.string.SUBTITLE_CATCH_ANIMALS_TIME), (totalTimeAnimals / 60).toString() + "")
            }
        }
        return ""
    }

    /**
     * Depends only on game, never on a mode field, so every mode of a game shares one title.
     */
    fun getTitle(context: Context): String {
        when (game) {
            GAME_PATH -> return context.getString(R.string.TITLE_FOLLOW_PATH)
            GAME_ANIMAL -> return context.getString(R.string.TITLE_CATCH_ANIMALS)
            GAME_MONSTER -> return context.getString(R.string.TITLE_ESCAPE_MONSTERS)
            GAME_CUSTOM -> return context.getString(R.string.TITLE_GAME_EDITOR)
            GAME_STARS -> return context.getString(R.string.TITLE_COLLECT_OBJECTS)
            else -> return ""
        }
    }

    fun save(context: Context) {
        val sharedPreferences = context.getSharedPreferences("RUNBIT_PARAMETER", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        val gson = Gson()
        val json = gson.toJson(this)
        editor.putString("parameter", json)
        editor.apply()
    }

    /**
     * writeValue tags each value with its type, so readValue can rebuild it, including null
     * strings. flags is not used. This sequence is the contract that the Parcel constructor reads
     * back field by field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(animalReactionDistance)
        dest.writeValue(animalSpeedMode)
        dest.writeValue(animalSpeedValue)
        dest.writeValue(animalsDistanceBetweenObjectMax)
        dest.writeValue(animalsDistanceBetweenObjectMin)
        dest.writeValue(isCheckpointRestartTimeStars)
        dest.writeValue(checkpointTimeStars)
        dest.writeValue(collectTotalAnimals)
        dest.writeValue(collectTotalMonsters)
        dest.writeValue(collectTotalPath)
        dest.writeValue(collectTotalStars)
        dest.writeValue(collectTotalCustom)
        dest.writeValue(game)
        dest.writeValue(challengeKey)
        dest.writeValue(modeAnimals)
        dest.writeValue(modeMonsters)
        dest.writeValue(modePath)
        dest.writeValue(modeStars)
        dest.writeValue(modeCustom)
        dest.writeValue(monsterReactionDistance)
        dest.writeValue(monsterSpeedMode)
        dest.writeValue(monsterSpeedValue)
        dest.writeValue(monstersDistanceBetweenObjectMax)
        dest.writeValue(monstersDistanceBetweenObjectMin)
        dest.writeValue(pathDistanceBetweenObjectMax)
        dest.writeValue(pathDistanceBetweenObjectMid)
        dest.writeValue(pathDistanceBetweenObjectMin)
        dest.writeValue(isPlaySoundMonster)
        dest.writeValue(spreadMonsterObjectPercentage)
        dest.writeValue(starsDistanceBetweenObjectMax)
        dest.writeValue(starsDistanceBetweenObjectMin)
        dest.writeValue(takeDistanceAnimals)
        dest.writeValue(takeDistanceMonsters)
        dest.writeValue(takeDistanceStars)
        dest.writeValue(totalTimeAnimals)
        dest.writeValue(totalTimeMonsters)
        dest.writeValue(totalTimeStars)
        dest.writeValue(totalTimeCustom)
        dest.writeValue(isWalkThruWallsAnimals)
        dest.writeValue(isWalkThruWallsMonsters)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<RunParameter> = object : Parcelable.Creator<RunParameter> {
            // Delegates to the protected Parcel constructor, which reads the values in
            // writeToParcel order.
            override fun createFromParcel(`in`: Parcel): RunParameter {
                return RunParameter(`in`)
            }

            // Returns an array of the requested length filled with nulls, for the caller to
            // populate.
            override fun newArray(size: Int): Array<RunParameter?> {
                return arrayOfNulls(size)
            }
        }
        /**
         * Java serialization compares this version number when reading; changing it makes
         * instances serialized earlier fail to deserialize.
         */
        private val serialVersionUID = 151226589408346658L
        /**
         * These mode strings are stored in the mode fields and persisted in JSON and parcels, so
         * changing a value stops saved settings from matching any case.
         */
        const val MODE_ANIMAL_COLLECT: String = "animalsCollect"
        const val MODE_ANIMAL_TIMELIMIT: String = "animalsTimelimit"
        const val MODE_CUSTOM_TIME: String = "time"
        const val MODE_CUSTOM_COLLECT: String = "collect"
        const val MODE_MONSTER_COLLECT_STARS: String = "monstersCollectStars"
        const val MODE_MONSTER_SURVIVE: String = "monstersSurvive"
        /**
         * Has the same string as MODE_STARS_TIMELIMIT. The two are told apart only because
         * getSortingKey and getSubtitle compare each against its own mode field, modeMonsters or
         * modeStars.
         */
        const val MODE_MONSTER_TIMELIMIT: String = "starsTimelimit"
        const val MODE_PATH_EDGE: String = "edge"
        const val MODE_PATH_MIDDLE: String = "middle"
        const val MODE_STARS_COLLECT: String = "starsCollect"
        const val MODE_STARS_DELTATIME: String = "starsDeltaTime"
        const val MODE_STARS_TIMELIMIT: String = "starsTimelimit"
        /**
         * None of the methods here compare the speed constants; the speed mode fields only carry
         * them through JSON and Parcel.
         */
        const val MODE_SPEED_CONSTANT: String = "constant"
        const val MODE_SPEED_INC: String = "inc"
        const val MODE_SPEED_DEC: String = "dec"
        /**
         * The values of the game field, compared by getTitle, getSubtitle and getSortingKey; any
         * other value gets their fallback results.
         */
        const val GAME_ANIMAL: String = "animals"
        const val GAME_CUSTOM: String = "custom"
        const val GAME_MONSTER: String = "monsters"
        const val GAME_PATH = "path"
        const val GAME_STARS: String = "stars"

        /**
         * Returns a fresh default instance when nothing has been saved, since getString then falls
         * back to "". Otherwise Gson rebuilds the object from the stored JSON and keeps the
         * initializer defaults for keys the JSON lacks. The result is always exactly RunParameter,
         * even if a subclass instance was saved, and malformed JSON makes fromJson throw instead
         * of falling back to defaults.
         */
        fun load(context: Context): RunParameter {
            val sharedPreferences = context.getSharedPreferences("RUNBIT_PARAMETER", Context.MODE_PRIVATE)
            val json = sharedPreferences.getString("parameter", "")
            return if (json == "") {
                RunParameter()
            } else {
                Gson().fromJson(json, RunParameter::class.java)
            }
        }
    }

}
