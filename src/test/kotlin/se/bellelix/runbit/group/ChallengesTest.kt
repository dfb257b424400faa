/*
 * Drives the group challenge screens end to end through the launched activity and the Firebase
 * Realtime Database client. inGroup writes a new group's member row and user index row straight to
 * the database, then opens that group from the groups tab. create, openNewest, result and run
 * build challenges, scoreboard entries and runs through taps, and read fetches a database path
 * once to check what was stored. The GameEngine and DataStore singletons carry state between
 * steps, so readyEngine puts the engine back to READY before each test and closeApp destroys the
 * activity after it.
 */
package se.bellelix.runbit.group

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.tencent.mmkv.MMKV

import java.time.Duration
import java.util.BitSet
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock

import se.bellelix.runbit.Launch
import se.bellelix.runbit.R
import se.bellelix.runbit.base.BaseActivity
import se.bellelix.runbit.base.BaseTabHistoryFragment
import se.bellelix.runbit.delegate.TabInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.engine.GameEngine
import se.bellelix.runbit.location.MapsProjection
import se.bellelix.runbit.map.AnnotationData
import se.bellelix.runbit.model.RunObject
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.model.event.LocationEvent
import se.bellelix.runbit.model.firebase.FirebaseHistory
import se.bellelix.runbit.model.firebase.FirebaseScoreboard
import se.bellelix.runbit.model.firebase.FirebaseTeamChallengeData
import se.bellelix.runbit.play.PlayActivityFragment
import se.bellelix.runbit.play.PlayEditorActivityFragment
import se.bellelix.runbit.play.PlayPreviewActivityFragment

@RunWith(RobolectricTestRunner::class)
class ChallengesTest {
    private val db = FirebaseDatabase.getInstance().reference
    private val lat = 59.33
    private val lng = 18.06
    private lateinit var activity: BaseActivity
    private lateinit var uid: String
    private lateinit var groupKey: String

