/*
 * Lists the members of the current group in a RecyclerView, read live from a realtime database
 * node keyed by the group's key. loadTeamData reads the signed-in uid and the current group,
 * configures the adapter for that user and admin state, and then subscribes. It runs from
 * onCreateView and again on refreshData. Each database change replaces the adapter's list and
 * switches between the loading, empty and list states. Tabs, invite and close only forward to
 * listeners supplied by the hosting context.
 */
package se.bellelix.runbit.group

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson

import se.bellelix.runbit.R
import se.bellelix.runbit.adapter.TeamMemberAdapter
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.GroupInterface
import se.bellelix.runbit.delegate.TabInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.model.firebase.FirebaseTeamMemberData

class GroupMemberListFragment : CacheFragment() {

	private var closeListener: CloseInterface? = null
	private var tabListener: TabInterface? = null
	private var groupListener: GroupInterface? = null
	private var recyclerView: RecyclerView? = null
	private var membersRef: DatabaseReference? = null
	private var adapter: TeamMemberAdapter? = null
	private var userId: String? = null
	private var teamKey: String? = null
	private var loadingView: View? = null
	private var emptyView: View? = null
	private var settingsTab: View? = null
    private var membersTab: View? = null
    private var challengesTab: View? = null

	// Data
	private fun loadTeamData() {
		userId = FirebaseAuth.getInstance().uid
        DataStore.getCurrentGroup()?.let { group ->
			teamKey = group.key
			adapter!!.setCurrentUserId(userId)
			adapter!!.setManageMode(group.admin)
            // Only admins see the settings tab.
            settingsTab!!.visibility = if (group.admin) View.VISIBLE else View.GONE
		}

		subscribeMembers()
	}

	// Action
	private fun onInviteClick() {
		groupListener?.showInvite()
	}

	// Bottom Tabs
	private fun handleChallengesTab(view: View) {
		selectTab(TabInterface.GroupTabs.CHALLENGES)
	}

	private fun handleMembersTab(view: View) {
		selectTab(TabInterface.GroupTabs.MEMBERS)
	}

	private fun handleSettingsTab(view: View) {
		selectTab(TabInterface.GroupTabs.SETTINGS)
	}

	// Action
	private fun handleInviteClick(view: View) {
		onInviteClick()
	}

	private fun handleCloseClick(view: View) {
		closeScreen()
	}

	// Data
	private fun subscribeMembers() {
		// Without a signed-in user or a group key, nothing is subscribed and the loading view
		// shown in onCreateView stays visible.
		if (userId == null || teamKey == null) {
			return
		} else {
			membersRef?.removeEventListener(membersListener)
			// A reference's key is its last path segment, which is the group key. The list is
			// cleared only when switching to a different group, so the old group's members never
			// show under the new one, while a resubscribe to the same group keeps the rows until
			// fresh data arrives.
			if (membersRef?.key != teamKey) {
				adapter?.members?.clear()
				adapter?.notifyDataSetChanged()
			}
			membersRef = FirebaseDatabase.getInstance("https://groups-database-placeholder.firebaseio.com/").reference.child("group-members").child(teamKey!!).ref
			membersRef?.addValueEventListener(membersListener)
		}
	}

	private val membersListener = object : ValueEventListener {
		// A refused read ends the loading: the list shows empty.
		override fun onCancelled(databaseError: DatabaseError) {
			// A refused read also ends the loading state.
			loadingView?.visibility = View.GONE
			emptyView?.visibility = View.VISIBLE
		}

		override fun onDataChange(dataSnapshot: DataSnapshot) {
			if (!dataSnapshot.exists()) {
				emptyView?.visibility = View.VISIBLE
			} else{
				emptyView?.visibility = View.GONE
			}
			adapter?.members?.clear()
			for (snapshot in dataSnapshot.children) {
				try {
					val json = Gson().toJson(snapshot.value)
					val data = Gson().fromJson(json, FirebaseTeamMemberData::class.java)
					data.id = snapshot.key
					adapter?.members?.add(data)
				} catch (e: Exception) {
					Log.d("appdebug", "exeception${e.message}")
				}
			}
			// Emptiness is judged by the rows that actually converted. For example, three children
			// with one failing to parse give two rows and the empty view stays hidden.
			emptyView?.visibility = if (adapter!!.members.size() != 0) {
				View.GONE
			} else {
				View.VISIBLE
			}
			loadingView?.visibility = View.GONE
			adapter?.notifyDataSetChanged()
		}
	}

	private fun selectTab(tab: TabInterface.GroupTabs?) {
		if (tab != null) {
			tabListener?.selectGroupTab(tab)
		}
	}

	override fun refreshData() {
		super.refreshData()
		loadTeamData()
	}

	// Activity
	fun closeScreen() {
		closeListener?.close()
	}

	/**
	 * A context missing any one of the three interfaces stops the casts at that point, leaving
	 * that listener and the ones after it null.
	 */
	override fun onAttach(context: Context) {
		super.onAttach(context)
		try {
			closeListener = context as CloseInterface
			tabListener = context as TabInterface
			groupListener = context as GroupInterface
		} catch (e: ClassCastException) {
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_group_member_list, container, false)
		loadingView = view.findViewById(R.id.loading_view)
		loadingView?.visibility = View.VISIBLE

		emptyView = view.findViewById(R.id.empty_view)
		emptyView?.visibility = View.GONE
		recyclerView = view.findViewById(R.id.list)
		// groupListener is set in onAttach, which runs before this, and is passed to the adapter.
		adapter = TeamMemberAdapter(requireContext(), groupListener)
		recyclerView?.adapter = adapter
		challengesTab = view.findViewById(R.id.tab_challenges)
		challengesTab?.setOnClickListener { handleChallengesTab(it) }
		membersTab = view.findViewById(R.id.tab_members)
		membersTab?.setOnClickListener { handleMembersTab(it) }
		settingsTab = view.findViewById(R.id.tab_settings)
		settingsTab?.setOnClickListener { handleSettingsTab(it) }

		view.findViewById<View>(R.id.invite_button).setOnClickListener { handleInviteClick(it) }
		view.findViewById<View>(R.id.close_button).setOnClickListener { handleCloseClick(it) }

		// Data
		loadTeamData()

		return view
	}

	override fun onDestroyView() {
		// Detaches the member listener so updates stop after the view is gone, and
		// subscribeMembers attaches a fresh one on the next view.
		membersRef?.removeEventListener(membersListener)
		super.onDestroyView()
	}
}
