package se.bellelix.runbit.base

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.RequestParams
import com.sromku.simple.storage.SimpleStorage
import com.tencent.mmkv.MMKV

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import se.bellelix.runbit.Constants
import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.GroupInterface
import se.bellelix.runbit.delegate.HistoryInterface
import se.bellelix.runbit.delegate.PermissionInterface
import se.bellelix.runbit.delegate.PlayInterface
import se.bellelix.runbit.delegate.ProfileInterface
import se.bellelix.runbit.delegate.TabInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.engine.GameEngine
import se.bellelix.runbit.engine.MissionBuilder
import se.bellelix.runbit.engine.RouteEngine
import se.bellelix.runbit.group.GroupChallengeListFragment
import se.bellelix.runbit.group.GroupChallengeResultListFragment
import se.bellelix.runbit.group.GroupCreateChallengeListFragment
import se.bellelix.runbit.group.GroupCreateChallengeVideoFragment
import se.bellelix.runbit.group.GroupLiveMapFragment
import se.bellelix.runbit.group.GroupResultVideoFragment
import se.bellelix.runbit.helper.CSVHelper
import se.bellelix.runbit.group.GroupAskToJoinFragment
import se.bellelix.runbit.group.GroupChangeNameFragment
import se.bellelix.runbit.group.GroupCreateNewGroupFragment
import se.bellelix.runbit.group.GroupInviteFragment
import se.bellelix.runbit.group.GroupMemberDetailFragment
import se.bellelix.runbit.group.GroupMemberListFragment
import se.bellelix.runbit.group.GroupScanQRFragment
import se.bellelix.runbit.group.GroupSettingsFragment
import se.bellelix.runbit.helper.CameraPermissionManager
import se.bellelix.runbit.helper.Payment
import se.bellelix.runbit.helper.kalman.KalmanLocationManager
import se.bellelix.runbit.location.MapsProjection
import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.model.RunObject
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.model.event.EditorChangeEvent
import se.bellelix.runbit.model.event.GameEngineState
import se.bellelix.runbit.model.event.LocationEvent
import se.bellelix.runbit.model.event.PathEvent
import se.bellelix.runbit.model.event.PlaySoundEvent
import se.bellelix.runbit.model.firebase.FirebaseHistory
import se.bellelix.runbit.model.firebase.FirebaseLocation
import se.bellelix.runbit.model.firebase.FirebaseScoreboard
import se.bellelix.runbit.model.firebase.FirebaseTeamChallengeData
import se.bellelix.runbit.model.firebase.FirebaseTeamData
import se.bellelix.runbit.model.firebase.FirebaseTeamMemberData
import se.bellelix.runbit.model.firebase.RunActivityModel
import se.bellelix.runbit.play.BaseLoadFragment
import se.bellelix.runbit.play.HistoryPreviewMapFragment
import se.bellelix.runbit.play.HistoryPreviewVideoFragment
import se.bellelix.runbit.play.PlayActivityFragment
import se.bellelix.runbit.play.PlayAskForGPSFragment
import se.bellelix.runbit.play.PlayAskToPayLoggedInFragment
import se.bellelix.runbit.play.PlayAskToPayRegisterFragment
import se.bellelix.runbit.play.PlayAskToRestoreFragment
import se.bellelix.runbit.play.PlayAskToSaveFragment
import se.bellelix.runbit.play.PlayBuildMissionFragment
import se.bellelix.runbit.play.PlayEditorActivityFragment
import se.bellelix.runbit.play.PlayLoadMapFragment
import se.bellelix.runbit.play.PlayModifyAnimalsIngameFragment
import se.bellelix.runbit.play.PlayModifyCustomIngameFragment
import se.bellelix.runbit.play.PlayModifyMonstersIngameFragment
import se.bellelix.runbit.play.PlayModifyPathIngameFragment
import se.bellelix.runbit.play.PlayModifyStarsIngameFragment
import se.bellelix.runbit.play.PlayPreviewActivityFragment
import se.bellelix.runbit.play.PlayPreviewCantBuildFragment
import se.bellelix.runbit.play.PlaySaveActivityFragment
import se.bellelix.runbit.play.PlayWaitForGPSFragment
import se.bellelix.runbit.views.InputView
import se.bellelix.runbit.play.PlayModifyAnimalsFragment
import se.bellelix.runbit.play.PlayModifyCustomFragment
import se.bellelix.runbit.play.PlayModifyMonstersFragment
import se.bellelix.runbit.play.PlayModifyPathFragment
import se.bellelix.runbit.play.PlayModifyStarsFragment

import java.util.UUID

/**
 * The one activity: it shows each screen as a fragment in one container, keeps the screens it
 * went through so close() goes back one, and does the work the screens hand it through the
 * delegate interfaces. The interface methods are implemented by what their callers use them for,
 * which their names often do not tell.
 */
