package se.bellelix.runbit.base

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.RequestParams
import com.tencent.mmkv.MMKV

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
import se.bellelix.runbit.engine.RouteEngine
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
import se.bellelix.runbit.location.MapsProjection
import se.bellelix.runbit.map.MapPoint
import se.bellelix.runbit.model.RunObject
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.model.firebase.FirebaseHistory
import se.bellelix.runbit.model.firebase.FirebaseScoreboard
import se.bellelix.runbit.model.firebase.FirebaseTeamChallengeData
import se.bellelix.runbit.model.firebase.FirebaseTeamData
import se.bellelix.runbit.model.firebase.FirebaseTeamMemberData
import se.bellelix.runbit.play.HistoryPreviewMapFragment
import se.bellelix.runbit.play.HistoryPreviewVideoFragment
import se.bellelix.runbit.play.PlayEditorActivityFragment
import se.bellelix.runbit.views.InputView
import se.bellelix.runbit.play.PlayModifyAnimalsFragment
import se.bellelix.runbit.play.PlayModifyCustomFragment
import se.bellelix.runbit.play.PlayModifyMonstersFragment
import se.bellelix.runbit.play.PlayModifyPathFragment
import se.bellelix.runbit.play.PlayModifyStarsFragment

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
        GROUP_LIVE_MAP
    }

    private val states = ArrayList<AppState>()

    lateinit var payment: Payment

    /** Made with the activity: its permission request must be registered before the activity starts. */
    val cameraPermissionManager = CameraPermissionManager(this, Manifest.permission.CAMERA)

    var routeEngine: RouteEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DataStore reads MMKV as soon as it is first used.
        MMKV.initialize(this)
        setContentView(R.layout.activity_base)
        payment = Payment(this, null)
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser == null) {
            auth.signInAnonymously().addOnCompleteListener { LoginAnonymousCallback(this).invoke(it.isSuccessful) }
        } else {
            LoginAnonymousCallback(this).invoke(true)
        }
    }

    private fun fragmentFor(state: AppState): Fragment? = when (state) {
        AppState.TAB_PLAY -> BaseTabPickActivityFragment()
        AppState.EDITOR -> PlayEditorActivityFragment()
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
        if (state.name.startsWith("TAB_")) {
            states.clear()
        }
        states.remove(state)
        states.add(state)
        DataStore.setAppState(state)
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitNow()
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

    /** Continue on a parameter screen. */
    override fun saveParameters(parameter: RunParameter) {
        DataStore.setCurrentParameter(parameter)
    }

    override fun showPlayStart() {
    }

    override fun selectTool(point: MapPoint, tool: PlayEditorActivityFragment.Tool) {
    }

    override fun undoAction() {
    }

    override fun redoAction() {
    }

    override fun clearMap() {
    }

    /** Replay of a custom run: the road tiles around its start, then the editor with its objects. */
    override fun startPlay(parameter: RunParameter, points: ArrayList<RunObject>, point: MapPoint) {
        DataStore.setCurrentParameter(parameter)
        DataStore.setActivitySource("PLAY")
        DataStore.setRouteEngineLocation(point.latitude, point.longitude)
        val engine = RouteEngine((MapsProjection.lngToPixelX(point.longitude, 256, 14) / 256).toLong(),
                (MapsProjection.latToPixelY(point.latitude, 256, 14) / 256).toLong(), 1)
        routeEngine = engine
        engine.downloadTiles(this, StartCustomRunCallback(point, points, this))
    }

    /** The pay buttons and the profile's premium row. */
    override fun finishPlay() {
        payment.launchPurchaseFlow()
    }

    override fun getPoints(): ArrayList<RunObject> = ArrayList()

    override fun hidePlayControls() {
    }

    override fun onPlayReady() {
    }

    override fun onPlayCancelled() {
    }

    // PermissionInterface

    override fun onPermissionDenied() {
    }

    // HistoryInterface

    /** Back from the video preview (also when it has no video, from its onCreateView) to the map preview. */
    override fun showHistoryLoading() {
        states.remove(AppState.HISTORY_VIDEO)
        window.decorView.post { goToState(AppState.HISTORY_MAP) }
    }

    /** The video button of the map preview. */
    override fun clearHistory() {
        goToState(AppState.HISTORY_VIDEO)
    }

    /** A row of the history tab: that run's map preview. */
    override fun showHistory(history: FirebaseHistory) {
        DataStore.setCurrentHistory(history)
        goToState(AppState.HISTORY_MAP)
    }

    /** Reads the shown run anew from histories/<uid>/<id> and shows its preview again. */
    override fun refreshHistory() {
        val shown = DataStore.getCurrentHistory() ?: return
        val ref = FirebaseDatabase.getInstance().getReference("histories").child(shown.user).child(shown.id)
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                ref.removeEventListener(this)
                val history = snapshot.getValue(FirebaseHistory::class.java) ?: return
                history.id = shown.id
                history.user = shown.user
                history.hasResult = snapshot.hasChild("complete") && snapshot.hasChild("collected") && snapshot.hasChild("time")
                DataStore.setCurrentHistory(history)
                goToState(states.lastOrNull() ?: AppState.HISTORY_MAP)
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    // ProfileInterface

    override fun showProfileName(name: String) {
    }

    /** The account button of the pick screen. */
    override fun showProfileLoading() {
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
    override fun logout() {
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
    override fun deleteProfile() {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    /** No user after sign-out: the player starts again anonymously on the home tab. */
    override fun openSettings() {
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener { LoginAnonymousCallback(this).invoke(it.isSuccessful) }
    }

    /** The link-account row: the player types an e-mail and a password to keep the account. */
    override fun saveProfile() {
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

    override fun updateScoreboard(scoreboard: FirebaseScoreboard) {
    }

    /** The groups tab's join button: scan an invite QR code. */
    override fun showLoading() {
        goToState(AppState.GROUP_SCAN)
    }

    /** A row of the groups tab: the group opens. */
    override fun showGroup(group: FirebaseTeamData) {
        DataStore.setCurrentGroup(group)
        goToState(AppState.GROUP_CHALLENGES)
    }

    /** The members button of a member's detail screen. */
    override fun showChallenges() {
        goToState(AppState.GROUP_MEMBERS)
    }

    override fun showMembers() {
    }

    override fun showSettings() {
    }

    /** The member list's invite button: the group's QR code. */
    override fun leaveGroup() {
        goToState(AppState.GROUP_INVITE)
    }

    /** The settings button of a member's detail screen. */
    override fun deleteGroup() {
        goToState(AppState.GROUP_SETTINGS)
    }

    /**
     * Submit on the new-group screen: the game's server makes the group named [string] with this
     * player as its admin; CreateGroupResponseHandler opens it, the way back leading to the groups tab.
     */
    override fun showError(string: String) {
        states.retainAll { it == AppState.TAB_GROUPS }
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener { token ->
            val client = AsyncHttpClient()
            client.addHeader("Authorization", "Bearer ${token.token}")
            val params = RequestParams("name", string, "username", DataStore.getUsername())
            client.post(this, "${Constants.serverUrl}/group/create", params, CreateGroupResponseHandler(string, this))
        }
    }

    override fun showChallengeDetail(challenge: FirebaseTeamChallengeData) {
    }

    override fun startRun(parameter: RunParameter) {
    }

    /** Leave, confirmed in the settings' dialog: the player's membership and copy of the group go. */
    override fun refreshGroup() {
        val group = DataStore.getCurrentGroup() ?: return
        val uid = FirebaseAuth.getInstance().uid ?: return
        val database = FirebaseDatabase.getInstance().reference
        database.child("group-members").child(group.key).child(uid).removeValue()
        database.child("users").child(uid).child("groups").child(group.key).removeValue()
        DataStore.clearCurrentGroup()
        goToState(AppState.TAB_GROUPS)
    }

    override fun openMemberList() {
    }

    override fun addChallenge(firebaseTeamChallengeData: FirebaseTeamChallengeData) {
    }

    /** The groups tab's create button. */
    override fun closeGroupEditor() {
        goToState(AppState.GROUP_CREATE)
    }

    /** Join on the ask-to-join screen: the player becomes a member and sees the members. */
    override fun updateGroup(firebaseTeamData: FirebaseTeamData) {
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
    override fun showToast(string: String) {
        val group = DataStore.getCurrentGroup() ?: return
        val uid = FirebaseAuth.getInstance().uid ?: return
        FirebaseDatabase.getInstance().reference.child("users").child(uid).child("groups").child(group.key)
            .child("name").setValue(string)
        DataStore.setCurrentGroup(group.apply { name = string })
        close()
    }

    /**
     * A join code seen by the scanner: the group it names (groups/<code>, recorded when it was
     * made) is offered on the ask-to-join screen, counting its members; an unknown code opens nothing.
     */
    override fun joinGroup(code: String) {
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
    override fun hideLoading() {
        goToState(AppState.GROUP_CHANGE_NAME)
    }

    /** The member list's leave button (members who are not admins). */
    override fun onGroupChanged() {
        refreshGroup()
    }

    /** A member's row in the admin's member list: the member's detail screen. */
    override fun addMember(firebaseTeamMemberData: FirebaseTeamMemberData) {
        DataStore.setCurrentMember(firebaseTeamMemberData)
        goToState(AppState.GROUP_MEMBER_DETAIL)
    }
}
