/*
 * Lists the challenges of the current group from a realtime Firebase database and offers tab
 * switching, creating a challenge and closing, all passed on to host delegates cast in onAttach.
 * onCreateView builds the views and adapter, then refreshTeamState reads the signed-in user and
 * the group key and calls subscribeChallenges. That method moves one shared ValueEventListener to
 * the group's child under "group-challenges". Each delivery rebuilds the adapter's items and sets
 * the loading and empty views. refreshData repeats this refresh, and onDestroyView detaches the
 * listener.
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
import se.bellelix.runbit.adapter.TeamChallengeAdapter
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.GroupInterface
import se.bellelix.runbit.delegate.TabInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.model.firebase.FirebaseTeamChallengeData

class GroupChallengeListFragment : CacheFragment() {

    private var closeListener : CloseInterface? = null
    private var tabListener : TabInterface? = null
    private var groupListener : GroupInterface? = null

    private var challengeList : RecyclerView? = null
    private var challengesRef : DatabaseReference? = null

    private var adapter : TeamChallengeAdapter? = null


    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A failed cast stops the later ones, so the delegates after it stay null.
            closeListener = context as CloseInterface
            tabListener = context as TabInterface
            groupListener = context as GroupInterface
        } catch (e: ClassCastException) {
        }
    }

    private fun subscribeChallenges() {

        // Without a signed-in user or a group key no listener is attached, and the progress view
        // stays visible, since only the listener hides it.
        if (userId == null || teamKey == null)
            return

        // Detaching from the previous reference first keeps the same listener from staying
        // attached to an old path.
        challengesRef?.removeEventListener(challengesListener)

        // Drop the old items when there is no reference yet or it points to another group
        if (challengesRef?.key != teamKey) {
            // Refreshing for the same group keeps the current items until new data arrives, while
            // switching groups blanks the list at once. This works because the reference's key is
            // the last path segment, which is the team key.
            adapter?.items?.clear()
            adapter?.notifyDataSetChanged()
        }

        challengesRef = FirebaseDatabase.getInstance("https://database.example/")
            .getReference()
            .child("group-challenges")
            .child(teamKey!!)
            .getRef()

        // Firebase delivers the current value once after the listener is added, then again on each
        // change.
        challengesRef?.addValueEventListener(challengesListener)
    }

    private var progressView : View? = null

    private var emptyView : View? = null

    private var settingsTab : View? = null
    private var membersTab : View? = null
    private var challengesTab : View? = null

    private var teamKey : String? = null
    private var userId : String? = null
    /**
     * Held in a field so that the same instance can be removed in subscribeChallenges and
     * onDestroyView.
     */
    private val challengesListener = object : ValueEventListener {

        // A refused read ends the loading: the list shows empty.
        override fun onCancelled(databaseError: DatabaseError) {
            progressView?.visibility = View.GONE
            emptyView?.visibility = View.VISIBLE
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {

            if (!dataSnapshot.exists())
                emptyView?.visibility = View.VISIBLE
            else
                emptyView?.visibility = View.GONE


            // A value event carries the whole child list, so the items are rebuilt from scratch
            // rather than merged.
            adapter?.items?.clear()

            for (snapshot in dataSnapshot.children) {
                // Each child is turned into JSON by Gson and parsed into
                // FirebaseTeamChallengeData, with its id taken from the child key. A child that
                // fails is logged and skipped, and the others are still listed.
                try {
                    val jsonElement = Gson().toJson(snapshot.value)
                    val data = Gson().fromJson(jsonElement, FirebaseTeamChallengeData::class.java)
                    data.id = snapshot.key
                    adapter?.items?.add(data)
                } catch (e: Exception) {
                    Log.d("fitapp", "exeception" + e.message)
                }
            }

            // The parsed count decides the final empty state, overriding the check above. For
            // example, a snapshot with three children that all fail to parse still shows the empty
            // view.
            emptyView?.visibility = if (adapter!!.items.size() != 0) View.GONE else View.VISIBLE
            progressView!!.visibility = View.GONE

            adapter?.notifyDataSetChanged()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_group_challenges_list, container, false)

        progressView = view.findViewById(R.id.challenges_loading)
        progressView?.visibility = View.VISIBLE

        emptyView = view.findViewById(R.id.challenges_no_data)
        emptyView?.visibility = View.GONE

        challengeList = view.findViewById(R.id.challenges_list)

        // groupListener was set in onAttach, which runs before onCreateView.
        adapter = TeamChallengeAdapter(requireContext(), groupListener)
        challengeList?.setAdapter(adapter)

        challengesTab = view.findViewById(R.id.group_challenges_tab)
        challengesTab?.setOnClickListener {
            onChallengesTabClicked(it)
        }

        membersTab = view.findViewById(R.id.group_members_tab)
        membersTab?.setOnClickListener {
            onMembersTabClicked(it)
        }


        settingsTab = view.findViewById(R.id.group_settings_tab)
        settingsTab?.setOnClickListener {
            onSettingsTabClicked(it)
        }


        view.findViewById<View>(R.id.group_info_add).setOnClickListener {
            onNewChallengeClicked(it)
        }

        view.findViewById<View>(R.id.icon_close).setOnClickListener {
            onCloseClicked(it)
        }


        // Runs after the view lookups because refreshTeamState dereferences settingsTab with !!.
        refreshTeamState()

        return view
    }


    private fun refreshTeamState() {
        userId = FirebaseAuth.getInstance().uid

        // With no current group, teamKey keeps its previous value, so the subscription stays on
        // the earlier group, or is skipped if there never was one.
        val current = DataStore.getCurrentGroup()
        if (current != null) {

            teamKey = current.key

            // The settings tab is shown only to group admins.
            settingsTab!!.visibility = if (current.admin) View.VISIBLE else View.GONE
        }


        subscribeChallenges()
    }

    private fun onChallengesTabClicked(view: View) {
        selectTab(TabInterface.GroupTabs.CHALLENGES)
    }

    private fun onMembersTabClicked(view: View) {
        selectTab(TabInterface.GroupTabs.MEMBERS)
    }

    private fun onSettingsTabClicked(view: View) {
        selectTab(TabInterface.GroupTabs.SETTINGS)
    }

    private fun onNewChallengeClicked(view: View) {
        openNewChallenge()
    }

    private fun openNewChallenge() {
        groupListener?.newChallenge()
    }

    /**
     * A null tab is ignored.
     */
    private fun selectTab(tabs: TabInterface.GroupTabs?) {
        if (tabs != null)
            tabListener?.selectGroupTab(tabs)
    }

    /**
     * Re-reads the user and group after the superclass refresh, which moves the subscription if
     * the group changed.
     */
    override fun refreshData() {
        super.refreshData()
        refreshTeamState()
    }

    private fun onCloseClicked(view: View) {
        close()
    }

    fun close() {
        closeListener?.close()
    }

    override fun onDestroyView() {
        // Detaching here ends updates to this view's widgets; the next onCreateView subscribes
        // again through refreshTeamState.
        challengesRef?.removeEventListener(challengesListener)
        super.onDestroyView()
    }
}