class BaseActivity : AppCompatActivity(), CloseInterface, GroupInterface, PlayInterface, HistoryInterface,
        ProfileInterface, TabInterface, PermissionInterface {

    /**
     * One value a screen. The names are stored by DataStore.setAppState, so they stay as spelled.
     */
    enum class AppState {
        NONE,
        TAB_PLAY,
        TAB_HISTORY,
        TAB_GROUPS,
        TAB_PROFILE,
        PLAY_PARAMETERS,
        PLAY_INGAME_PARAMETERS,
        PLAY_ASK_FOR_GPS,
        PLAY_WAIT_FOR_GPS,
        PLAY_LOAD_MAP,
        PLAY_BUILD_MISSION,
        PLAY_PREVIEW,
        PLAY_CANT_BUILD,
        EDITOR,
        PLAY_ASK_TO_BUY,
        PLAY_ACTIVITY,
        PLAY_ASK_TO_RESTORE,
        ASK_TO_SAVE_ACTIVITY,
        PLAY_SAVE,
        HISTORY_MAP,
        HISTORY_VIDEO,
        GROUP_CREATE,
        GROUP_SCAN,
        GROUP_ASK_TO_JOIN,
        GROUP_INVITE,
        GROUP_MEMBERS,
        GROUP_MEMBER_DETAIL,
        GROUP_SETTINGS,
        GROUP_CHANGE_NAME,
        GROUP_CHALLENGES,
        GROUP_CREATE_CHALLENGE,
        GROUP_CREATE_CHALLENGE_VIDEO,
        GROUP_CHALLENGES_DETAIL,
        GROUP_RESULT_VIDEO,
        GROUP_LIVE_MAP,
        LOADING
    }

    private val states = ArrayList<AppState>()

    lateinit var payment: Payment

    /** Made with the activity: its permission request must be registered before the activity starts. */
    val cameraPermissionManager = CameraPermissionManager(this, Manifest.permission.CAMERA)

    /** The road grid around the player, made when a mission's tiles load; PathUpdateCallback reads it. */
    var routeEngine: RouteEngine? = null

    /** The latest fix of this session; until one comes, a mission waits for it. */
    private var fix: MapPoint? = null

    private val locationManager by lazy { KalmanLocationManager(this) }
    private val locationListener = LocationUpdateListener()

    private val locationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startLocationUpdates()
            if (states.lastOrNull() == AppState.PLAY_ASK_FOR_GPS) {
                startMission()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DataStore reads MMKV as soon as it is first used.
        MMKV.initialize(this)
        setContentView(R.layout.activity_base)
        // A confirmed purchase on the pay screen checks again and goes on to the run.
        payment = Payment(this) {
            if (states.lastOrNull() == AppState.PLAY_ASK_TO_BUY) {
                Payment.validate(this, PasswordToBuyRouter(this))
            }
        }
        EventBus.getDefault().register(this)
        val lastState = DataStore.getAppState()
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser == null) {
            auth.signInAnonymously().addOnCompleteListener { LoginAnonymousCallback(this).invoke(it.isSuccessful); offerRestore(lastState) }
        } else {
            LoginAnonymousCallback(this).invoke(true)
            offerRestore(lastState)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        locationManager.removeUpdates(locationListener)
        ticker.removeCallbacks(tick)
        super.onDestroy()
    }

    /** A run the app left while it was going, with its log, is offered for restore. */
    private fun offerRestore(lastState: AppState) {
        val storage = SimpleStorage.getInternalStorage(this)
        if ((lastState == AppState.PLAY_ACTIVITY || lastState == AppState.PLAY_INGAME_PARAMETERS)
                && storage.isFileExist("runbit_tracks", "current") && storage.readFile("runbit_tracks", "current").isNotEmpty()) {
            goToState(AppState.PLAY_ASK_TO_RESTORE)
        }
    }

    private val ticker = Handler(Looper.getMainLooper())
    /** Each second of a running game: the clock, then the engine's work at the last stored fix. */
    private val tick = object : Runnable {
        override fun run() {
            val engine = GameEngine.instance
            engine.tick()
            val route = routeEngine
            if (route != null) {
                val at = DataStore.getCurrentLocation()
                engine.recordLocation(at)
                engine.updateObjects(DataStore.getCurrentParameter(), route)
                val nearest = engine.nearestObject
                if (nearest == null || at == null) {
                    EventBus.getDefault().post(PathEvent(ArrayList()))
                } else {
                    route.requestPath(MapsProjection.lngToPixelX(at.lng, 256, 14).toLong(), MapsProjection.latToPixelY(at.lat, 256, 14).toLong(),
                            MapsProjection.lngToPixelX(nearest.lng, 256, 14).toLong(), MapsProjection.latToPixelY(nearest.lat, 256, 14).toLong(),
                            PathUpdateCallback(this@BaseActivity))
                }
            }
            engine.notifyEventCount()
            if (engine.state == GameEngine.GameState.RUNNING) {
                ticker.postDelayed(this, 1000)
            }
        }
    }

    /** The engine ticks each second while it runs. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGameEngineState(event: GameEngineState) {
        ticker.removeCallbacks(tick)
        if (event.state == GameEngine.GameState.RUNNING) {
            ticker.postDelayed(tick, 1000)
        }
    }

    /** Every fix is stored for the screens and the run's next second; the first one ends the wait for GPS. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLocationEvent(event: LocationEvent) {
        DataStore.setCurrentLocation(event.lat, event.lng)
        writeLivePosition(event)
        val location = MapPoint(event.lat, event.lng)
        fix = location
        if (states.lastOrNull() == AppState.PLAY_WAIT_FOR_GPS) {
            loadMap(location)
        }
    }

    /** Plays the clip in res/raw named by the event. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPlaySoundEvent(event: PlaySoundEvent) {
        val id = resources.getIdentifier(event.id, "raw", packageName)
        if (id != 0) {
            MediaPlayer.create(this, id)?.apply {
                setOnCompletionListener { it.release() }
                start()
            }
        }
    }

    private var liveWritten = 0L

    /** While a challenge runs, the member's position for its live map (which shows entries under 30 s old). */
    private fun writeLivePosition(event: LocationEvent) {
        val challenge = DataStore.getCurrentChallenge()
        val uid = FirebaseAuth.getInstance().uid
        val now = Date().time
        if (DataStore.getAppState() != AppState.PLAY_ACTIVITY || !DataStore.getCurrentParameter().isChallenge
                || challenge?.id == null || uid == null || now - liveWritten < 10000) {
            return
        }
        liveWritten = now
        FirebaseDatabase.getInstance().reference.child("challenges").child(challenge.id).child(uid).setValue(mapOf(
                "name" to DataStore.getUsername(), "lat" to event.lat, "lng" to event.lng,
                "result" to GameEngine.instance.statusText, "created" to now))
    }

    override fun onStart() {
        super.onStart()
        startLocationUpdates()
    }

    private fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Smoothed GPS fixes reach onLocationEvent; without the permission nothing starts. */
    private fun startLocationUpdates() {
        if (hasLocationPermission()) {
            locationManager.requestLocationUpdates(KalmanLocationManager.UseProvider.GPS, 1000, 1, 2000, locationListener, true)
        }
    }

    private fun fragmentFor(state: AppState): Fragment? = when (state) {
        AppState.TAB_PLAY -> BaseTabPickActivityFragment()
        AppState.EDITOR -> PlayEditorActivityFragment()
        AppState.GROUP_CHALLENGES -> GroupChallengeListFragment()
        AppState.GROUP_CREATE_CHALLENGE -> GroupCreateChallengeListFragment()
        AppState.GROUP_CREATE_CHALLENGE_VIDEO -> GroupCreateChallengeVideoFragment()
        AppState.GROUP_CHALLENGES_DETAIL -> GroupChallengeResultListFragment()
        AppState.GROUP_RESULT_VIDEO -> GroupResultVideoFragment()
        AppState.GROUP_LIVE_MAP -> GroupLiveMapFragment()
        AppState.PLAY_ASK_FOR_GPS -> PlayAskForGPSFragment()
        AppState.PLAY_WAIT_FOR_GPS -> PlayWaitForGPSFragment()
        AppState.PLAY_LOAD_MAP -> PlayLoadMapFragment()
        AppState.PLAY_BUILD_MISSION -> PlayBuildMissionFragment()
        AppState.PLAY_PREVIEW -> PlayPreviewActivityFragment()
        AppState.PLAY_CANT_BUILD -> PlayPreviewCantBuildFragment()
        AppState.LOADING -> BaseLoadFragment()
        // An anonymous player is asked to register as well as to pay.
        AppState.PLAY_ASK_TO_BUY -> if (FirebaseAuth.getInstance().currentUser?.isAnonymous != false) {
            PlayAskToPayRegisterFragment()
        } else {
            PlayAskToPayLoggedInFragment()
        }
        AppState.TAB_GROUPS -> BaseTabGroupFragment()
        AppState.GROUP_CREATE -> GroupCreateNewGroupFragment()
        AppState.GROUP_SCAN -> GroupScanQRFragment()
        AppState.GROUP_ASK_TO_JOIN -> GroupAskToJoinFragment()
        AppState.GROUP_INVITE -> GroupInviteFragment()
        AppState.GROUP_MEMBERS -> GroupMemberListFragment()
        AppState.GROUP_MEMBER_DETAIL -> GroupMemberDetailFragment()
        AppState.GROUP_SETTINGS -> GroupSettingsFragment()
        AppState.GROUP_CHANGE_NAME -> GroupChangeNameFragment()
        AppState.TAB_PROFILE -> BaseTabProfileFragment()
        AppState.PLAY_PARAMETERS -> parametersFragment()
        AppState.TAB_HISTORY -> BaseTabHistoryFragment()
        AppState.HISTORY_MAP -> HistoryPreviewMapFragment()
        AppState.HISTORY_VIDEO -> HistoryPreviewVideoFragment()
        AppState.PLAY_ACTIVITY -> PlayActivityFragment()
        AppState.PLAY_INGAME_PARAMETERS -> when (DataStore.getCurrentParameter().game) {
            "monsters" -> PlayModifyMonstersIngameFragment()
            "animals" -> PlayModifyAnimalsIngameFragment()
            "path" -> PlayModifyPathIngameFragment()
            "custom" -> PlayModifyCustomIngameFragment()
            else -> PlayModifyStarsIngameFragment()
        }
        AppState.PLAY_ASK_TO_RESTORE -> PlayAskToRestoreFragment()
        AppState.ASK_TO_SAVE_ACTIVITY -> PlayAskToSaveFragment()
        AppState.PLAY_SAVE -> PlaySaveActivityFragment()
        else -> null
    }

    /** The settings screen of the stored parameter's game. */
    private fun parametersFragment(): Fragment? = when (DataStore.getCurrentParameter().game) {
        RunParameter.GAME_STARS -> PlayModifyStarsFragment()
        RunParameter.GAME_MONSTER -> PlayModifyMonstersFragment()
        RunParameter.GAME_ANIMAL -> PlayModifyAnimalsFragment()
        RunParameter.GAME_PATH -> PlayModifyPathFragment()
        RunParameter.GAME_CUSTOM -> PlayModifyCustomFragment()
        else -> null
    }

    /**
     * Shows the state's screen and stores the state; a tab starts the way back anew.
     */
    fun goToState(state: AppState) {
        val fragment = fragmentFor(state) ?: return
        hideOverlay()
        if (state.name.startsWith("TAB_")) {
            states.clear()
        }
        // Coming to the run from elsewhere than its own screens begins it, unless a restored run goes on.
        if (state == AppState.PLAY_ACTIVITY && state !in states && GameEngine.instance.state != GameEngine.GameState.RUNNING) {
            beginRun()
        }
        states.remove(state)
        states.add(state)
        DataStore.setAppState(state)
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitNow()
    }

    /** A new run: an empty log file, the engine started, the mission's objects logged. */
    private fun beginRun() {
        val storage = SimpleStorage.getInternalStorage(this)
        storage.createDirectory("runbit_tracks")
        storage.createFile("runbit_tracks", "current", "")
        val engine = GameEngine.instance
        engine.setStorage(storage)
        engine.start()
        DataStore.getCurrentMission()?.runObjects?.forEach { engine.addEvent(CSVHelper.formatObjectRecord(engine.startDate, 0, it)) }
    }

    override fun close() {
        if (states.size > 1) {
            states.removeAt(states.size - 1)
        }
        goToState(states.lastOrNull() ?: AppState.TAB_PLAY)
    }

    // TabInterface

    override fun selectTab(tab: TabInterface.Tabs) {
        when (tab) {
            TabInterface.Tabs.HOME -> goToState(AppState.TAB_PLAY)
            TabInterface.Tabs.HISTORY -> goToState(AppState.TAB_HISTORY)
            TabInterface.Tabs.GROUP -> goToState(AppState.TAB_GROUPS)
            TabInterface.Tabs.PROFILE -> goToState(AppState.TAB_PROFILE)
        }
    }

    override fun selectGroupTab(tab: TabInterface.GroupTabs) {
        when (tab) {
            TabInterface.GroupTabs.MEMBERS -> goToState(AppState.GROUP_MEMBERS)
            TabInterface.GroupTabs.CHALLENGES -> goToState(AppState.GROUP_CHALLENGES)
            TabInterface.GroupTabs.SETTINGS -> goToState(AppState.GROUP_SETTINGS)
        }
    }

    // PlayInterface

    /** A game tile or a replay: the parameter screens read the stored parameter. */
    override fun showParameters(parameter: RunParameter) {
        DataStore.setCurrentParameter(parameter)
        goToState(AppState.PLAY_PARAMETERS)
    }

    /** Continue on a parameter screen: on to the mission; on a new challenge's settings (pickChallengeGame), the challenge is written. */
    override fun saveParameters(parameter: RunParameter) {
        if (DataStore.getActivitySource() == "NEW_CHALLENGE") {
            return createChallenge(parameter, null)
        }
        DataStore.setCurrentParameter(parameter)
        when (states.lastOrNull()) {
            AppState.PLAY_INGAME_PARAMETERS -> close()
            else -> startMission()
        }
    }

    /**
     * Writes a new challenge of the current group, of [parameter] or of a saved run, with its own
     * challengeKey (its results' scoreboards/<challengeKey>), then shows the group's challenges.
     */
    private fun createChallenge(parameter: RunParameter, history: FirebaseHistory?) {
        val group = DataStore.getCurrentGroup() ?: return
        val database = FirebaseDatabase.getInstance().reference
        val ref = database.child("group-challenges").child(group.key).push()
        parameter.challengeKey = database.push().key
        val challenge = FirebaseTeamChallengeData().apply {
            date = Date().time
            active = true
            createdByName = DataStore.getUsername()
            ownerId = FirebaseAuth.getInstance().uid
            parameters = parameter
            objects = history?.objects
            fromHistory = history?.id
            previewImage = history?.video_thumbnail
            startLatitude = history?.startLatitude ?: 0.0
            startLongitude = history?.startLongitude ?: 0.0
        }
        ref.setValue(Gson().fromJson<HashMap<String, Any>>(Gson().toJson(challenge), ChallengeJsonMapType().type))
        DataStore.setActivitySource("PLAY")
        states.subList(states.indexOf(AppState.GROUP_CHALLENGES) + 1, states.size).clear()
        // From a saved run's preview, the way back from the group's challenges is the groups tab.
        if (states.isEmpty()) goToState(AppState.TAB_GROUPS)
        goToState(AppState.GROUP_CHALLENGES)
    }

    /**
     * The way to a mission: location permission, a first fix, the road tiles around the player,
     * then the mission built and previewed (a custom game goes to the editor instead). Each step
     * goes on only while its screen shows, so closing one cancels the rest.
     */
    private fun startMission() {
        val location = fix
        when {
            !hasLocationPermission() -> goToStep(AppState.PLAY_ASK_FOR_GPS)
            location == null -> goToStep(AppState.PLAY_WAIT_FOR_GPS)
            else -> loadMap(location)
        }
    }

    private val missionSteps = listOf(AppState.PLAY_ASK_FOR_GPS, AppState.PLAY_WAIT_FOR_GPS, AppState.PLAY_LOAD_MAP,
        AppState.PLAY_BUILD_MISSION, AppState.PLAY_PREVIEW, AppState.PLAY_CANT_BUILD, AppState.EDITOR)

    /** Shows a step of the way to a mission in place of the step before it. */
    private fun goToStep(state: AppState) {
        states.removeAll(missionSteps)
        goToState(state)
    }

    /** The road grid of the zoom-14 tiles around a point: the activity's route engine from now on. */
    private fun routeEngineAround(lat: Double, lng: Double): RouteEngine {
        val engine = RouteEngine((MapsProjection.lngToPixelX(lng, 256, 14) / 256).toLong(),
            (MapsProjection.latToPixelY(lat, 256, 14) / 256).toLong(), 1)
        routeEngine = engine
        return engine
    }

    private fun loadMap(center: MapPoint) {
        goToStep(AppState.PLAY_LOAD_MAP)
        val engine = routeEngineAround(center.latitude, center.longitude)
        DataStore.setRouteEngineLocation(center.latitude, center.longitude)
        // The application context: Glide drops the loads of an activity that is gone.
        engine.downloadTiles(applicationContext) {
            if (routeEngine === engine && states.lastOrNull() == AppState.PLAY_LOAD_MAP) {
                buildMission(engine, center)
            }
        }
    }

    private fun buildMission(engine: RouteEngine, center: MapPoint) {
        val parameter = DataStore.getCurrentParameter()
        if (parameter.game == "custom") {
            states.removeAll(missionSteps)
            // A custom challenge's objects (runChallenge) are its mission; a new custom game starts empty.
            val objects = if (DataStore.getActivitySource() == "CHALLENGE") DataStore.getCurrentMission()?.runObjects else null
            StartCustomRunCallback(center, objects ?: ArrayList(), this).invoke(engine)
            return
        }
        goToStep(AppState.PLAY_BUILD_MISSION)
        Thread {
            val mission = MissionBuilder.getInstance().buildMission(parameter, engine, center)
            runOnUiThread {
                if (states.lastOrNull() == AppState.PLAY_BUILD_MISSION) {
                    DataStore.setCurrentMission(mission)
                    goToStep(if (mission == null) AppState.PLAY_CANT_BUILD else AppState.PLAY_PREVIEW)
                }
            }
        }.start()
    }

    /** Restore on the restore prompt: the tiles around the run, then the engine from its log. */
    override fun restoreRun() {
        val storage = SimpleStorage.getInternalStorage(this)
        val lines = storage.readTextFile("runbit_tracks", "current").lines().filter { it.isNotEmpty() }.toTypedArray()
        val at = DataStore.getRouteEngineLocation() ?: return
        GameEngine.instance.setStorage(storage)
        val engine = routeEngineAround(at.lat, at.lng)
        // The prompt closes first; the tiles may all come from the cache at once.
        ticker.post { engine.downloadTiles(applicationContext, RestoreRouteCallback(lines, this)) }
    }

    /** An editor tap: the tool's object placed there, or for remove the nearest one within 30 m taken away. */
    override fun selectTool(point: MapPoint, tool: PlayEditorActivityFragment.Tool) {
        val mission = DataStore.getCurrentMission() ?: return
        val objects = mission.runObjects
        if (tool == PlayEditorActivityFragment.Tool.remove) {
            val nearest = objects.minByOrNull { it.mapPoint.distanceTo(point) }
            if (nearest == null || nearest.mapPoint.distanceTo(point) > 30) {
                return
            }
            objects.remove(nearest)
        } else {
            objects.add(RunObject(point.latitude, point.longitude, UUID.randomUUID().toString(), tool.name + "_1", tool.name))
        }
        DataStore.setCurrentMission(mission)
        EventBus.getDefault().post(EditorChangeEvent(if (tool == PlayEditorActivityFragment.Tool.remove)
            EditorChangeEvent.ChangeType.remove else EditorChangeEvent.ChangeType.add))
    }

    /** Start on the preview or the editor: the payment check decides between the pay screen and the run. */
    override fun startRun() {
        goToState(AppState.LOADING)
        Payment.validate(this) { display ->
            if (states.lastOrNull() == AppState.LOADING) {
                states.remove(AppState.LOADING)
                PasswordToPlayRouter(this).invoke(display)
            }
        }
    }

    /** Save on the save prompt: the history record, the log, a challenge's scoreboard entry; then the history tab. */
    override fun saveRun() {
        val uid = FirebaseAuth.getInstance().uid ?: return
        val engine = GameEngine.instance
        val parameter = DataStore.getCurrentParameter()
        val mission = DataStore.getCurrentMission()
        val fixes = engine.events.filter { it.startsWith("L,") }.map { it.split(",").let { f -> MapPoint(f[2].toDouble(), f[3].toDouble()) } }
        val history = FirebaseHistory().apply {
            parameters = parameter
            date = engine.startDate?.time ?: 0
            version = packageManager.getPackageInfo(packageName, 0).versionName
            type = parameter.game
            device = Build.MODEL
            time = engine.elapsedTime.toInt()
            total_distance = fixes.zipWithNext { a, b -> a.distanceTo(b) }.sum()
            startLatitude = mission?.start?.lat ?: 0.0
            startLongitude = mission?.start?.lng ?: 0.0
            collected = DataStore.getGameCollected()
            complete = engine.state == GameEngine.GameState.DONE
            objects = mission?.runObjects?.associateByTo(HashMap()) { it.id }
        }
        goToState(AppState.PLAY_SAVE)
        val record = FirebaseDatabase.getInstance().getReference("histories").child(uid).push()
        val key = record.key!!
        record.setValue(Gson().fromJson<HashMap<String, Any>>(Gson().toJson(history), SaveGameJsonMapType().type))
        val log = SimpleStorage.getInternalStorage(this).readFile("runbit_tracks", "current")
        FirebaseStorage.getInstance().getReference("history").child(uid).child(key).putBytes(log).addOnCompleteListener {
            if (parameter.isChallenge) {
                FirebaseDatabase.getInstance().getReference("scoreboards").child(parameter.challengeKey!!).child(uid).setValue(FirebaseScoreboard().apply {
                    id = key
                    name = DataStore.getUsername()
                    created = System.currentTimeMillis()
                    userId = uid
                    complete = history.complete
                    time = history.time
                    collected = history.collected
                })
            }
            goToState(AppState.TAB_HISTORY)
        }
    }

    /** Another mission around the player's latest position. */
    override fun rebuildMission() {
        DataStore.setCurrentMission(null)
        startMission()
    }

    /** Replay of a custom run: the road tiles around its start, then the editor with its objects. */
    override fun replayCustomRun(parameter: RunParameter, points: ArrayList<RunObject>, point: MapPoint) {
        DataStore.setCurrentParameter(parameter)
        DataStore.setActivitySource("PLAY")
        DataStore.setRouteEngineLocation(point.latitude, point.longitude)
        val engine = routeEngineAround(point.latitude, point.longitude)
        engine.downloadTiles(this, StartCustomRunCallback(point, points, this))
    }

    /** The pay buttons and the profile's premium row. */
    override fun buyPremium() {
        payment.launchPurchaseFlow()
    }

    /** The current mission's objects, built or placed in the editor. */
    override fun getPoints(): ArrayList<RunObject> = DataStore.getCurrentMission()?.runObjects ?: ArrayList()

    /** Discard on the restore prompt: the interrupted run's log goes. */
    override fun discardRun() {
        SimpleStorage.getInternalStorage(this).deleteFile("runbit_tracks", "current")
        close()
    }

    /** The run's end buttons: the run leaves the way back, and the save prompt follows. */
    override fun finishRun() {
        states.remove(AppState.PLAY_ACTIVITY)
        SaveGameCallback(this).invoke(GameEngine.instance.state == GameEngine.GameState.DONE)
    }

    /** The settings button of the preview, can't-build and editor screens. */
    override fun showGameSettings() {
        when (states.lastOrNull()) {
            AppState.PLAY_ACTIVITY -> goToState(AppState.PLAY_INGAME_PARAMETERS)
            else -> goToState(AppState.PLAY_PARAMETERS)
        }
    }

    // PermissionInterface

    /** The ask-for-GPS screen's button. */
    override fun requestPermission() {
        locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    // HistoryInterface

    /** Back from the video preview (also when it has no video, from its onCreateView) to the map preview. */
    override fun closeHistoryVideo() {
        states.remove(AppState.HISTORY_VIDEO)
        window.decorView.post { goToState(AppState.HISTORY_MAP) }
    }

    /** The video button of the map preview. */
    override fun showHistoryVideo() {
        goToState(AppState.HISTORY_VIDEO)
    }

    /** A row of the history tab: that run's map preview. */
    override fun showHistory(history: FirebaseHistory) {
        DataStore.setCurrentHistory(history)
        goToState(AppState.HISTORY_MAP)
    }

    /** The challenge button of both previews: a challenge of the shown run, which stays current. */
    override fun newChallengeFromHistory() {
        goToState(AppState.GROUP_CREATE_CHALLENGE_VIDEO)
    }

    // ProfileInterface

    override fun showProfileName(name: String) {
    }

    /** The account button of the pick screen. */
    override fun openProfile() {
        Payment.validate(this, ProfileTabCallback(this))
    }

    override fun resetProfile() {
    }

    override fun setProfileName(name: String) {
    }

    override fun hideProfileLoading() {
    }

    override fun showProfileEmail(email: String) {
    }

    /** The profile card: the typed name is stored under users/<uid>/name, which the profile shows. */
    override fun editProfileName() {
        val uid = FirebaseAuth.getInstance().uid ?: return
        val input = InputView(this)
        input.setup(getString(R.string.profile_name_hint), DataStore.getUsername(), InputType.TYPE_CLASS_TEXT, null)
        AlertDialog.Builder(this).setView(input).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    input.getContent().takeIf { it.isNotBlank() }?.let {
                        FirebaseDatabase.getInstance().reference.child("users").child(uid).child("name").setValue(it)
                    }
                }.show()
    }

    /** The settings row: this app's page in the system settings (its permissions). */
    override fun openAppSettings() {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    /** No user after sign-out: the player starts again anonymously on the home tab. */
    override fun restartAnonymously() {
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener { LoginAnonymousCallback(this).invoke(it.isSuccessful) }
    }

    /** The link-account row: the player types an e-mail and a password to keep the account. */
    override fun showLinkAccount() {
        val view = layoutInflater.inflate(R.layout.dialog_link_profile, null)
        val email = view.findViewById<InputView>(R.id.link_email)
        val password = view.findViewById<InputView>(R.id.link_password)
        email.setup(getString(R.string.profile_email_hint), DataStore.getInputEmail(),
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null)
        password.setup(getString(R.string.profile_password_hint), null,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, null)
        AlertDialog.Builder(this).setTitle(R.string.profile_link_account_title).setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ -> linkAccount(email.getContent(), password.getContent()) }
                .show()
    }

    /**
     * Links the anonymous account with the e-mail; an e-mail that has an account already signs in to
     * that account instead. Either way the payment check runs for the account, then the home tab shows.
     */
    private fun linkAccount(email: String, password: String) {
        DataStore.setInputEmail(email)
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if (user == null || email.isBlank() || password.isEmpty()) {
            return
        }
        user.linkWithCredential(EmailAuthProvider.getCredential(email, password)).addOnCompleteListener { linked ->
            if (linked.isSuccessful) {
                Payment.validate(this, PlayTabFromPasswordCallback(this))
            } else {
                auth.signInWithEmailAndPassword(email, password).addOnCompleteListener { signedIn ->
                    if (signedIn.isSuccessful) {
                        Payment.validate(this, PasswordPlayTabCallback(this))
                    } else {
                        Toast.makeText(this, signedIn.exception?.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    override fun showProfileError() {
    }

    // GroupInterface

    /** A result row: its video. */
    override fun showResultVideo(scoreboard: FirebaseScoreboard) {
        DataStore.setCurrentScoreboard(scoreboard)
        goToState(AppState.GROUP_RESULT_VIDEO)
    }

    /** The groups tab's join button: scan an invite QR code. */
    override fun showScanner() {
        goToState(AppState.GROUP_SCAN)
    }

    /** A row of the groups tab: the group opens. */
    override fun showGroup(group: FirebaseTeamData) {
        DataStore.setCurrentGroup(group)
        goToState(AppState.GROUP_CHALLENGES)
    }

    /** The members button of a member's detail screen. */
    override fun showMembers() {
        goToState(AppState.GROUP_MEMBERS)
    }

    /** The new-challenge buttons: pick its game; on a saved run's screen, the challenge of that run. */
    override fun newChallenge() {
        val history = DataStore.getCurrentHistory()
        if (states.lastOrNull() == AppState.GROUP_CREATE_CHALLENGE_VIDEO && history?.parameters != null) {
            return createChallenge(history.parameters, history)
        }
        goToState(AppState.GROUP_CREATE_CHALLENGE)
    }

    /** Remove on a result's video: the game's server removes that entry of the scoreboard. */
    override fun removeResult() {
        val scoreboard = DataStore.getCurrentScoreboard() ?: return
        val key = DataStore.getCurrentChallenge()?.parameters?.challengeKey ?: return
        val group = DataStore.getCurrentGroup() ?: return
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener { token ->
            states.remove(AppState.GROUP_RESULT_VIDEO)
            val client = AsyncHttpClient()
            client.addHeader("Authorization", "Bearer ${token.token}")
            showOverlay()
            val params = RequestParams("challengeKey", key, "userId", scoreboard.userId, "groupKey", group.key)
            client.post(this, "${Constants.serverUrl}/scoreboard/remove", params, RemoveScoreboardResponseHandler(this))
        }
    }

    /** Covers the screen while a call to the game's server runs. */
    private fun showOverlay() {
        findViewById<View>(R.id.loading_overlay).visibility = View.VISIBLE
    }

    /** Fades the loading overlay out; SwapGoneListener hides it at the end. */
    fun hideOverlay() {
        val overlay = findViewById<View>(R.id.loading_overlay)
        if (overlay.visibility == View.VISIBLE && overlay.animation == null) {
            overlay.startAnimation(AlphaAnimation(1f, 0f).apply {
                duration = 200
                setAnimationListener(SwapGoneListener(overlay, this@BaseActivity))
            })
        }
    }

    /** After a swap animation: the overlay rests without it. */
    fun resetViews() {
        findViewById<View>(R.id.loading_overlay).clearAnimation()
    }

    /** The member list's invite button: the group's QR code. */
    override fun showInvite() {
        goToState(AppState.GROUP_INVITE)
    }

    /** The settings button of a member's detail screen. */
    override fun showGroupSettings() {
        goToState(AppState.GROUP_SETTINGS)
    }

    /**
     * Submit on the new-group screen: the game's server makes the group named [name] with this
     * player as its admin; CreateGroupResponseHandler opens it, the way back leading to the groups tab.
     */
    override fun createGroup(name: String) {
        states.retainAll { it == AppState.TAB_GROUPS }
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener { token ->
            val client = AsyncHttpClient()
            client.addHeader("Authorization", "Bearer ${token.token}")
            showOverlay()
            val params = RequestParams("name", name, "username", DataStore.getUsername())
            client.post(this, "${Constants.serverUrl}/group/create", params, CreateGroupResponseHandler(name, this))
        }
    }

    /** Run on a challenge: its settings, and for a custom one its objects, go to the mission. */
    override fun runChallenge(challenge: FirebaseTeamChallengeData) {
        DataStore.setActivitySource("CHALLENGE")
        DataStore.setCurrentChallenge(challenge)
        if (challenge.parameters.game == RunParameter.GAME_CUSTOM) {
            DataStore.setCurrentMission(RunActivityModel(FirebaseLocation(challenge.startLatitude, challenge.startLongitude),
                    ArrayList(challenge.objects?.values ?: emptyList())))
        }
        saveParameters(challenge.parameters)
    }

    /** A game picked for a new challenge: its settings, whose continue writes the challenge. */
    override fun pickChallengeGame(parameter: RunParameter) {
        DataStore.setActivitySource("NEW_CHALLENGE")
        showParameters(parameter)
    }

    /** Leave, confirmed in the settings' dialog: the player's membership and copy of the group go. */
    override fun leaveGroup() {
        val group = DataStore.getCurrentGroup() ?: return
        val uid = FirebaseAuth.getInstance().uid ?: return
        val database = FirebaseDatabase.getInstance().reference
        database.child("group-members").child(group.key).child(uid).removeValue()
        database.child("users").child(uid).child("groups").child(group.key).removeValue()
        DataStore.clearCurrentGroup()
        goToState(AppState.TAB_GROUPS)
    }

    /** The live map of the current challenge. */
    override fun showLiveMap() {
        goToState(AppState.GROUP_LIVE_MAP)
    }

    /** A challenge row: its results. */
    override fun showChallengeResults(firebaseTeamChallengeData: FirebaseTeamChallengeData) {
        DataStore.setCurrentChallenge(firebaseTeamChallengeData)
        goToState(AppState.GROUP_CHALLENGES_DETAIL)
    }

    /** The groups tab's create button. */
    override fun showNewGroup() {
        goToState(AppState.GROUP_CREATE)
    }

    /** Join on the ask-to-join screen: the player becomes a member and sees the members. */
    override fun joinGroup(firebaseTeamData: FirebaseTeamData) {
        val uid = FirebaseAuth.getInstance().uid ?: return
        val database = FirebaseDatabase.getInstance().reference
        val member = FirebaseTeamMemberData().apply { name = DataStore.getUsername() }
        database.child("group-members").child(firebaseTeamData.key).child(uid).setValue(member)
        firebaseTeamData.admin = false
        database.child("users").child(uid).child("groups").child(firebaseTeamData.key).setValue(firebaseTeamData)
        DataStore.setCurrentGroup(firebaseTeamData)
        states.retainAll { it == AppState.TAB_GROUPS }
        goToState(AppState.GROUP_MEMBERS)
    }

    /** Save on the name editor: the group's name as the settings screen and the groups tab read it. */
    override fun renameGroup(name: String) {
        val group = DataStore.getCurrentGroup() ?: return
        val uid = FirebaseAuth.getInstance().uid ?: return
        FirebaseDatabase.getInstance().reference.child("users").child(uid).child("groups").child(group.key)
            .child("name").setValue(name)
        DataStore.setCurrentGroup(group.apply { this.name = name })
        close()
    }

    /**
     * A join code seen by the scanner: the group it names (groups/<code>, recorded when it was
     * made) is offered on the ask-to-join screen, counting its members; an unknown code opens nothing.
     */
    override fun askToJoin(code: String) {
        val database = FirebaseDatabase.getInstance().reference
        readOnce(database.child("groups").child(code)) { record ->
            val group = record.getValue(FirebaseTeamData::class.java) ?: return@readOnce
            readOnce(database.child("group-members").child(code)) { members ->
                group.key = code
                group.memberCount = members.children.count() + 1
                DataStore.setCurrentGroup(group)
                goToState(AppState.GROUP_ASK_TO_JOIN)
            }
        }
    }

    private fun readOnce(ref: DatabaseReference, read: (DataSnapshot) -> Unit) {
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                ref.removeEventListener(this)
                read(snapshot)
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /** The name card of the group settings: the name editor. */
    override fun showChangeName() {
        goToState(AppState.GROUP_CHANGE_NAME)
    }

    /** The member list's leave button (members who are not admins). */
    override fun leaveFromMemberList() {
        leaveGroup()
    }

    /** A member's row in the admin's member list: the member's detail screen. */
    override fun showMemberDetail(firebaseTeamMemberData: FirebaseTeamMemberData) {
        DataStore.setCurrentMember(firebaseTeamMemberData)
        goToState(AppState.GROUP_MEMBER_DETAIL)
    }
}
