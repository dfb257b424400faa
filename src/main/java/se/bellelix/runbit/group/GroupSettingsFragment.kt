/*
 * Shows the current group's settings screen: a SelectView titled with the user's name in that
 * group, three tab buttons, a leave button and a close button. Clicks are passed to the hosting
 * activity through CloseInterface, TabInterface and GroupInterface, which are cast from the
 * context in onAttach. While the view exists, a Firebase listener on
 * users/<uid>/groups/<groupKey>/name keeps both the title and the DataStore username in step,
 * falling back to the session name when no string is stored. Between onStart and onStop the
 * fragment is registered on EventBus, so a ProfileNameEvent can also change the title.
 */
package se.bellelix.runbit.group

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import hk.ids.gws.android.sclick.SClick
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.GroupInterface
import se.bellelix.runbit.delegate.TabInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.model.event.ProfileNameEvent
import se.bellelix.runbit.views.SelectView

class GroupSettingsFragment : CacheFragment() {

    private var closeInterface: CloseInterface? = null
    private var tabInterface: TabInterface? = null
    private var groupInterface: GroupInterface? = null
    private var nameRef: DatabaseReference? = null
    private var nameListener: ValueEventListener? = null

    var selectView: SelectView? = null
        private set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The casts run in order, and the first one that fails skips the rest. Those interfaces
        // then stay null, and the null checks further down turn their clicks into no-ops.
        try {
            closeInterface = context as CloseInterface
            tabInterface = context as TabInterface
            groupInterface = context as GroupInterface
        } catch (ignored: ClassCastException) {
        }
    }

    override fun onStart() {
        super.onStart()
        // This is paired with unregistering in onStop, so ProfileNameEvent is delivered only while
        // the fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_group_settings, container, false)
        val group = DataStore.getCurrentGroup()

        selectView = v.findViewById(R.id.select_view)
        if (selectView != null) {
            // The first title is the cached group name, or empty when there is no current group.
            // The Firebase listener below replaces it once the per-user name arrives.
            selectView!!.bind(group?.name ?: "",
                    getString(R.string.group_username_required),
                    BitmapFactory.decodeResource(resources, R.drawable.generic_profile)
            ) { view -> onSelectViewClick(view) }
        }

        v.findViewById<View>(R.id.button_leave_group)
                .setOnClickListener { view -> onLeaveButtonClick(view) }

        v.findViewById<View>(R.id.button_close)
                .setOnClickListener { view -> onCloseButtonClick(view) }

        v.findViewById<View>(R.id.tab_challenges)
                .setOnClickListener { view -> onChallengesTabClick(view) }
        v.findViewById<View>(R.id.tab_members)
                .setOnClickListener { view -> onMembersTabClick(view) }
        v.findViewById<View>(R.id.tab_settings)
                .setOnClickListener { view -> onSettingsTabClick(view) }

        // The listener is attached only when there is both a signed-in user and a current group;
        // otherwise the title keeps the cached group name.
        val uid = FirebaseAuth.getInstance().uid
        if (uid != null && group != null) {
            nameRef = FirebaseDatabase.getInstance("https://YOUR_DATABASE.firebaseio.com/")
                    .reference
                    .child("users").child(uid)
                    .child("groups").child(group.key)
                    .child("name")
            // addValueEventListener fires once with the current value and again on every change,
            // until it is removed in onDestroyView.
            nameListener = nameRef!!.addValueEventListener(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            // A missing or non-string value falls back to the session name, so
                            // each callback sets the DataStore username one way or the other.
                            if (dataSnapshot.exists() && dataSnapshot.value is String) {
                                val name = dataSnapshot.value as String
                                DataStore.setUsername(name)

                                if (selectView != null) selectView!!.setTitle(name)
                            } else {
                                val name = DataStore.getSessionName()
                                DataStore.setUsername(name)
                                if (selectView != null) selectView!!.setTitle(name)
                            }
                        }
                        override fun onCancelled(databaseError: DatabaseError) {}
                    })
        }

        return v
    }

    override fun onDestroyView() {
        // nameRef and nameListener are set together, so removing the listener here stops callbacks
        // from reaching a SelectView whose view has been destroyed.
        nameListener?.let { nameRef?.removeEventListener(it) }
        super.onDestroyView()
    }

    private fun onChallengesTabClick(view: View) {
        openTab(TabInterface.GroupTabs.CHALLENGES)
    }

    private fun onMembersTabClick(view: View) {
        openTab(TabInterface.GroupTabs.MEMBERS)
    }

    private fun onSettingsTabClick(view: View) {
        openTab(TabInterface.GroupTabs.SETTINGS)
    }

    private fun onLeaveButtonClick(view: View) {
        // A false result from SClick.check drops the click; only a true result opens the dialog.
        if (!SClick.check(SClick.BUTTON_CLICK)) {
        } else {
            showLeaveDialog()
        }
    }

    private fun onCloseButtonClick(view: View) {
        closeParent()
    }

    private fun onSelectViewClick(view: View) {
        notifyGroupTapped()
    }

    private fun showLeaveDialog() {
        // Only the positive button is wired to code here, through confirmLeaveGroup; the negative
        // button and cancelling run nothing in this class.
        MaterialStyledDialog.Builder(getContext())
                .setTitle(R.string.dialog_title_leave)
                .setDescription(R.string.dialog_message_leave)
                .setPositiveText(R.string.leave_confirm)
                .setNegativeText(R.string.leave_cancel)
                .setCancelable(true)
                .onPositive(this@GroupSettingsFragment::confirmLeaveGroup)
                .show()
    }

    /**
     * Both dialog arguments are ignored, and the only effect is asking the host to leave the
     * group.
     */
    private fun confirmLeaveGroup(materialDialog: MaterialDialog, dialogAction: DialogAction) {
        if (groupInterface != null) groupInterface!!.leaveGroup()
    }

    /**
     * This resets the title to the cached group name, which can overwrite a name set by the
     * Firebase listener until that listener fires again.
     */
    override fun refreshData() {
        super.refreshData()
        val group = DataStore.getCurrentGroup()
        if (selectView != null) selectView!!.setTitle(group?.name ?: "")
    }

    fun closeParent() {
        if (closeInterface != null) closeInterface!!.close()
    }

    private fun openTab(tab: TabInterface.GroupTabs?) {
        if (tab != null && tabInterface != null) tabInterface!!.selectGroupTab(tab)
    }

    private fun notifyGroupTapped() {
        if (groupInterface != null) groupInterface!!.showChangeName()
    }

    /**
     * This is delivered on the main thread because it updates a view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ProfileNameEvent) {
        selectView!!.setTitle(event.name)
    }
}
