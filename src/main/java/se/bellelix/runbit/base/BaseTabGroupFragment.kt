/*
 * Shows the signed-in user's groups in a list kept in sync with a realtime database, under a
 * bottom tab bar and buttons to join or create a group. onCreateView wires the views and adapter,
 * reads the current uid, then calls reloadGroups, which attaches groupsListener to
 * users/<uid>/groups. Each data change rebuilds the adapter's team list from the snapshot's
 * children and updates the loading and empty views. Tab and group actions go to the host context
 * through the interfaces captured in onAttach, which runs before onCreateView. onDestroyView
 * detaches the listener so callbacks stop touching the destroyed layout.
 */
package se.bellelix.runbit.base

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
import se.bellelix.runbit.adapter.TeamOverviewAdapter
import se.bellelix.runbit.delegate.GroupInterface
import se.bellelix.runbit.delegate.TabInterface
import se.bellelix.runbit.delegate.TabInterface.Tabs
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.model.firebase.FirebaseTeamData

class BaseTabGroupFragment : CacheFragment() {
    /**
     * Set from the host context in onAttach; if the first cast there fails, neither listener is
     * set and calls through them do nothing.
     */
    private var tabListener: TabInterface? = null
    private var groupListener: GroupInterface? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Kept so the same listener can be detached from this node before re-attaching or when the
     * view goes away.
     */
    private var groupsRef: DatabaseReference? = null
    private var adapter: TeamOverviewAdapter? = null
    private var userId: String? = null
    private var loadingView: View? = null
    private var emptyView: View? = null

    /**
     * A single instance, so the remove and add calls always refer to the same listener object.
     */
    private val groupsListener = object : ValueEventListener {
        // A refused read ends the loading: the list shows empty.
        override fun onCancelled(databaseError: DatabaseError) {
            loadingView?.visibility = View.GONE
            emptyView?.visibility = View.VISIBLE
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (!dataSnapshot.exists()) {
                emptyView?.visibility = View.VISIBLE
            } else {
                emptyView?.visibility = View.GONE
            }

            // A value listener delivers the whole node on every change, so the list is cleared and
            // fully rebuilt each time rather than patched.
            adapter?.teams?.clear()
            dataSnapshot.children.forEach { child ->

                try {
                    // Serializing the raw map value and parsing it back maps fields onto
                    // FirebaseTeamData by name; a child that fails to convert is logged and
                    // skipped so the others still show.
                    val json = Gson().toJson(child.value)
                    val team = Gson().fromJson(json, FirebaseTeamData::class.java)
                    // The key is the child's node name, which is not part of its value.
                    team.key = child.key
                    adapter?.teams?.add(team)
                } catch (e: Exception) {
                    Log.d("holmberg", "exeception" + e.message)
                }
            }

            // Emptiness depends on the teams actually parsed: three children that all fail to
            // convert give size 0 and show the empty view even though the snapshot exists.
            emptyView?.visibility =
                if (adapter?.teams?.size() == 0) View.VISIBLE else View.GONE

            loadingView?.visibility = View.GONE
            // Notified once after all adds, so the list redraws a single time.
            adapter?.notifyDataSetChanged()
        }
    }

    private fun reloadGroups() {
        // Without a signed-in user nothing is attached and the loading view stays visible.
        if (userId == null) {
            return
        }

        // Cleared at once so entries from an earlier load are not shown while the new data is
        // pending.
        adapter?.teams?.clear()
        adapter?.notifyDataSetChanged()

        // Detaching from the old node first stops its updates from also reaching the shared
        // listener.
        groupsRef?.removeEventListener(groupsListener)

        val firebaseDatabase = FirebaseDatabase.getInstance("https://team-store.example/")
        groupsRef = firebaseDatabase.reference
            .child("users")
            .child(userId!!)
            .child("groups")
            .ref
        // The listener fires once with the current data and again on every change until it is
        // removed.
        groupsRef?.addValueEventListener(groupsListener)
    }

    private fun selectTab(tab: Tabs) {
        tabListener?.selectTab(tab)
    }

    private fun openCreateGroup() {
        groupListener?.showNewGroup()
    }

    private fun openJoinGroup() {
        groupListener?.showScanner()
    }

    private fun onHomeClick(view: View?) {
        selectTab(Tabs.HOME)
    }

    private fun onHistoryClick(view: View?) {
        selectTab(Tabs.HISTORY)
    }

    private fun onGroupClick(view: View?) {
        selectTab(Tabs.GROUP)
    }

    private fun onProfileClick(view: View?) {
        selectTab(Tabs.PROFILE)
    }

    private fun onJoinClick(view: View?) {
        openJoinGroup()
    }

    private fun onCreateClick(view: View?) {
        openCreateGroup()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            tabListener = context as TabInterface
            groupListener = context as GroupInterface
        } catch (castException: ClassCastException) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.tab_group, container, false)

        loadingView = view.findViewById(R.id.loadingIndicator)
        loadingView?.visibility = View.VISIBLE
        emptyView = view.findViewById(R.id.emptyView)
        emptyView?.visibility = View.GONE

        recyclerView = view.findViewById(R.id.groupRecyclerView)
        // groupListener is already set here because onAttach precedes onCreateView.
        adapter = TeamOverviewAdapter(requireContext(), groupListener)
        recyclerView?.adapter = adapter

        val homeBtn: View = view.findViewById(R.id.homeView)
        val historyBtn: View = view.findViewById(R.id.historyView)
        val groupBtn: View = view.findViewById(R.id.groupView)
        val profileView: View = view.findViewById(R.id.profileView)

        homeBtn.setOnClickListener { onHomeClick(it) }
        historyBtn.setOnClickListener { onHistoryClick(it) }
        groupBtn.setOnClickListener { onGroupClick(it) }
        profileView.setOnClickListener { onProfileClick(it) }

        val joinView: View = view.findViewById(R.id.joinView)
        joinView.setOnClickListener { onJoinClick(it) }
        val createView: View = view.findViewById(R.id.createView)
        createView.setOnClickListener { onCreateClick(it) }

        // Null when nobody is signed in, which makes reloadGroups return early.
        userId = FirebaseAuth.getInstance().uid

        reloadGroups()

        return view
    }

    override fun onDestroyView() {
        groupsRef?.removeEventListener(groupsListener)
        super.onDestroyView()
    }
}
