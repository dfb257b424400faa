/*
 * Lists the user's teams under a header row with scan and create buttons. Teams sit in a
 * SortedList ordered by descending created value, and its callbacks add one to every position so
 * position 0 stays the header. Binding styles a paid team (payment not null) with the page-header
 * card colour and white text and icon. A free team gets default colours and an icon tint that
 * depends on admin. Every click must pass SClick.check before the GroupInterface listener opens a
 * group, the scanner or the new-group screen.
 */
package se.bellelix.runbit.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import com.google.android.material.card.MaterialCardView
import hk.ids.gws.android.sclick.SClick
import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.GroupInterface
import se.bellelix.runbit.model.firebase.FirebaseTeamData

class TeamOverviewAdapter(
    private val context: Context,
    private val listener: GroupInterface?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Passes the tapped team to showGroup; with a null listener the click does nothing.
     */
    private fun onTeamClicked(data: FirebaseTeamData, view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) {
            return
        }

        listener?.showGroup(data)
    }

    private fun onScanClicked(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) {
            return
        }
        listener?.showScanner()
    }

    private fun onCreateClicked(view: View) {
        if (!SClick.check(SClick.BUTTON_CLICK)) {
            return
        }
        listener?.showNewGroup()
    }

    /**
     * Position 0 is the header (type 0); every other position is a team row (type 1).
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else {
            1
        }
    }

    /**
     * Each callback adds 1 for the header; for example, a removal at list index 0 is reported as
     * adapter position 1.
     */
    val teams = SortedList(
        FirebaseTeamData::class.java,
        object : SortedList.Callback<FirebaseTeamData>() {
            override fun onChanged(position: Int, count: Int) {
                this@TeamOverviewAdapter.notifyItemRangeChanged(position + 1, count)
            }

            override fun areContentsTheSame(
                oldItem: FirebaseTeamData,
                newItem: FirebaseTeamData
            ): Boolean {
                // What the row shows: name, member count, role and whether it is paid.
                return oldItem.name == newItem.name && oldItem.memberCount == newItem.memberCount
                        && oldItem.admin == newItem.admin && (oldItem.payment == null) == (newItem.payment == null)
            }

            // Identity comes from key, so a change of name, member count or payment updates the
            // row in place.
            override fun areItemsTheSame(
                item1: FirebaseTeamData,
                item2: FirebaseTeamData
            ): Boolean {
                return item1.key == item2.key
            }

            // Comparing o2 with o1 reverses the order, so the team with the larger created value
            // comes first.
            override fun compare(
                o1: FirebaseTeamData,
                o2: FirebaseTeamData
            ): Int {
                return o2.created.compareTo(o1.created)
            }

            override fun onInserted(position: Int, count: Int) {
                this@TeamOverviewAdapter.notifyItemRangeInserted(position + 1, count)
            }

            override fun onRemoved(position: Int, count: Int) {
                this@TeamOverviewAdapter.notifyItemRangeRemoved(position + 1, count)
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                this@TeamOverviewAdapter.notifyItemMoved(fromPosition + 1, toPosition + 1)
            }
        })

    /**
     * Teams plus one header row; with no teams only the header shows.
     */
    override fun getItemCount(): Int {
        return teams.size() + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TeamOverviewViewHolder) {
            // Subtracting 1 undoes the header offset.
            val data = teams[position - 1]
            holder.titleView.text = data.name
            // The subtitle text is replaced on each bind before the paid branch appends to it, so
            // recycled rows never stack " - " suffixes.
            holder.subtitleView.text =
                String.format(context.getString(R.string.TEAM_OVERVIEW_SUBTITLE_NUMBER_OF_MEMBERS), data.memberCount.toString())
            val icon: ImageView
            val color: Int
            // Both branches set the text colours, card background, ripple and icon image, so a
            // holder recycled from the other kind of team is fully restyled.
            if (data.payment != null) {
                // paid
                holder.subtitleView.append(" - ")
                holder.subtitleView.append(context.getText(R.string.team_list_item_paid_subscription))

                holder.cardView.setCardBackgroundColor(context.getColor(R.color.color_page_header_background))
                holder.cardView.setRippleColorResource(R.color.color_button_primary_ripple_inverted)
                holder.titleView.setTextColor(context.getColor(android.R.color.white))
                holder.subtitleView.setTextColor(context.getColor(android.R.color.white))
                if (data.admin) {
                    holder.iconView.setImageResource(R.drawable.ic_account_group)
                } else {
                    holder.iconView.setImageResource(R.drawable.ic_user)
                }
                icon = holder.iconView
                // In the paid branch the icon is always white, whatever the role.
                color = context.resources.getColor(android.R.color.white)
            } else {
                // free
                holder.titleView.setTextColor(context.getColor(R.color.color_text_default))
                holder.subtitleView.setTextColor(context.getColor(R.color.color_text_default))
                holder.cardView.setCardBackgroundColor(context.getColor(R.color.color_card_background))
                holder.cardView.setRippleColorResource(R.color.color_button_primary_ripple)
                // In the free branch admins get the accent tint and other members the icon tint.
                if (data.admin) {
                    holder.iconView.setImageResource(R.drawable.ic_account_group)
                    icon = holder.iconView
                    color = context.resources.getColor(R.color.color_accent_primary)
                } else {
                    holder.iconView.setImageResource(R.drawable.ic_user)
                    icon = holder.iconView
                    color = context.resources.getColor(R.color.color_icon_tint)
                }
            }
            // The tint is applied once, after the branch has chosen the colour.
            icon.setColorFilter(color)

            // The listener is set again on every bind so it captures this row's current team.
            holder.rootView.setOnClickListener {
                this@TeamOverviewAdapter.onTeamClicked(data, it)
            }
        } else if (holder is TeamOverviewHeaderViewHolder) {
            holder.scanButton.setOnClickListener {
                this@TeamOverviewAdapter.onScanClicked(it)
            }
            holder.createButton.setOnClickListener {
                this@TeamOverviewAdapter.onCreateClicked(it)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 1 inflates the team layout; any other type inflates the header.
        val card = if (viewType == 1) {
            val inflater = LayoutInflater.from(parent.context)
            inflater.inflate(R.layout.item_user_team_overview, parent, false)
        } else {
            val inflater = LayoutInflater.from(parent.context)
            inflater.inflate(R.layout.item_team_list_content_header, parent, false)
        }

        return if (viewType == 1) {
            TeamOverviewViewHolder(card)
        } else {
            TeamOverviewHeaderViewHolder(card)
        }
    }


    /**
     * rootView is public because onBindViewHolder attaches the click listener to it.
     */
    class TeamOverviewViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val resultView = rootView.findViewById<View>(R.id.result_view)
        val iconView = rootView.findViewById<ImageView>(R.id.result_icon)
        val titleView = rootView.findViewById<TextView>(R.id.title)
        val subtitleView = rootView.findViewById<TextView>(R.id.subtitle)
        val cardView = rootView.findViewById<MaterialCardView>(R.id.cardView)
    }

    class TeamOverviewHeaderViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val createButton = itemView.findViewById<View>(R.id.create_button)
        val scanButton = itemView.findViewById<View>(R.id.scan_button)
    }

    companion object
}
