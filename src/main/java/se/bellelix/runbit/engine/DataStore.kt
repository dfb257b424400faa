/*
 * Keeps the current selections, run settings, game counters and last positions in one process-wide
 * MMKV store, so they outlast the screen that set them. Group, challenge, history, member and
 * scoreboard objects are written as Gson JSON and parsed again on every read. The mission and run
 * parameter also have memory fields that their getters check first. Locations are saved as decimal
 * strings with a millisecond timestamp. resetGame zeroes the game counters and stamps a new start
 * time.
 */
package se.bellelix.runbit.engine

import com.google.gson.Gson
import com.tencent.mmkv.MMKV

import java.util.Date
import java.util.Random

import org.greenrobot.eventbus.EventBus

import se.bellelix.runbit.base.BaseActivity
import se.bellelix.runbit.model.RunLocation
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.model.event.ProfileNameEvent
import se.bellelix.runbit.model.firebase.FirebaseHistory
import se.bellelix.runbit.model.firebase.FirebaseScoreboard
import se.bellelix.runbit.model.firebase.FirebaseTeamChallengeData
import se.bellelix.runbit.model.firebase.FirebaseTeamData
import se.bellelix.runbit.model.firebase.FirebaseTeamMemberData
import se.bellelix.runbit.model.firebase.RunActivityModel

object DataStore {

    /**
     * Every key below shares this one default instance, so key names must stay distinct across
     * setters.
     */
    private val store = MMKV.defaultMMKV()

    /**
     * A suffix from 0 to 999 is chosen once when the object is first used. It stays fixed for the
     * process but differs after a restart, and getUsername falls back to it.
     */
    private val sessionName: String = "Runbit_" + Random().nextInt(1000)

    /**
     * Memory caches that their getters check before the store; the other values have no cache.
     */
    private var currentMission: RunActivityModel? = null
    private var currentParameter: RunParameter? = null

    fun setCurrentMission(mission: RunActivityModel?) {
        currentMission = mission
        var json: String? = null
        // A null mission clears the cache and passes null to putString instead of JSON.
        if (mission != null) {
            json = Gson().toJson(currentMission)
        }
        store.putString("CURRENT_MISSION", json)
    }

    /**
     * Gson writes a null argument as the JSON text null, so the key stays present and the getter
     * parses it back to null. The same holds for the group, history, member and scoreboard
     * setters.
     */
    fun setCurrentChallenge(data: FirebaseTeamChallengeData?) {
        store.putString("CURRENT_CHALLENGE", Gson().toJson(data))
    }

    fun setCurrentGroup(data: FirebaseTeamData?) {
        store.putString("CURRENT_GROUP", Gson().toJson(data))
    }

    fun setCurrentHistory(history: FirebaseHistory?) {
        store.putString("CURRENT_HISTORY", Gson().toJson(history))
    }

    /**
     * Coordinates are stored via toString, for example 59.3 becomes "59.3". The time is in
     * milliseconds since the epoch.
     */
    fun setCurrentLocation(lat: Double, lng: Double) {
        store.putString("CURRENT_LAT", lat.toString())
        store.putString("CURRENT_LNG", lng.toString())
        store.putLong("CURRENT_TIME", Date().time)
    }

    fun setCurrentMember(data: FirebaseTeamMemberData?) {
        store.putString("CURRENT_MEMBER", Gson().toJson(data))
    }

    /**
     * Sets the cache too, so later getCurrentParameter calls return this same object.
     */
    fun setCurrentParameter(parameters: RunParameter) {
        currentParameter = parameters
        store.putString("CURRENT_PARAMETER", Gson().toJson(parameters))
    }

    fun setCurrentScoreboard(scoreboard: FirebaseScoreboard?) {
        store.putString("CURRENT_SCOREBOARD", Gson().toJson(scoreboard))
    }

    fun setGameGlobal(seconds: Long) {
        store.putLong("GAME_GLOBAL", seconds)
    }

    fun setGameLocal(seconds: Long) {
        store.putLong("GAME_LOCAL", seconds)
    }

    fun setGpsActive(enabled: Boolean) {
        store.putBoolean("GPS_ACTIVE", enabled)
    }

    fun setInputEmail(email: String?) {
        store.putString("APP_INPUT_EMAIL", email)
    }

    fun setRouteEngineLocation(lat: Double, lng: Double) {
        store.putString("ROUTE_ENGINE_LAT", lat.toString())
        store.putString("ROUTE_ENGINE_LNG", lng.toString())
        store.putLong("ROUTE_ENGINE_TIME", Date().time)
    }

    fun setAppState(state: BaseActivity.AppState) {
        store.putString("APP_STATE", state.toString())
    }

    /**
     * username must be non-null, because the !! throws before anything is stored. The event is
     * posted before the new name is written.
     */
    fun setUsername(username: String?) {
        EventBus.getDefault().post(ProfileNameEvent(username!!))
        store.putString("APP_USERNAME", username)
    }

    fun clearCurrentChallenge() {
        store.removeValueForKey("CURRENT_CHALLENGE")
    }

    fun clearCurrentGroup() {
        store.removeValueForKey("CURRENT_GROUP")
    }

    fun clearCurrentMember() {
        store.removeValueForKey("CURRENT_MEMBER")
    }

    fun clearCurrentScoreboard() {
        store.removeValueForKey("CURRENT_SCOREBOARD")
    }

    /**
     * Removing all three keys makes getRouteEngineLocation return null until the next
     * setRouteEngineLocation.
     */
    fun clearRouteEngineLocation() {
        store.removeValueForKey("ROUTE_ENGINE_LAT")
        store.removeValueForKey("ROUTE_ENGINE_LNG")
        store.removeValueForKey("ROUTE_ENGINE_TIME")
    }

