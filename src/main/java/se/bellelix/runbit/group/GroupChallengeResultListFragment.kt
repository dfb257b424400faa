/*
 * Shows the scoreboard of the challenge that DataStore holds as current, along with a header and
 * admin controls for that challenge. refreshChallengeView reads the challenge and sets the game
 * header, the cards and the admin buttons. It then calls updateEventListener, which attaches
 * scoreboardListener to that challenge's node under "scoreboards". On each change, the listener
 * rebuilds the adapter's list: it parses the entries, sorts them by the challenge's sorting key
 * and keeps one row per user. The admin dialogs write to the "group-challenges" node: deactivating
 * refreshes this view, and deleting closes the fragment.
 */
package se.bellelix.runbit.group

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.google.android.material.card.MaterialCardView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import se.bellelix.runbit.R
import se.bellelix.runbit.adapter.TeamChallengeResultAdapter
import se.bellelix.runbit.delegate.CloseInterface
import se.bellelix.runbit.delegate.GroupInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.model.firebase.FirebaseScoreboard

class GroupChallengeResultListFragment : CacheFragment() {

    /**
     * Both listeners come from the host in onAttach. If the host is not a CloseInterface, neither
     * is set. If it is one but not a GroupInterface, only closeListener is set.
     */
    private var closeListener: CloseInterface? = null
    private var groupListener: GroupInterface? = null

    private var recyclerView: RecyclerView? = null
    /**
     * This is the node scoreboardListener is attached to. It is kept so the same listener can be
     * detached before re-attaching and in onDestroyView.
     */
    private var challengeReference: DatabaseReference? = null
    private var adapter: TeamChallengeResultAdapter? = null

    private var userId: String? = null
    /**
     * updateEventListener attaches nothing until both userId and challengeKey are non-null.
     */
    private var challengeKey: String? = null

    private var progressView: View? = null
    private var emptyView: View? = null

    private var gameIcon: ImageView? = null
    private var gameTitle: TextView? = null
    private var subtitleView: TextView? = null

    private var activeCard: MaterialCardView? = null
    private var inactiveCard: MaterialCardView? = null

    private var adminDeleteView: View? = null
    private var adminDeactivateView: View? = null

