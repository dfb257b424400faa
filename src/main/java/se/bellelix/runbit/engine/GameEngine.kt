/*
 * Runs one game session as a process-wide singleton. It keeps a growing log of comma-separated
 * event records, writes each record to in-memory state and, when a storage is set, to a file, and
 * can rebuild the list of map objects by replaying that log. Each call to updateObjects compares
 * every object with the runner's current location. It collects stars, path points and animals,
 * moves animals away from the runner and monsters toward the runner, picks the nearest object, and
 * recomputes the status text and the end state. start or restore must run before the other calls,
 * because they set startDate and reset the counters and the object list.
 */
package se.bellelix.runbit.engine

import com.sromku.simple.storage.Storage
import java.util.Date
import org.greenrobot.eventbus.EventBus
import se.bellelix.runbit.helper.CSVHelper
import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.model.RunLocation
import se.bellelix.runbit.model.RunObject
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.model.event.GameEngineEvent
import se.bellelix.runbit.model.event.GameEngineState
import se.bellelix.runbit.model.event.PlaySoundEvent

/**
 * The constructor is private, so the shared instance in the companion object is the only
 * GameEngine.
 */
class GameEngine private constructor() {
    var state = GameState.READY
    var startDate: Date? = null
        private set
    /**
     * Countdown in seconds, used only in the stars "starsDeltaTime" mode. tick decrements it, and
     * each collected star refills it.
     */
    private var deltaTime: Long = 0
    var elapsedTime: Long = 0
        private set
    /**
     * Number of objects taken in this session. Both star/path and animal pickups increment it, and
     * the status text compares it with the mode's target.
     */
    private var collected = 0
    var statusText: String? = null
        private set
    /**
     * When this is null, records are kept only in the events list and nothing is written to a
     * file.
     */
    private var storage: Storage? = null
    /**
     * Set on each updateObjects pass. It stays null when no candidate is in range or no candidates
     * exist.
     */
    var nearestObject: RunObject? = null
        private set
    /**
     * Every record added through addEvent, in order. rebuildObjects replays this list to
     * reconstruct the map objects.
     */
    val events = ArrayList<String>()
    private var runObjects = ArrayList<RunObject>()

    /**
     * Replays the "A," (add), "U," (update) and "R," (remove) records. Field 2 is the latitude and
     * field 3 the longitude (for removal, field 2 is the id). Field 4 is the id, field 5 the icon
     * and field 6 the type code. Other record types are ignored.
     */
    private fun rebuildObjects() {
        runObjects.clear()
        val tempRunObjects = HashMap<String, RunObject>()
        for (event in events) {
            // Trailing empty fields are dropped. A record that ends early therefore throws an
            // index exception rather than producing blank values.
            val values = event.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (event.startsWith("A,")) {
                // add
                val lat = values[2].toDouble()
                val lng = values[3].toDouble()
                val id = values[4]
                val icon = values[5]
                // Any unknown code yields type "none". updateObjects neither moves nor collects
                // objects of that type.
                val type = when (values[6]) {
                    "S" -> "star"
                    "P" -> "path"
                    "A" -> "animal"
                    "M" -> "monster"
                    else -> "none"
                }
                val runObject = RunObject(lat, lng, id, icon, type)
                // A later "A," record with the same id replaces the earlier object.
                tempRunObjects[id] = runObject
            } else if (event.startsWith("U,")) {
                // update
                val lat = values[2].toDouble()
                val lng = values[3].toDouble()
                val id = values[4]
                // Updates for ids that were never added, or were already removed, are skipped.
                if (!tempRunObjects.containsKey(id)) continue
                val runObject = tempRunObjects[id] ?: continue
                runObject.lat = lat
                runObject.lng = lng
                tempRunObjects[id] = runObject
            } else if (event.startsWith("R,")) {
                // remove
                tempRunObjects.remove(values[2])
            }
        }
        // The order comes from the HashMap, not from the log, so the iteration order in
        // updateObjects can change after a rebuild.
        runObjects = ArrayList(tempRunObjects.values)
    }

    /**
     * Subscribers on the default EventBus receive each state change, including repeats of the same
     * state.
     */
    fun changeState(state: GameState) {
        this.state = state
        EventBus.getDefault().post(GameEngineState(state))
    }