    /**
     * The key must match the one setActivitySource writes; the result is PLAY when nothing is
     * stored.
     */
    fun getActivitySource(): String? {
        return store.getString("APP_ACTIVTY_SOURCE", "PLAY")
    }

    fun getGameCollected(): Int {
        return store.decodeInt("GAME_COLLECTED", 0)
    }

    /**
     * Fills the cache from the store only while it is empty. After one successful read, later
     * calls skip the store until setCurrentMission replaces the cache.
     */
    fun getCurrentMission(): RunActivityModel? {
        if (currentMission == null) {
            if (store.containsKey("CURRENT_MISSION")) {
                val json = store.getString("CURRENT_MISSION", null)
                currentMission = Gson().fromJson(json, RunActivityModel::class.java)
            }
        }
        return currentMission
    }

    fun getCurrentChallenge(): FirebaseTeamChallengeData? {
        if (!store.containsKey("CURRENT_CHALLENGE")) {
            return null
        }
        val json = store.decodeString("CURRENT_CHALLENGE")
        return Gson().fromJson(json, FirebaseTeamChallengeData::class.java)
    }

    fun getCurrentGroup(): FirebaseTeamData? {
        if (!store.containsKey("CURRENT_GROUP")) {
            return null
        }
        val json = store.decodeString("CURRENT_GROUP")
        return Gson().fromJson(json, FirebaseTeamData::class.java)
    }

    fun getCurrentHistory(): FirebaseHistory? {
        if (!store.containsKey("CURRENT_HISTORY")) {
            return null
        }
        val json = store.decodeString("CURRENT_HISTORY")
        return Gson().fromJson(json, FirebaseHistory::class.java)
    }

    /**
     * Needs both keys, and both strings must parse as doubles. For example, "59.33" and "18.06"
     * give RunLocation(59.33, 18.06). Any parse failure is caught and yields null.
     */
    fun getCurrentLocation(): RunLocation? {
        if (store.containsKey("CURRENT_LAT") && store.containsKey("CURRENT_LNG")) {
            try {
                val lat = store.decodeString("CURRENT_LAT", "")!!
                    .toDouble()
                val lng = store.decodeString("CURRENT_LNG", "")!!
                    .toDouble()
                return RunLocation(lat, lng)
            } catch (ignored: Exception) { }
        }
        return null
    }

    fun getCurrentMember(): FirebaseTeamMemberData? {
        if (!store.containsKey("CURRENT_MEMBER")) {
            return null
        }
        val json = store.decodeString("CURRENT_MEMBER")
        return Gson().fromJson(json, FirebaseTeamMemberData::class.java)
    }

    /**
     * Checks the memory value first, then the stored JSON, then falls back to a new RunParameter.
     * The parsed value is not cached, so without a prior setCurrentParameter each call returns a
     * fresh object.
     */
    fun getCurrentParameter(): RunParameter {
        if (currentParameter != null) {
            return currentParameter!!
        }
        if (!store.containsKey("CURRENT_PARAMETER")) {
            return RunParameter()
        }
        val json = store.decodeString("CURRENT_PARAMETER")
        return Gson().fromJson(json, RunParameter::class.java)
    }

    fun getCurrentScoreboard(): FirebaseScoreboard? {
        if (!store.containsKey("CURRENT_SCOREBOARD")) {
            return null
        }
        val json = store.decodeString("CURRENT_SCOREBOARD")
        return Gson().fromJson(json, FirebaseScoreboard::class.java)
    }

    fun getGameGlobal(): Long {
        return store.decodeLong("GAME_GLOBAL", 0)
    }

    fun getGameLocal(): Long {
        return store.decodeLong("GAME_LOCAL", 0)
    }

    /**
     * Milliseconds stamped by resetGame; 0 if resetGame has not run.
     */
    fun getGameStartTime(): Long {
        return store.decodeLong("GAME_START_TIME", 0)
    }

    fun getInputEmail(): String? {
        return store.getString("APP_INPUT_EMAIL", "")
    }

    fun getSessionName(): String {
        return sessionName
    }

    fun getRouteEngineLocation(): RunLocation? {
        if (store.containsKey("ROUTE_ENGINE_LAT") && store.containsKey("ROUTE_ENGINE_LNG")) {
            try {
                val lat = store.decodeString("ROUTE_ENGINE_LAT", "")!!
                    .toDouble()
                val lng = store.decodeString("ROUTE_ENGINE_LNG", "")!!
                    .toDouble()
                return RunLocation(lat, lng)
            } catch (ignored: Exception) { }
        }
        return null
    }

    /**
     * Falls back to this process's session name, for example Runbit_42, when no username is saved.
     */
    fun getUsername(): String? {
        return store.getString("APP_USERNAME", sessionName)
    }

    /**
     * Zeroes the collected count and both time totals, then stamps the start time with the current
     * milliseconds.
     */
    fun resetGame() {
        store.putInt("GAME_COLLECTED", 0)
        store.putLong("GAME_GLOBAL", 0)
        store.putLong("GAME_LOCAL", 0)
        store.putLong("GAME_START_TIME", Date().time)
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not an AppState constant name.
     * A missing key gives NONE.
     */
    fun getAppState(): BaseActivity.AppState {
        if (store.containsKey("APP_STATE")) {
            val stateName = store.getString("APP_STATE",
                    BaseActivity.AppState.NONE.toString())!!
            return BaseActivity.AppState.valueOf(stateName)
        }
        return BaseActivity.AppState.NONE
    }

    fun setActivitySource(source: String?) {
        store.putString("APP_ACTIVTY_SOURCE", source)
    }

    fun setGameCollected(collected: Int) {
        store.putInt("GAME_COLLECTED", collected)
    }
}
