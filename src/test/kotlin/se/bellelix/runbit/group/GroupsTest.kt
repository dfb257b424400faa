/*
 * Drives the group screens: creating a group, its invite QR code, joining by scanning, renaming,
 * leaving, the group buttons, list updates and the camera permission flow. createGroup launches
 * the activity and makes a group from the friends tab. Later steps tap through the UI, read rows
 * with titles and follow the app state in DataStore. Rows that another player or the server would
 * add are written straight through db.
 */
package se.bellelix.runbit.group

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidmads.library.qrgenearator.QRGEncoder

import androidx.appcompat.app.AlertDialog
import androidx.camera.core.StandInCamera
import androidx.camera.view.PreviewView
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import se.bellelix.runbit.Launch
import se.bellelix.runbit.R
import se.bellelix.runbit.base.BaseActivity
import se.bellelix.runbit.base.BaseActivity.AppState
import se.bellelix.runbit.delegate.TabInterface
import se.bellelix.runbit.engine.DataStore

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GroupsTest {

    private lateinit var activity: BaseActivity

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    /** A tap a second after the last, as SClick lets only one through in its interval. */
    private fun tap(id: Int) = tap(view<View>(id))

    private fun tap(v: View) {
        // Idling a second on each side spaces taps apart and lets the click's work run before the
        // next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        v.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun titles(listId: Int): List<String> {
        Launch.idle()
        val list = view<RecyclerView>(listId)
        // Only rows currently laid out are read. Rows without a title view, such as the header,
        // are skipped by mapNotNull.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.title)?.text?.toString() }
    }

    /** A new player called [player] creates the group [name] and sees its member list. */
    private fun createGroup(player: String, name: String) {
        activity = Launch.activity()
        DataStore.setUsername(player)
        tap(R.id.tab_button_friends)
        tap(R.id.createView)
        view<EditText>(R.id.field_name).setText(name)
        tap(R.id.button_submit)
        // Creation goes through the database, so the test waits for the members screen with at
        // least one row.
        Launch.until { DataStore.getAppState() == AppState.GROUP_MEMBERS && titles(R.id.list).isNotEmpty() }
    }

    private fun inviteQr(): Bitmap {
        tap(R.id.invite_button)
        // The code is read from the image view's drawable, which must be a BitmapDrawable.
        return (view<ImageView>(R.id.image_qr).drawable as BitmapDrawable).bitmap
    }

    /** The groups tab's join button with the camera allowed, the camera seeing [frame]. */
    private fun scan(frame: Bitmap) {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        StandInCamera.frame = frame
        tap(R.id.joinView)
    }

    @Test
    fun createdGroupIsOnTheGroupsTab() {
        createGroup("Ann", "Trail Club")
        assertEquals(listOf("Ann"), titles(R.id.list))
        tap(R.id.close_button)
        Launch.until { titles(R.id.groupRecyclerView) == listOf("Trail Club") }
        assertEquals(AppState.TAB_GROUPS, DataStore.getAppState())
        // The subtitle joins the count with a fixed plural, so one member reads 1 members.
        assertEquals("1 members", view<TextView>(R.id.subtitle).text.toString())
    }

    @Test
    fun inviteQrCodeDecodesToTheGroupsLink() {
        createGroup("Ann", "Trail Club")
        val qr = inviteQr()
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // The bitmap's pixels go through ZXing's luminance source and binarizer to be decoded back
        // to text.
        val link = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        // The decoded link ends in the current group's key.
        assertEquals("https://app.example/join/" + DataStore.getCurrentGroup()!!.key, link)
    }

    @Test
    fun scanningTheInviteJoinsASecondPlayerWhoShowsInTheMemberList() {
        createGroup("Ann", "Trail Club")
        val qr = inviteQr()
        tap(R.id.button_close)
        tap(R.id.close_button)
        // Creating a second account makes the scan below come from a different user than the
        // group's creator.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bea@example.com", "secret")
        DataStore.setUsername("Bea")
        scan(qr)
        Launch.until { DataStore.getAppState() == AppState.GROUP_ASK_TO_JOIN }
        assertEquals("Trail Club", view<TextView>(R.id.join_group_name).text.toString())
        tap(R.id.join_group_button)
        // The joiner sees both names, creator first, once the join is written.
        Launch.until { titles(R.id.list) == listOf("Ann", "Bea") }
        // A member who joins by invite is not an admin.
        assertFalse(DataStore.getCurrentGroup()!!.admin)
    }

    @Test
    fun savedNameIsShownByTheSettings() {
        createGroup("Ann", "Trail Club")
        tap(R.id.tab_settings)
        // The name setting is the card inside select_view.
        tap(view<View>(R.id.select_view).findViewById(R.id.card))
        assertEquals(AppState.GROUP_CHANGE_NAME, DataStore.getAppState())
        view<EditText>(R.id.edit_text).setText("Hill Runners")
        tap(R.id.save_button)
        assertEquals(AppState.GROUP_SETTINGS, DataStore.getAppState())
        // Saving returns to the settings with the new name shown.
        assertEquals("Hill Runners", view<View>(R.id.select_view).findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun leavingTakesTheGroupOffTheGroupsTab() {
        createGroup("Ann", "Trail Club")
        tap(R.id.tab_settings)
        tap(R.id.button_leave_group)
        // Confirming the dialog leaves the group, and the empty view appears once the groups list
        // has no rows.
        tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        Launch.until { view<View>(R.id.emptyView).visibility == View.VISIBLE }
        assertEquals(AppState.TAB_GROUPS, DataStore.getAppState())
        assertEquals(emptyList<String>(), titles(R.id.groupRecyclerView))
    }

    private val db = FirebaseDatabase.getInstance().reference

    /** [name] in the current group, as a join writes it. */
    private fun join(name: String) = db.child("group-members/${DataStore.getCurrentGroup()!!.key}/$name").setValue(mapOf("name" to name))

    private fun header(list: Int) = view<RecyclerView>(list).getChildAt(0)

    @Test
    fun eachGroupButtonOpensItsScreen() {
        createGroup("Ann", "Trail Club")
        join("Bea")
        Launch.until { titles(R.id.list) == listOf("Ann", "Bea") }
        tap(header(R.id.list).findViewById<View>(R.id.invite_button))
        assertEquals(AppState.GROUP_INVITE, DataStore.getAppState())
        activity.close()
        Launch.idle()
        // Child 2 is the second member, after the header and the first member.
        tap(view<RecyclerView>(R.id.list).getChildAt(2).findViewById<View>(R.id.cardView))
        assertEquals("Bea", DataStore.getCurrentMember()!!.name)
        tap(R.id.members_button)
        assertEquals(AppState.GROUP_MEMBERS, DataStore.getAppState())
        activity.close()
        tap(R.id.settings_button)
        assertEquals(AppState.GROUP_SETTINGS, DataStore.getAppState())
        activity.selectTab(TabInterface.Tabs.GROUP)
        Launch.until { titles(R.id.groupRecyclerView).isNotEmpty() }
        tap(header(R.id.groupRecyclerView).findViewById<View>(R.id.create_button))
        assertEquals(AppState.GROUP_CREATE, DataStore.getAppState())
        activity.close()
        Launch.until { titles(R.id.groupRecyclerView).isNotEmpty() }
        tap(header(R.id.groupRecyclerView).findViewById<View>(R.id.scan_button))
        assertEquals(AppState.GROUP_SCAN, DataStore.getAppState())
    }

    /** What [list] announces while [change] is made and shown, as "kind first-row count". */
    private fun announced(list: Int, change: () -> Unit, shown: () -> Boolean) = ArrayList<String>().also { seen ->
        view<RecyclerView>(list).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { seen.add("insert $start $count") }
            override fun onItemRangeRemoved(start: Int, count: Int) { seen.add("remove $start $count") }
        })
        // The observer is registered before change runs, so it records every insert and remove
        // until shown turns true.
        change()
        Launch.until(shown)
    }

    /** Row 0 is the header: each list's rows are announced from row 1, the two old rows removed at once. */
    @Test
    fun listsAnnounceTheirRowsBelowTheirHeader() {
        createGroup("Ann", "Trail Club")
        val group = DataStore.getCurrentGroup()!!.key
        join("Bea")
        Launch.until { titles(R.id.list).size == 2 }
        val members = announced(R.id.list, { join("Cy") }) { titles(R.id.list).size == 3 }
        // Adding a third member first removes the two existing rows from position 1 in one event,
        // then inserts rows again. That makes four events in all, none at position 0, so the
        // header stays.
        assertEquals("remove 1 2", members.first())
        assertTrue(members.size == 4 && members.drop(1).all { it.startsWith("insert") && it.split(" ")[1] != "0" })

        val uid = FirebaseAuth.getInstance().uid!!
        activity.selectTab(TabInterface.Tabs.GROUP)
        // The second group is written to the user's own group index with created 2.
        db.child("users/$uid/groups/second").setValue(mapOf("name" to "Second", "created" to 2L))
        Launch.until { titles(R.id.groupRecyclerView).size == 2 }
        val groups = announced(R.id.groupRecyclerView, { db.child("users/$uid/groups/third").setValue(mapOf("name" to "Third", "created" to 3L)) }) {
            titles(R.id.groupRecyclerView).size == 3
        }
        // The groups list follows the same pattern as the members list: one removal of the two old
        // rows, then inserts below the header.
        assertEquals("remove 1 2", groups.first())
        assertTrue(groups.drop(1).all { it.startsWith("insert") && it.split(" ")[1] != "0" })

        // Newest first: the group made by the game's server now
        tap(view<RecyclerView>(R.id.groupRecyclerView).getChildAt(1))
        fun challenge(id: String) = db.child("group-challenges/$group/$id").setValue(mapOf("id" to id, "date" to 1L, "active" to true,
                "createdByName" to "Ann", "parameters" to mapOf("game" to "stars")))
        challenge("c1")
        challenge("c2")
        // Three items means the header plus the two challenges.
        Launch.until { view<RecyclerView>(R.id.challenges_list).adapter!!.itemCount == 3 }
        val challenges = announced(R.id.challenges_list, { challenge("c3") }) { view<RecyclerView>(R.id.challenges_list).adapter!!.itemCount == 4 }
        assertEquals("remove 1 2", challenges.first())
        assertTrue(challenges.drop(1).all { it.startsWith("insert") && it.split(" ")[1] != "0" })
    }

    @Test
    fun theGroupsScreensStopListeningOnceLeft() {
        createGroup("Ann", "Trail Club")
        val group = DataStore.getCurrentGroup()!!.key
        tap(R.id.tab_settings)
        tap(R.id.tab_challenges)
        // While the challenges tab is open, some listened path holds the group's key.
        assertTrue(Launch.listened().any { group in it })
        activity.selectTab(TabInterface.Tabs.HOME)
        Launch.idle()
        val uid = FirebaseAuth.getInstance().uid!!
        // After the home tab is selected, no listened path holds the group key or the user's group
        // index.
        assertEquals(emptyList<String>(), Launch.listened().filter { group in it || it.startsWith("users/$uid/groups") })
    }

    @Test
    fun aForeignQrCodeJoinsNothing() {
        activity = Launch.activity()
        // No group left from an earlier test in this process
        DataStore.clearCurrentGroup()
        tap(R.id.tab_button_friends)
        // The code holds a link to another site rather than a join link of this app.
        scan(QRGEncoder("https://example.org/join/abc", null, "TEXT_TYPE", 256).encodeAsBitmap())
        // Fifty rounds of idle and a short sleep give the scanner time to see the frame and reject
        // it.
        repeat(50) {
            Launch.idle()
            Thread.sleep(20)
        }
        // A preview bitmap shows that frames reached the camera view, so the missing group does
        // not come from a silent camera.
        assertTrue(view<PreviewView>(R.id.previewView_scan).bitmap != null)
        assertEquals(AppState.GROUP_SCAN, DataStore.getAppState())
        assertNull(DataStore.getCurrentGroup())
    }

    @Test
    fun afterARefusedCameraAskingAgainShowsTheSettingsDialog() {
        activity = Launch.activity()
        tap(R.id.tab_button_friends)
        tap(R.id.joinView)
        val request = shadowOf(activity).lastRequestedPermission
        // The denied result is handed to the activity as it would arrive after the permission
        // request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // With a rationale now due, the allow button shows the app's own dialog.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        tap(R.id.allow_camera_button)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.no_camera_permission_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        // The dialog's positive button opens the app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