    /**
     * Format timer into MM:SS
     */
    private fun formatTime(seconds: Long): String {
        // Converts seconds to minutes and seconds. For example, 125 gives min 2 and sec 5, so
        // "02:05". 6000 gives "100:00", so minutes are not capped at two digits.
        val min = Math.floor((seconds / 60.0f).toDouble()).toInt()
        val sec = (seconds % 60).toInt()
        return (if (min < 10) "0" else "") + min + ":" +
                if (sec < 10) "0$sec" else sec
    }

    /**
     * Builds the text for the current game and mode and detects the end of the game. It switches
     * to DONE when a collect target or time limit is reached. Time limits are checked only here,
     * so they take effect on the next updateObjects or restore, not inside tick.
     */
    private fun updateStatusText() {
        val param = DataStore.getCurrentParameter()
        if (param.game == null) {
            statusText = ""
        } else {
            when (param.game) {
                "custom" -> {
                    if (param.modeCustom == "collect") {
                        statusText = "$collected / ${param.collectTotalCustom}"
                        // DONE is posted again on every later call while the condition holds.
                        if (collected >= param.collectTotalCustom) {
                            changeState(GameState.DONE)
                        }
                    } else if (param.modeCustom == "time") {
                        statusText = formatTime(param.totalTimeCustom - elapsedTime)
                        if (elapsedTime >= param.totalTimeCustom) {
                            changeState(GameState.DONE)
                        }
                    }
                }
                "stars" -> {
                    if (param.modeStars == "starsCollect") {
                        statusText = "$collected / ${param.collectTotalStars}"
                        if (collected >= param.collectTotalStars) {
                            changeState(GameState.DONE)
                        }
                    } else if (param.modeStars == "starsTimelimit") {
                        statusText = "$collected - ${formatTime(param.totalTimeStars - elapsedTime)}"
                        if (elapsedTime >= param.totalTimeStars) {
                            changeState(GameState.DONE)
                        }
                    } else if (param.modeStars == "starsDeltaTime") {
                        // This mode is the only one here that can fail on time: the game fails
                        // once the countdown reaches zero or below.
                        statusText = "$collected - ${formatTime(deltaTime)}"
                        if (deltaTime <= 0) {
                            changeState(GameState.FAILED)
                        }
                    }
                }
                "path" -> {
                    statusText = "$collected / ${param.collectTotalPath}"
                    if (collected >= param.collectTotalPath) {
                        changeState(GameState.DONE)
                    }
                }
                "monsters" -> {
                    when (param.modeMonsters) {
                        "monstersCollectStars" -> {
                            statusText = "$collected / ${param.collectTotalMonsters}"
                            if (collected >= param.collectTotalMonsters) {
                                changeState(GameState.DONE)
                            }
                        }
                        "starsTimelimit" -> {
                            statusText = formatTime(param.totalTimeMonsters - elapsedTime)
                            if (elapsedTime >= param.totalTimeMonsters) {
                                changeState(GameState.DONE)
                            }
                        }
                        "monstersSurvive" -> {
                            // The text only shows elapsed time. Survival mode ends only when a
                            // monster reaches the runner in updateObjects.
                            statusText = formatTime(elapsedTime)
                        }
                    }
                }
                "animals" -> {
                    if (param.modeAnimals == "animalsCollect") {
                        statusText = "$collected / ${param.collectTotalAnimals}"
                        if (collected >= param.collectTotalAnimals) {
                            changeState(GameState.DONE)
                        }
                    } else if (param.modeAnimals == "animalsTimelimit") {
                        statusText = "$collected - ${formatTime(param.totalTimeAnimals - elapsedTime)}"
                        if (elapsedTime >= param.totalTimeAnimals) {
                            changeState(GameState.DONE)
                        }
                    }
                }
                else -> statusText = ""
            }
        }
    }

    fun addEvent(event: String) {
        // Update datastore, save etc
        if (event.startsWith("G,")) {
            // The saved counter is the engine's current field value, written before the record is
            // appended, so a restore resumes from it.
            DataStore.setGameGlobal(elapsedTime)
        } else if (event.startsWith("T,")) {
            DataStore.setGameLocal(deltaTime)
        } else if (event.startsWith("O,")) {
            DataStore.setGameCollected(collected)
        }
        // The record is kept in memory first, so a storage failure below never loses it from the
        // log.
        events.add(event)
        // real time store of events in file
        try {
            // Each record is appended to file "current" under "runbit_tracks", so a crash leaves a
            // log that can be replayed.
            if (storage != null) {
                storage!!.appendFile("runbit_tracks", "current", event)
            }
        } catch (e: Exception) {
            // write errors are ignored
        }
    }