    /** A new player in a group (written as the game's server or a join writes it), opened from the groups tab. */
    private fun inGroup(admin: Boolean) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity = Launch.activity()
        uid = FirebaseAuth.getInstance().uid!!
        // A key made from nanoTime keeps each test's group apart from groups written by earlier
        // tests in the same process.
        groupKey = "g${System.nanoTime()}"
        db.child("group-members/$groupKey/$uid").setValue(mapOf("name" to "Me", "admin" to admin))
        // Both the member row and the user's own group index are written. The group is opened at
        // row 1 because row 0 of the list is its header.
        db.child("users/$uid/groups/$groupKey").setValue(mapOf("key" to groupKey, "name" to "Runners", "admin" to admin, "created" to 1L))
        tap(R.id.tab_button_friends)
        tap(row(R.id.groupRecyclerView, 1))
        assertTrue(shown() is GroupChallengeListFragment)
    }

    @Before
    fun readyEngine() {
        GameEngine.instance.changeState(GameEngine.GameState.READY)
    }

    @After
    fun closeApp() {
        Launch.controller.pause().stop().destroy()
    }

    private fun tap(view: View) {
        // The clock moves a second before each click so the tap is not dropped as coming within
        // the click interval of the last; idle() then runs the work the click queued.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        view.performClick()
        Launch.idle()
    }

    private fun tap(id: Int) = tap(activity.findViewById<View>(id))

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** Row [position] of a list, laid out. */
    private fun row(list: Int, position: Int): View {
        val recycler = activity.findViewById<RecyclerView>(list)
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView bind its rows. Before
        // layout no view holder exists and the !! would throw.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Row 0 is a header, so the number of data rows is one less than the adapter's count.
     */
    private fun rows(list: Int) = activity.findViewById<RecyclerView>(list).adapter!!.itemCount - 1

    private fun read(path: String): Any? {
        var value: Any? = null
        val ref = db.child(path)
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                value = snapshot.value
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        // The listener is attached, the looper is idled so a value arrives, and the listener is
        // removed so the path is not left listened to. A path with no data, or with none
        // delivered, gives null.
        ref.addValueEventListener(listener)
        Launch.idle()
        ref.removeEventListener(listener)
        return value
    }

    /** A new challenge: the new button, a game card, on its settings the [settings] taps, then continue. */
    private fun create(card: Int, play: Int, vararg settings: Int) {
        tap(R.id.group_info_add)
        tap(card)
        // Each settings id names a view whose inner card takes the tap.
        settings.forEach { tap(activity.findViewById<View>(it).findViewById<View>(R.id.card)) }
        tap(play)
    }

    /** The newest challenge's results. */
    private fun openNewest(): FirebaseTeamChallengeData {
        // The list is newest first below its header, so row 1 is the newest challenge. Opening it
        // makes it DataStore's current challenge.
        tap(row(R.id.challenges_list, 1))
        return DataStore.getCurrentChallenge()!!
    }

    /** An entry of the scoreboard as the run's save writes it, its id the saved run's. */
    private fun result(challenge: FirebaseTeamChallengeData, user: String, name: String, collected: Int) =
        db.child("scoreboards/${challenge.parameters.challengeKey}/$user").setValue(FirebaseScoreboard().apply {
            id = "run-$user"; this.name = name; userId = user; this.collected = collected; created = Date().time
        })

    @Test
    fun challengesAreCreatedFromAGameOrASavedRunAndListedNewestFirst() {
        inGroup(admin = false)
        create(R.id.card_stars, R.id.fragment_play)
        assertTrue(shown() is GroupChallengeListFragment)
        val stored = read("group-challenges/$groupKey") as Map<*, *>
        val (id, challenge) = stored.entries.single()
        val parameters = (challenge as Map<*, *>)["parameters"] as Map<*, *>
        assertEquals("stars", parameters["game"])
        assertTrue((parameters["challenge_key"] as String).length > 1)
        // The entry's database key and the parameters' challenge_key are distinct values, and
        // scoreboard entries are filed under the latter.
        assertNotEquals(id, parameters["challenge_key"])
        assertEquals(true, challenge["active"])
        assertEquals(uid, challenge["ownerId"])
        assertEquals(activity.getString(R.string.chat_title_stars), text(row(R.id.challenges_list, 1), R.id.challenge_title))

        // The 5 ms pause gives the second challenge a later time, so it sorts above the first.
        Thread.sleep(5)
        val run = challengeOfASavedCustomRun(59.331)
        assertEquals(2, rows(R.id.challenges_list))
        assertEquals(activity.getString(R.string.chat_title_custom), text(row(R.id.challenges_list, 1), R.id.challenge_title))
        val fromRun = openNewest()
        // The challenge made from the saved run records that run's key and copies its star's
        // position.
        assertEquals(run, fromRun.fromHistory)
        assertEquals(59.331, fromRun.objects["s1"]!!.lat, 1e-9)
        // Back from the group's challenges: the groups tab
        activity.close()
        // Two closes lead back from the challenge screens to the groups tab.
        activity.close()
        assertEquals(BaseActivity.AppState.TAB_GROUPS, DataStore.getAppState())
    }

    /**
     * A custom run with a star at [starLat] saved as the app saves runs; from the history tab, its preview's
     * challenge button and the challenge screen's action make it a challenge of the group. Its id.
     */
    private fun challengeOfASavedCustomRun(starLat: Double): String {
        val run = db.child("histories/$uid").push()
        // The history goes through Gson into a plain Map, so the stored field names are the ones
        // Gson writes for FirebaseHistory.
        run.setValue(Gson().fromJson(Gson().toJson(FirebaseHistory().apply {
            parameters = RunParameter().apply { game = RunParameter.GAME_CUSTOM }
            type = RunParameter.GAME_CUSTOM
            date = Date().time
            startLatitude = lat
            startLongitude = lng
            objects = hashMapOf("s1" to RunObject(starLat, lng, "s1", "star_1", "star"))
        }), Map::class.java))
        activity.close()
        tap(R.id.historyView)
        tap(row(R.id.historyRecyclerView, 0))
        // The preview's first action button opens the challenge screen, whose card_action adds the
        // challenge to the current group.
        tap(R.id.button_action_1)
        assertTrue(shown() is GroupCreateChallengeVideoFragment)
        tap(R.id.card_action)
        assertTrue(shown() is GroupChallengeListFragment)
        return run.key!!
    }

    @Test
    fun resultsAreSortedByTheChallengesSortingKeyWithTheMembersOwnMarked() {
        inGroup(admin = false)
        create(R.id.card_stars, R.id.fragment_play, R.id.mode_timelimit)
        val challenge = openNewest()
        assertEquals(activity.getString(R.string.group_run_game_title_star), text(activity.window.decorView, R.id.game_title))
        assertEquals(challenge.parameters.getSubtitle(activity), text(activity.window.decorView, R.id.game_subtitle))
        // A member who is not admin gets no end button.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.admin_end_view).visibility)
        result(challenge, uid, "Me", 7)
        // The pause keeps the two created times distinct. The entry with 7 collected is then
        // listed above the one with 4.
        Thread.sleep(5)
        result(challenge, "ann", "Ann", 4)
        Launch.idle()
        assertEquals(2, rows(R.id.challengeRecyclerView))
        val first = row(R.id.challengeRecyclerView, 1)
        val second = row(R.id.challengeRecyclerView, 2)
        assertEquals(listOf("Me", "7"), listOf(text(first, R.id.title), text(first, R.id.result_text)))
        assertEquals(listOf("Ann", "4"), listOf(text(second, R.id.title), text(second, R.id.result_text)))
        // The player's own row shows its name in the path colour and other rows in the plain list
        // colour. The result box takes the stars game colour.
        assertEquals(activity.getColor(R.color.path), first.findViewById<TextView>(R.id.title).currentTextColor)
        assertEquals(activity.getColor(R.color.listTextColor), second.findViewById<TextView>(R.id.title).currentTextColor)
        assertEquals(activity.getColor(R.color.stars), (first.findViewById<View>(R.id.result_view).background as ColorDrawable).color)
    }

    private fun answerDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        Launch.idle()
    }

    @Test
    fun anAdminEndsAndThenDeletesAChallengeAfterTheDialog() {
        inGroup(admin = true)
        create(R.id.card_monsters, R.id.startButton)
        val challenge = openNewest()
        tap(R.id.admin_end_view)
        // Refusing the dialog leaves the challenge active.
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(true, read("group-challenges/$groupKey/${challenge.id}/active"))
        tap(R.id.admin_end_view)
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        // Confirming ends the challenge: active turns false and the active card hides.
        assertEquals(false, read("group-challenges/$groupKey/${challenge.id}/active"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.active_card).visibility)
        // Once the challenge has ended, admin_start_view offers deletion. Confirming removes the
        // whole entry and returns to an empty list.
        tap(R.id.admin_start_view)
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertNull(read("group-challenges/$groupKey/${challenge.id}"))
        assertTrue(shown() is GroupChallengeListFragment)
        assertEquals(0, rows(R.id.challenges_list))
    }

    @Test
    fun aResultOpensItsVideoWithItsScoreAndSharesIt() {
        inGroup(admin = false)
        create(R.id.card_stars, R.id.fragment_play, R.id.mode_timelimit)
        val challenge = openNewest()
        result(challenge, uid, "Me", 7)
        Launch.idle()
        tap(row(R.id.challengeRecyclerView, 1))
        assertTrue(shown() is GroupResultVideoFragment)
        assertEquals("7", text(activity.window.decorView, R.id.group_result_score))
        assertEquals("Me", text(activity.window.decorView, R.id.group_result_name))
        // The video loads in its own time, so the test waits until its view is shown before
        // sharing.
        Launch.until { activity.findViewById<View>(R.id.group_result_video_view).visibility == View.VISIBLE }
        tap(R.id.group_result_share)
        Launch.until { shadowOf(activity).peekNextStartedActivity() != null }
        // The started activity is a chooser, with the send intent itself carried in EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("video/mp4", share.type)
        assertEquals("#runbit - https://app-site.example", share.getStringExtra(Intent.EXTRA_TEXT))
        // Besides the text, the share carries a stream extra.
        assertTrue(share.hasExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun aMemberRemovesTheirResultThroughTheGamesServer() {
        inGroup(admin = false)
        create(R.id.card_stars, R.id.fragment_play, R.id.mode_timelimit)
        val challenge = openNewest()
        result(challenge, uid, "Me", 7)
        result(challenge, "ann", "Ann", 4)
        Launch.idle()
        tap(row(R.id.challengeRecyclerView, 1))
        tap(R.id.group_leave_button)
        // Removal completes later, so the test waits for the results list to come back.
        Launch.until { shown() is GroupChallengeResultListFragment }
        assertNull(read("scoreboards/${challenge.parameters.challengeKey}/$uid"))
        assertNull(DataStore.getCurrentScoreboard())
        // Only the other member's entry remains, at row 1 under the header.
        assertEquals(listOf(1, "Ann"), listOf(rows(R.id.challengeRecyclerView), text(row(R.id.challengeRecyclerView, 1), R.id.title)))
    }

    /**
     * Run on the challenge's results, then the mission's way with a first fix (roads cached around it),
     * and start: the player paid (Payment's cache, written as its server check does).
     */
    private fun run(challenge: FirebaseTeamChallengeData) {
        // Every cell is open, written under the zoom 14 keys of the 3 by 3 tiles round the start
        // as routeEngineAround does, so the mission needs no download.
        val road = BitSet(65536).apply { set(0, 65536) }.toByteArray()
        val x = (MapsProjection.lngToPixelX(lng, 256, 14) / 256).toLong()
        val y = (MapsProjection.latToPixelY(lat, 256, 14) / 256).toLong()
        for (tx in x - 1..x + 1) for (ty in y - 1..y + 1) MMKV.defaultMMKV().encode("14x${tx}x${ty}", road)
        // paid_by holds this user's uid and paid_on the current time.
        activity.getSharedPreferences("RUNBIT_PAID", Context.MODE_PRIVATE).edit().putString("paid_by", uid).putLong("paid_on", Date().time).commit()
        // The start button sits in row 0, the header of the results list.
        tap(row(R.id.challengeRecyclerView, 0).findViewById<View>(R.id.start_challenge_button))
        assertEquals("CHALLENGE", DataStore.getActivitySource())
        assertEquals(challenge.parameters.challengeKey, DataStore.getCurrentParameter().challengeKey)
        // The posted LocationEvent gives the mission its first fix.
        EventBus.getDefault().post(LocationEvent(lat, lng))
        Launch.until { shown() is PlayPreviewActivityFragment || shown() is PlayEditorActivityFragment }
        // Depending on the game, a preview or an editor screen opens first, each with its own
        // start button.
        tap(if (shown() is PlayEditorActivityFragment) R.id.button_start_card else R.id.start_play)
        Launch.until { shown() is PlayActivityFragment }
    }

    @Test
    fun aChallengeRunsSavedResultShowsInTheResults() {
        inGroup(admin = false)
        create(R.id.card_stars, R.id.fragment_play, R.id.mode_timelimit)
        run(openNewest())
        tap(R.id.pauseButton)
        tap(R.id.backToMainButtonA)
        tap(R.id.save_button)
        assertTrue(shown() is BaseTabHistoryFragment)
        tap(R.id.groupView)
        tap(row(R.id.groupRecyclerView, 1))
        openNewest()
        // Nothing was collected, so the saved result reads 0 under the player's name.
        assertEquals(listOf(DataStore.getUsername(), "0"), row(R.id.challengeRecyclerView, 1).let { listOf(text(it, R.id.title), text(it, R.id.result_text)) })
    }

    /** The live players' markers, by name. */
    private fun livePlayers(): Set<String> {
        val map = (shown() as GroupLiveMapFragment).mapView
        // Each annotation carries its AnnotationData as JSON. Only those of type LIVE_PLAYER
        // count, and they are collected by id.
        return map.annotations.managers.flatMap { (it as PointAnnotationManager).annotations }
            .map { Gson().fromJson(it.getData(), AnnotationData::class.java) }
            .filter { it.type.name == "LIVE_PLAYER" }.map { it.id }.toSet()
    }

    @Test
    fun theLiveMapShowsMembersRunningNowAndDropsStalePositions() {
        inGroup(admin = false)
        challengeOfASavedCustomRun(lat + 0.001)
        val challenge = openNewest()
        run(challenge)
        // The mission copies the saved run, so its only object is s1.
        assertEquals(listOf("s1"), DataStore.getCurrentMission()!!.runObjects.map { it.id })
        EventBus.getDefault().post(LocationEvent(lat, lng))
        Launch.idle()
        // During a challenge run each fix is written under challenges, then the challenge id, then
        // the user, with lat among its fields.
        assertEquals(lat, (read("challenges/${challenge.id}/$uid") as Map<*, *>)["lat"])
        // Meanwhile the group's screens, as from a tab bar
        activity.selectTab(TabInterface.Tabs.GROUP)
        Launch.idle()
        tap(row(R.id.groupRecyclerView, 1))
        openNewest()
        db.child("challenges/${challenge.id}/ann").setValue(mapOf("name" to "Ann", "lat" to 59.34, "lng" to 18.07, "created" to Date().time))
        // One other player is fresh and one reported 45 s ago. Only the fresh one appears next to
        // this player on the map.
        db.child("challenges/${challenge.id}/bo").setValue(mapOf("name" to "Bo", "lat" to 59.35, "lng" to 18.08, "created" to Date().time - 45000))
        tap(R.id.inactive_card)
        assertEquals(setOf(uid, "ann"), livePlayers())
        assertEquals("2", text(activity.window.decorView, R.id.live_number))
        // Aging the fresh entry to 31 s drops it as well, so a position 31 s old is already
        // treated as stale.
        db.child("challenges/${challenge.id}/ann/created").setValue(Date().time - 31000)
        Launch.idle()
        assertEquals(setOf(uid), livePlayers())
        assertEquals("1", text(activity.window.decorView, R.id.live_number))
        // Left for the home tab, the challenge's screens listen no more
        activity.selectTab(TabInterface.Tabs.HOME)
        Launch.idle()
        // Launch.listened lists the database paths still listened to. None may mention the
        // challenge's id or key once its screens are left.
        assertEquals(emptyList<String>(), Launch.listened().filter { challenge.id in it || challenge.parameters.challengeKey!! in it })
    }
}
