/*
 * Shows a team's members in a RecyclerView under a header row that holds the current group's name
 * and either an invite or a leave button. Members sit in a SortedList ordered by name, and its
 * callbacks add one to every position, so adapter position 0 stays the header and position n shows
 * members[n - 1]. Member cards are clickable only in manage mode and never for the current user.
 * Every click must pass SClick.check before it reaches the GroupInterface listener.
 */
package se.bellelix.runbit.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import com.google.android.material.card.MaterialCardView
import hk.ids.gws.android.sclick.SClick
import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.GroupInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.model.firebase.FirebaseTeamMemberData

class TeamMemberAdapter(
    private val context: Context,
    private val listener: GroupInterface?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Calls showMemberDetail only if manage mode is still on when the click arrives; with a null
     * listener the click does nothing.
     */
    private fun onMemberClicked(data: FirebaseTeamMemberData, view: View) {
        // Returns without acting when SClick.check rejects the click; the other two click handlers
        // use the same gate.
        if (!SClick.check(SClick.BUTTON_CLICK)) {
            return
        }

        listener?.let {
            if (manageMode) {
                it.showMemberDetail(data)
            }
        }
    }

    private fun onInviteClicked(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) {
            return
        }
        listener?.showInvite()
    }

    private fun onLeaveClicked(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) {
            return
        }
        listener?.leaveFromMemberList()
    }

    private var manageMode: Boolean = false

    /**
     * Rebinds every row, because card colour, ripple, clickability and the click listener in
     * onBindViewHolder all depend on manageMode.
     */
    fun setManageMode(mode: Boolean) {
        this.manageMode = mode
        notifyDataSetChanged()
    }

    private var currentUserId: String? = null
    /**
     * Rebinds every row so that, in manage mode, the card matching this id becomes non-clickable
     * and the card that matched the old id becomes clickable again.
     */
    fun setCurrentUserId(userId: String?) {
        this.currentUserId = userId
        notifyDataSetChanged()
    }

    /**
     * Type 0 is the header at position 0 and type 1 is a member row; onCreateViewHolder picks the
     * layout from this value.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else {
            1
        }
    }

    /**
     * SortedList indices start at 0, but adapter positions count the header, so each callback adds
     * 1. For example, a member inserted at list index 2 is reported as adapter position 3.
     */
    val members = SortedList(
        FirebaseTeamMemberData::class.java,
        object : SortedList.Callback<FirebaseTeamMemberData>() {
            override fun onChanged(position: Int, count: Int) {
                this@TeamMemberAdapter.notifyItemRangeChanged(position + 1, count)
            }

            override fun areContentsTheSame(
                oldItem: FirebaseTeamMemberData,
                newItem: FirebaseTeamMemberData
            ): Boolean {
                // What the row shows: the name and the admin icon.
                return oldItem.name == newItem.name && oldItem.admin == newItem.admin
            }

            // Identity comes from id, so a renamed member is updated and moved rather than removed
            // and reinserted.
            override fun areItemsTheSame(
                item1: FirebaseTeamMemberData,
                item2: FirebaseTeamMemberData
            ): Boolean {
                return item1.id == item2.id
            }

            // String.compareTo is case-sensitive, so "Zed" sorts before "adam".
            override fun compare(
                o1: FirebaseTeamMemberData,
                o2: FirebaseTeamMemberData
            ): Int {
                return o1.name.compareTo(o2.name)
            }

            override fun onInserted(position: Int, count: Int) {
                this@TeamMemberAdapter.notifyItemRangeInserted(position + 1, count)
            }

            override fun onRemoved(position: Int, count: Int) {
                this@TeamMemberAdapter.notifyItemRangeRemoved(position + 1, count)
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                this@TeamMemberAdapter.notifyItemMoved(fromPosition + 1, toPosition + 1)
            }
        })

    /**
     * The extra 1 is the header, so an empty member list still shows the header row.
     */
    override fun getItemCount(): Int {
        return members.size() + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TeamOverviewViewHolder) {
            // Subtracting 1 undoes the header offset; only positions of 1 or more reach this
            // branch.
            val data = members[position - 1]
            holder.titleView.text = data.name
            holder.iconView.isVisible = data.admin

            // The card whose id equals currentUserId is never clickable, even in manage mode.
            if (manageMode && data.id != currentUserId) {
                holder.cardView.apply {
                    isClickable = true
                    setCardBackgroundColor(this@TeamMemberAdapter.context.resources.getColor(R.color.color_card_background))
                    setRippleColorResource(R.color.color_button_primary_ripple)
                    setOnClickListener {
                        this@TeamMemberAdapter.onMemberClicked(data, it)
                    }
                }
            } else {
                // Resets everything the other branch sets, because a recycled holder may still
                // carry a previous member's listener and ripple.
                holder.cardView.apply {
                    isClickable = false
                    setCardBackgroundColor(this@TeamMemberAdapter.context.resources.getColor(R.color.color_background_default))
                    setOnClickListener(null)
                    setRippleColorResource(android.R.color.transparent)
                }
            }
        } else if (holder is TeamOverviewHeaderViewHolder) {
            holder.inviteButton.setOnClickListener {
                this@TeamMemberAdapter.onInviteClicked(it)
            }
            holder.leaveButton.setOnClickListener {
                this@TeamMemberAdapter.onLeaveClicked(it)
            }

            // Invite shows only when DataStore's current group has admin true; a null group counts
            // as non-admin and shows Leave with an empty name.
            val group = DataStore.getCurrentGroup()
            val admin = group?.admin == true
            holder.inviteButton.isVisible = admin
            holder.leaveButton.isVisible = !admin
            holder.groupNameView.text = group?.name ?: ""
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 1 inflates the member layout; any other type, which is type 0 at position 0,
        // inflates the header.
        val card = if (viewType == 1) {
            val inflater = LayoutInflater.from(parent.context)
            inflater.inflate(R.layout.item_user_team_member, parent, false)
        } else {
            val inflater = LayoutInflater.from(parent.context)
            inflater.inflate(R.layout.item_team_member_content_header, parent, false)
        }

        return if (viewType == 1) {
            TeamOverviewViewHolder(card)
        } else {
            TeamOverviewHeaderViewHolder(card)
        }
    }

    /**
     * Holds the view lookups for one member row so binding does not search the layout again.
     */
    class TeamOverviewViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val resultView = rootView.findViewById<View>(R.id.result_view)
        val iconView = rootView.findViewById<ImageView>(R.id.result_icon)
        val titleView = rootView.findViewById<TextView>(R.id.title)
        val cardView = itemView.findViewById<MaterialCardView>(R.id.cardView)
    }

    class TeamOverviewHeaderViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val inviteButton = itemView.findViewById<View>(R.id.invite_button)
        val leaveButton = itemView.findViewById<View>(R.id.leave_button)
        val groupNameView = itemView.findViewById<TextView>(R.id.group_name)
    }

    companion object
}
