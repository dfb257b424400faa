/*
 * Shows the signed-in user's run histories in a list kept in sync with histories/<uid> in the
 * default realtime database, under a bottom tab bar. onCreateView wires the views and adapter,
 * reads the current uid and calls reloadHistories, which attaches historiesListener. Each data
 * change rebuilds the adapter's sortedList from the snapshot's children, marks which entries have
 * a result, and updates the loading and empty views. refreshData re-targets the listener when a
 * different user signs in; onDestroyView detaches it.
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
import se.bellelix.runbit.adapter.HistoryAdapter
import se.bellelix.runbit.delegate.HistoryInterface
import se.bellelix.runbit.delegate.TabInterface
import se.bellelix.runbit.delegate.TabInterface.Tabs
import se.bellelix.runbit.helper.CacheFragment
import se.bellelix.runbit.model.firebase.FirebaseHistory

class BaseTabHistoryFragment : CacheFragment() {
    /**
     * Set from the host context in onAttach; if the first cast fails, neither listener is set.
     */
    private var tabListener: TabInterface? = null
    private var historyListener: HistoryInterface? = null
    private var recyclerView: RecyclerView? = null
    private var historyRef: DatabaseReference? = null
    private var adapter: HistoryAdapter? = null
    private var loadingView: View? = null
    private var emptyView: View? = null
    private var userId: String? = null

    private val historiesListener = object : ValueEventListener {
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

            // The whole node arrives on each change, so the list is emptied and refilled rather
            // than patched.
            adapter?.sortedList?.clear()
            dataSnapshot.children.forEach { child ->

                try {
                    // A child that fails to convert is logged and skipped so the rest still
                    // appear.
                    val json = Gson().toJson(child.value)
                    val history = Gson().fromJson(json, FirebaseHistory::class.java)
                    history.id = child.key

                    // The user field is filled from the current sign-in, not read from the stored
                    // data.
                    history.user = FirebaseAuth.getInstance().uid

                    // True only when all three children exist; for example, a child with complete
                    // and time but no collected gets false.
                    history.hasResult = child.hasChild("complete")
                            && child.hasChild("collected")
                            && child.hasChild("time")

                    adapter?.sortedList?.add(history)
                } catch (e: Exception) {
                    Log.d("holmberg", "exeception" + e.message)
                }
            }

            // Decided by the entries actually added, so a snapshot whose children all fail to
            // parse still shows the empty view.
            emptyView?.visibility =
                if (adapter?.sortedList?.size() == 0) View.VISIBLE else View.GONE

            loadingView?.visibility = View.GONE
            // Called once after all adds, after the loading view is hidden.
            adapter?.rebuildElements()
        }
    }

    private fun reloadHistories() {
        // Without a signed-in user nothing is attached and the loading view stays visible.
        if (userId == null) {
            return
        }

        adapter?.sortedList?.clear()
        adapter?.notifyDataSetChanged()
        val firebaseDatabase = FirebaseDatabase.getInstance()
        // Detaching from the old node before replacing the reference stops the previous user's
        // updates from reaching the shared listener.
        historyRef?.removeEventListener(historiesListener)
        historyRef = firebaseDatabase.getReference("histories")
            .child(userId!!)
            .ref
        // historyRef was just assigned a non-null reference on the line above.
        historyRef!!.addValueEventListener(historiesListener)
    }

    private fun selectTab(tab: Tabs) {
        tabListener?.selectTab(tab)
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

    override fun refreshData() {
        super.refreshData()

        val uid = FirebaseAuth.getInstance().uid
        // Reloads only when a user was already set and a different non-null user is now signed in.
        // For example, userId "a" with uid "b" switches to "b" and reloads; a null userId is left
        // to onCreateView, and a null uid after sign-out keeps the old listener.
        if (userId != null && uid != null && userId != uid) {
            userId = uid
            reloadHistories()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            tabListener = context as TabInterface
            historyListener = context as HistoryInterface
        } catch (castException: ClassCastException) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.tab_history, container, false)

        loadingView = view.findViewById(R.id.loadingIndicator)
        loadingView?.visibility = View.VISIBLE
        emptyView = view.findViewById(R.id.emptyView)
        emptyView?.visibility = View.GONE

        val homeBtn: View = view.findViewById(R.id.homeView)
        val historyBtn: View = view.findViewById(R.id.historyView)
        val groupBtn: View = view.findViewById(R.id.groupView)
        val profileView: View = view.findViewById(R.id.profileView)

        homeBtn.setOnClickListener { onHomeClick(it) }
        historyBtn.setOnClickListener { onHistoryClick(it) }
        groupBtn.setOnClickListener { onGroupClick(it) }
        profileView.setOnClickListener { onProfileClick(it) }

        recyclerView = view.findViewById(R.id.historyRecyclerView)
        // historyListener is already set here because onAttach precedes onCreateView.
        adapter = HistoryAdapter(historyListener)
        recyclerView?.adapter = adapter

        userId = FirebaseAuth.getInstance().uid

        reloadHistories()

        return view
    }

    override fun onDestroyView() {
        // Detached before the view is destroyed so callbacks stop updating views that no longer
        // exist.
        historyRef?.removeEventListener(historiesListener)
        super.onDestroyView()
    }
}