    /**
     * Called once per second of play. It always advances elapsedTime and logs an elapsed-time
     * record.
     */
    fun tick() {
        elapsedTime++
        addEvent(CSVHelper.formatElapsedTimeRecord(startDate, elapsedTime))
        val param = DataStore.getCurrentParameter()
        // The countdown runs only in the stars "starsDeltaTime" mode. In every other mode
        // deltaTime stays at its last value.
        if (param != null && param.game == "stars" && param.modeStars == "starsDeltaTime") {
            // Uses Timer in time mode
            deltaTime--
            addEvent(CSVHelper.formatTimerRecord(startDate, elapsedTime, deltaTime))
        }
    }

    fun notifyEventCount() {
        EventBus.getDefault().post(GameEngineEvent(events.size))
    }

    fun start() {
        events.clear()
        // RUNNING is posted before the counters are reset, so a subscriber that reads them at once
        // still sees the previous session's values.
        changeState(GameState.RUNNING)
        runObjects.clear()
        DataStore.resetGame()
        startDate = Date()
        deltaTime = 0
        // deltaTime was just set to 0, so this clears elapsedTime too.
        elapsedTime = deltaTime
        collected = 0
        val param = DataStore.getCurrentParameter()
        // Seeds the countdown with one checkpoint's worth of time and logs it, so the first status
        // update does not fail immediately.
        if (param.game == "stars" && param.modeStars == "starsDeltaTime") {
            deltaTime = param.checkpointTimeStars.toLong()
            addEvent(CSVHelper.formatTimerRecord(startDate, elapsedTime, deltaTime))
        }
    }

    /**
     * Resumes a session from a saved record list. The counters and start time come from DataStore,
     * not from the records, so they must have been saved through addEvent beforehand.
     */
    fun restore(eventList: Array<String>) {
        this.events.clear()
        changeState(GameState.RUNNING)
        // Clearing the objects makes the next updateObjects rebuild them from the restored
        // records.
        runObjects.clear()
        this.events.addAll(listOf(*eventList))
        startDate = Date(DataStore.getGameStartTime())
        deltaTime = DataStore.getGameLocal()
        elapsedTime = DataStore.getGameGlobal()
        collected = DataStore.getGameCollected()
        updateStatusText()
        notifyEventCount()
    }

    fun setStorage(storage: Storage?) {
        this.storage = storage
    }

    /**
     * Locations are dropped until start or restore has set startDate.
     */
    fun recordLocation(location: RunLocation?) {
        if (startDate != null && location != null) {
            addEvent(CSVHelper.formatLocationRecord(startDate, elapsedTime, location))
        }
    }