    /**
     * The comparator in scoreboardListener reads this value. refreshChallengeView copies it from
     * the challenge parameters.
     */
    private var sortingKey = RunParameter.SortingKey.complete

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            closeListener = context as CloseInterface
            groupListener = context as GroupInterface
        } catch (e: ClassCastException) {
            // Host does not implement the listener interfaces
        }
    }

    fun closeFragment() {
        closeListener?.close()
    }

    /**
     * The progress view stays visible until the first scoreboard callback arrives.
     * refreshChallengeView runs last because it force-unwraps the views found above.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_group_challenge_result, container, false)

        progressView = view.findViewById(R.id.progress_view)
        progressView?.visibility = View.VISIBLE

        emptyView = view.findViewById(R.id.empty_view)
        emptyView?.visibility = View.GONE

        adminDeleteView = view.findViewById(R.id.admin_start_view)
        adminDeactivateView = view.findViewById(R.id.admin_end_view)

        recyclerView = view.findViewById(R.id.challengeRecyclerView)

        gameIcon = view.findViewById(R.id.game_icon)
        gameTitle = view.findViewById(R.id.game_title)
        subtitleView = view.findViewById(R.id.game_subtitle)

        adapter = TeamChallengeResultAdapter(requireContext(), groupListener)

        recyclerView?.adapter = adapter

        inactiveCard = view.findViewById(R.id.inactive_card)
        // The inactive card opens the live map. It is shown only for a "custom" game while the
        // challenge is active.
        inactiveCard?.setOnClickListener { onLiveMapCardClick(it) }

        activeCard = view.findViewById(R.id.active_card)
        activeCard?.setOnClickListener { onStartCardClick(it) }


        val closeButton = view.findViewById<View>(R.id.close_button)
        closeButton.setOnClickListener { onCloseClick(it) }

        adminDeactivateView?.setOnClickListener { onDeactivateClick(it) }
        adminDeleteView?.setOnClickListener { onDeleteClick(it) }

        refreshChallengeView()

        return view
    }

    private fun onLiveMapCardClick(view: View) {
        openLiveMap()
    }

    private fun onStartCardClick(view: View) {
        startChallenge()
    }

    private fun onCloseClick(view: View) {
        closeFragment()
    }

    private fun onDeactivateClick(view: View) {
       showDeactivateDialog()
    }

    private fun onDeleteClick(view: View) {
       showDeleteDialog()
    }

    /**
     * Detaching first keeps scoreboardListener attached at most once. The rows are cleared only
     * when the key changes, so re-attaching to the same challenge keeps its rows until new data
     * arrives.
     */
    private fun updateEventListener() {
        if (userId == null || challengeKey == null) return
        challengeReference?.removeEventListener(scoreboardListener)

        // A reference's key is its last path segment, which is the challenge key. Moving from
        // challenge "a" to "b" compares "a" with "b", so the old rows are cleared.
        if (challengeReference == null || challengeReference?.key != challengeKey) {
            adapter?.items?.clear()
            adapter?.notifyDataSetChanged()
        }

        val databaseReference = FirebaseDatabase.getInstance("https://scoreboard-db.example/").reference.child("scoreboards")
        challengeReference = databaseReference.child(challengeKey!!).ref
        challengeReference?.addValueEventListener(scoreboardListener)
    }

    /**
     * Re-runs the whole header and listener setup against whatever DataStore currently holds.
     */
    override fun refreshData() {
        super.refreshData()
        refreshChallengeView()
    }

    private fun refreshChallengeView() {

        userId = FirebaseAuth.getInstance().uid

        val challenge = DataStore.getCurrentChallenge()

        // Both admin buttons are hidden first. They stay hidden for non-admins and when there is
        // no current challenge.
        adminDeleteView!!.visibility = View.GONE
        adminDeactivateView!!.visibility = View.GONE

        challengeKey = challenge?.parameters?.challengeKey
        if (challengeKey != null) {

            val group = DataStore.getCurrentGroup()
            if (group != null && group.admin) {
                // For an admin, an active challenge offers only deactivate, and an inactive one
                // offers only delete.
                adminDeleteView!!.visibility = if (challenge!!.active) View.GONE else View.VISIBLE
                adminDeactivateView!!.visibility = if (challenge.active) View.VISIBLE else View.GONE
            }

            // The adapter and this fragment both keep the sorting key. The sort in
            // scoreboardListener uses the fragment's copy.
            adapter!!.setSortingKey(challenge!!.parameters.getSortingKey())
            sortingKey = challenge.parameters.getSortingKey()

            var showInactiveCard = false
            // A game value matching none of these branches leaves the earlier background, icon and
            // title in place and keeps the inactive card hidden.
            when (challenge.parameters.game) {
                "animals" -> {
                    adapter!!.setBackgroundRes(R.color.animals)
                    showInactiveCard = false
                    gameIcon!!.setImageResource(R.drawable.ic_game_animal)
                    gameTitle!!.setText(R.string.group_run_game_title_animal)
                }
                "monsters" -> {
                    adapter!!.setBackgroundRes(R.color.monsters)
                    showInactiveCard = false
                    gameIcon!!.setImageResource(R.drawable.ic_game_monster)
                    gameTitle!!.setText(R.string.group_run_game_title_monster)

                }
                "path" -> {
                    adapter!!.setBackgroundRes(R.color.path)
                    showInactiveCard = false
                    gameIcon!!.setImageResource(R.drawable.ic_game_path)
                    gameTitle!!.setText(R.string.group_run_game_title_path)

                }
                "stars" -> {
                    adapter!!.setBackgroundRes(R.color.stars)
                    showInactiveCard = false
                    gameIcon!!.setImageResource(R.drawable.ic_game_star)
                    gameTitle!!.setText(R.string.group_run_game_title_star)

                }
                "custom" -> {
                    adapter!!.setBackgroundRes(R.color.custom)
                    showInactiveCard = challenge.active
                    gameIcon!!.setImageResource(R.drawable.ic_game_custom)
                    gameTitle!!.setText(R.string.group_run_game_title_custom)
                }
            }

            inactiveCard!!.visibility = if (showInactiveCard) View.VISIBLE else View.GONE

            subtitleView!!.text = challenge.parameters.getSubtitle(requireContext())

            activeCard!!.visibility = if (challenge.active) View.VISIBLE else View.GONE

        }
        // This call runs even without a challenge key, and it then returns at once.
        updateEventListener()
    }

    private val scoreboardListener: ValueEventListener = object : ValueEventListener {

        override fun onDataChange(dataSnapshot: DataSnapshot) {

            if (!dataSnapshot.exists()) {
                emptyView?.visibility = View.VISIBLE
            } else {
                emptyView?.visibility = View.GONE
            }

            // Each event carries the whole node, so the list is rebuilt from scratch rather than
            // patched.
            adapter?.items?.clear()

            val items = mutableListOf<FirebaseScoreboard>()

            for (child in dataSnapshot.children) {
                try {
                    // The raw value is serialized to JSON and parsed back into FirebaseScoreboard.
                    // An entry that fails this step is logged and left out.
                    val json = Gson().toJson(child.value)
                    val item = Gson().fromJson(json, FirebaseScoreboard::class.java)
                    // The id is the child's key, which is not part of the parsed value.
                    item.id = child.key

                    items.add(item)
                } catch (e: Exception) {
                    Log.d("devlog", "exeception" + e.message)
                }
            }

            // Every key sorts in descending order. Under timeHigh, times 30 and 50 put 50 first,
            // and under complete the newest created entry comes first.
            items.sortWith(Comparator { s1, s2 ->
                when (sortingKey) {
                    RunParameter.SortingKey.complete -> s2.created.compareTo(s1.created)
                    RunParameter.SortingKey.timeHigh -> s2.time.compareTo(s1.time)
                    RunParameter.SortingKey.collectedHigh -> s2.collected.compareTo(s1.collected)
                }
            })

            // Keep only the first (best ranked) entry per user
            var listedUserIds = HashSet<String>()
            // Because the list is already sorted, the first row seen per userId is that user's
            // best. Under timeHigh, a user with times 50 and 30 keeps only 50.
            for (item in items) {
                if (!listedUserIds.contains(item.userId)) {
                    adapter?.items?.add(item)
                    listedUserIds.add(item.userId)
                }
            }

            // Empty is judged again after parsing and de-duplication. This replaces the
            // snapshot-exists check above, so a node whose entries all fail to parse still shows
            // the empty view.
            emptyView?.visibility = if (adapter!!.items.size == 0) View.VISIBLE else View.GONE

            progressView?.visibility = View.GONE
            adapter?.notifyDataSetChanged()
        }

        // A refused read ends the loading: the list shows empty.
        override fun onCancelled(databaseError: DatabaseError) {
            progressView?.visibility = View.GONE
            emptyView?.visibility = View.VISIBLE
        }
    }

    /**
     * Sets active to false on the local copy and on the remote challenge node, then stores the
     * copy in DataStore. The refresh reads the local copy, so the active card hides and the admin
     * buttons swap without waiting for the write.
     */
    private fun deactivateChallenge(dialog: MaterialDialog, action: DialogAction) {
        var challenge = DataStore.getCurrentChallenge()
        val group = DataStore.getCurrentGroup()

        if (challenge != null && group != null) {
            challenge.active = false

            val databaseReference = FirebaseDatabase.getInstance("https://groups-db.example/").reference
            databaseReference.child("group-challenges").child(group.key).child(challenge.id).child("active").setValue(false)

            DataStore.setCurrentChallenge(challenge)
        }

        adapter?.notifyDataSetChanged()

        refreshChallengeView()
    }

    /**
     * Removes the whole challenge node, clears the current challenge and asks the host to close.
     * Nothing happens if either the challenge or the group is missing.
     */
    private fun deleteChallenge(dialog: MaterialDialog, action: DialogAction) {
        var challenge = DataStore.getCurrentChallenge()
        val group = DataStore.getCurrentGroup()

        if (challenge != null && group != null) {

            val databaseReference = FirebaseDatabase.getInstance("https://groups-db.example/").reference
            databaseReference.child("group-challenges").child(group.key).child(challenge.id).removeValue()

            DataStore.clearCurrentChallenge()

            closeListener?.close()
        }
    }

    private fun openLiveMap() {
        groupListener?.showLiveMap()
    }

    private fun startChallenge() {
        var challenge = DataStore.getCurrentChallenge()

        if (challenge != null) {
            // The host receives the DataStore challenge itself, including any local change such as
            // a deactivation.
            groupListener?.runChallenge(challenge)
        }
    }

    /**
     * Only the positive button acts. Dismissing the dialog or pressing no leaves the challenge
     * unchanged.
     */
    private fun showDeactivateDialog() {
        MaterialStyledDialog.Builder(context)
            .setTitle(R.string.end_dialog_title)
            .setDescription(R.string.end_dialog_description)
            .setPositiveText(R.string.yes)
            .setNegativeText(R.string.no)
            .setHeaderScaleType(ImageView.ScaleType.FIT_CENTER)
            .setCancelable(true)
            .onPositive { dialog, which -> deactivateChallenge(dialog, which) }
            .show()
    }

    private fun showDeleteDialog() {
        MaterialStyledDialog.Builder(context)
            .setTitle(R.string.delete_dialog_title)
            .setDescription(R.string.delete_dialog_description)
            .setPositiveText(R.string.yes)
            .setNegativeText(R.string.no)
            .setHeaderScaleType(ImageView.ScaleType.FIT_CENTER)
            .setCancelable(true)
            .onPositive { dialog, which -> deleteChallenge(dialog, which) }
            .show()
    }

    /**
     * Detaching here stops scoreboard updates from reaching this layout's views after they are
     * torn down.
     */
    override fun onDestroyView() {
        challengeReference?.removeEventListener(scoreboardListener)
        super.onDestroyView()
    }
}