    /**
     * One game step, driven by the runner's current location. It takes objects in range, moves
     * animals and monsters, and picks the nearest object. Then it logs a fix record and refreshes
     * the status and end state.
     */
    fun updateObjects(parameter: RunParameter, routeEngine: RouteEngine) {
        // An empty list means the session was just started or restored, so objects are rebuilt
        // from the log.
        if (runObjects.size == 0) {
            rebuildObjects()
        }
        // Without a known location nothing moves, no fix record is written and the status text is
        // not refreshed.
        val runLocation = DataStore.getCurrentLocation() ?: return
        val point = MapPoint(runLocation.lat, runLocation.lng)
        val removeObjects = ArrayList<RunObject>()
        val addObjects = ArrayList<RunObject>()
        // The starting 0 is never compared, because the null check on nearestObject admits the
        // first candidate.
        var minDistance = 0
        nearestObject = null
        for (runObject in runObjects) {
            // animation and take
            var distance: Int
            // Stars and path points never move. Only their pickup radius matters.
            if (runObject.type == "path" || runObject.type == "star") {
                distance = runObject.mapPoint.distanceTo(point).toInt()
                if (distance < parameter.takeDistanceStars) {
                    // take star
                    // Notify sound
                    EventBus.getDefault().post(PlaySoundEvent("pling"))
                    // add star taken
                    val starTaken = RunObject(point.latitude, point.longitude, "taken_" + runObject.id, "star_taken", "none")
                    // delete star
                    removeObjects.add(runObject)
                    // The taken marker is placed at the runner's position with type "none", so
                    // later passes ignore it.
                    addEvent(CSVHelper.formatRemoveRecord(startDate, elapsedTime, runObject.id))
                    collected++
                    addEvent(CSVHelper.formatCollectedRecord(startDate, elapsedTime, collected))
                    addObjects.add(starTaken)
                    addEvent(CSVHelper.formatObjectRecord(startDate, elapsedTime, starTaken))
                    // Check if target collect stars
                    if (parameter.game == "stars") {
                        // In "starsDeltaTime" mode a pickup refills the countdown. With a
                        // checkpoint of 30 and a remaining deltaTime of 12, restart mode sets 30
                        // and add mode sets 42.
                        if (parameter.modeStars == "starsCollect") {
                            if (collected >= parameter.collectTotalStars) {
                                changeState(GameState.DONE)
                            }
                        } else if (parameter.modeStars == "starsDeltaTime") {
                            // Add checkpoint
                            if (parameter.isCheckpointRestartTimeStars) {
                                // replaces current time
                                deltaTime = parameter.checkpointTimeStars.toLong()
                            } else {
                                // add to current time
                                deltaTime += parameter.checkpointTimeStars.toLong()
                            }
                            addEvent(CSVHelper.formatTimerRecord(startDate, elapsedTime, deltaTime))
                        }
                    } else if (parameter.game == "monsters") {
                        // In the monsters game, collecting counts toward the monsters target
                        // regardless of the monster mode.
                        if (collected >= parameter.collectTotalMonsters) {
                            changeState(GameState.DONE)
                        }
                    }
                } else {
                    // Collected objects are excluded, so the nearest object is always one still on
                    // the map.
                    if (nearestObject == null || distance < minDistance) {
                        nearestObject = runObject
                        minDistance = distance
                    }
                }
            } else if (runObject.type == "animal") {
                // AI + take/collect
                distance = runObject.mapPoint.distanceTo(point).toInt()
                // Animals use their own pickup radius and otherwise follow the same removal,
                // marker and counter steps as stars.
                if (distance < parameter.takeDistanceAnimals) {
                    // take animal
                    // Notify sound
                    EventBus.getDefault().post(PlaySoundEvent("pling"))
                    // add animal taken
                    val animalTaken = RunObject(point.latitude, point.longitude, "taken_" + runObject.id, "star_taken", "none")
                    // delete animal
                    removeObjects.add(runObject)
                    addEvent(CSVHelper.formatRemoveRecord(startDate, elapsedTime, runObject.id))
                    collected++
                    addEvent(CSVHelper.formatCollectedRecord(startDate, elapsedTime, collected))
                    addObjects.add(animalTaken)
                    addEvent(CSVHelper.formatObjectRecord(startDate, elapsedTime, animalTaken))
                } else {
                    // Animals only react, and only count as nearest, inside the reaction distance.
                    if (distance < parameter.animalReactionDistance) {
                        if (nearestObject == null || distance < minDistance) {
                            nearestObject = runObject
                            minDistance = distance
                        }
                        val speedValue: Double
                        // "inc" is faster when closer and "dec" is faster when farther. With
                        // reaction distance 100, distance 25 and speed value 2, "inc" gives
                        // 0.75×2+1=2.5 and "dec" gives 0.25×2+1=1.5. An unknown mode gives 0.0, so
                        // the animal stays put.
                        when (parameter.animalSpeedMode) {
                            "constant" -> {
                                speedValue = parameter.animalSpeedValue + 1.0
                            }
                            "inc" -> {
                                speedValue = (1.0 - distance / parameter.animalReactionDistance.toDouble()) * parameter.animalSpeedValue + 1
                            }
                            "dec" -> {
                                speedValue = ( distance / parameter.animalReactionDistance.toDouble() ) * parameter.animalSpeedValue + 1
                            }
                            else -> speedValue = 0.0
                        }
                        // The step passed to the route engine is 0.04 per speed unit, so the
                        // example above gives 0.1 for "inc" and 0.06 for "dec".
                        val animalMovement = 0.04 * speedValue
                        // The position returned by steerAway overwrites the object in place, and
                        // the update record lets a replay reproduce the move.
                        val targetLocation = routeEngine.steerAway(runObject, runLocation, animalMovement, parameter.isWalkThruWallsAnimals)
                        // Update Location
                        runObject.lat = targetLocation.lat
                        runObject.lng = targetLocation.lng
                        addEvent(CSVHelper.formatUpdateRecord(startDate, elapsedTime, runObject))
                    }
                }
            } else if (runObject.type == "monster") {
                var distance = runObject.mapPoint.distanceTo(point).toInt()
                // Contact with any monster fails the game. The loop still finishes the pass and
                // logs the fix record.
                if (distance < parameter.takeDistanceMonsters) {
                    // game over
                    changeState(GameState.FAILED)
                } else {
                    if (nearestObject == null || distance < minDistance) {
                        nearestObject = runObject
                        minDistance = distance
                    }
                    // send notification
                    if (distance < parameter.takeDistanceMonsters * 3) {
                        // play sound
                        when {
                            // The sound plays only on ticks where elapsedTime is a multiple of 11,
                            // while within three times the contact radius. The clip is picked by
                            // elapsedTime mod 3, so at 22 seconds "monster1" plays.
                            elapsedTime % 11 == 0L && parameter.isPlaySoundMonster -> {
                                EventBus.getDefault().post(PlaySoundEvent("monster" + elapsedTime % 3))
                            }
                        }
                    }
                    // move towards.
                    if (distance < parameter.monsterReactionDistance) {
                        // Same speed formulas as for animals. An unknown mode leaves 0.0, so the
                        // monster does not move.
                        var speedValue = 0.0
                        when (parameter.monsterSpeedMode) {
                            "constant" -> {
                                speedValue = parameter.monsterSpeedValue + 1.0
                            }
                            "inc" -> {
                                speedValue = (1.0 - distance / parameter.monsterReactionDistance.toDouble()) * parameter.monsterSpeedValue + 1
                            }
                            "dec" -> {
                                speedValue = ( distance / parameter.monsterReactionDistance.toDouble() ) * parameter.monsterSpeedValue + 1
                            }
                        }
                        val monsterMovement = 0.04 * speedValue
                        val targetLocation = routeEngine.steerToward(runObject, runLocation, monsterMovement, parameter.isWalkThruWallsMonsters)
                        // Update Location
                        runObject.lat = targetLocation.lat
                        runObject.lng = targetLocation.lng
                        addEvent(CSVHelper.formatUpdateRecord(startDate, elapsedTime, runObject))
                    }
                }
            }
        }
        // Additions and removals are applied after the loop, so runObjects is not modified while
        // it is being iterated.
        if (addObjects.size > 0) {
            runObjects.addAll(addObjects)
        }
        if (removeObjects.size > 0) {
            runObjects.removeAll(removeObjects.toSet())
        }
        // always update
        var color = "#33ffbb34"
        // Fallback radius and color for the fix record. Each nearest type below replaces them with
        // its own take distance and color.
        var distance = 50 // default
        if (nearestObject != null && DataStore.getCurrentParameter() != null) {
            when (nearestObject?.type) {
                "animal" -> {
                    distance = DataStore.getCurrentParameter().takeDistanceAnimals
                    color = "#3333b5e5"
                }
                "none" -> {
                    distance = 0
                    color = "#33ffbb34"
                }
                "path" -> {
                    distance = DataStore.getCurrentParameter().takeDistanceStars
                    color = "#3367B670"
                }
                "star" -> {
                    distance = DataStore.getCurrentParameter().takeDistanceStars
                    // keep default
                }
                "monster" -> {
                    distance = DataStore.getCurrentParameter().takeDistanceMonsters
                    color = "#33EC644E"
                }
            }
            // The fix record carries the nearest object's position, its take radius and a color
            // string.
            addEvent(CSVHelper.formatFixRecord(startDate, elapsedTime, nearestObject?.lat ?: 0.0, nearestObject?.lng ?: 0.0, distance, color))
        } else {
            // Without a nearest object, only the time is logged.
            addEvent(CSVHelper.formatFixOnlyRecord(startDate, elapsedTime))
        }
        // Runs after all pickups, so a collect target reached in this pass is reflected in the
        // status text immediately.
        updateStatusText()
    }

    enum class GameState {
        READY, PAUSED, RUNNING, FAILED, DONE
    }

    companion object {
        /**
         * Exposed as a static field, so Java callers read GameEngine.instance directly.
         */
        @JvmField
        val instance = GameEngine()
    }
}
