/*
 * Shows a team's challenges as a RecyclerView list below a single create header row. Challenges
 * live in a SortedList sorted by date. Its callback passes each insert, remove, move and change to
 * the adapter with positions shifted by one, so list index i is adapter position i + 1. Binding
 * colours each card by the challenge's game string and turns inactive challenges neutral. Taps on
 * a card or on the header's create button go to the optional GroupInterface delegate.
 */
package se.bellelix.runbit.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList

import com.google.android.material.card.MaterialCardView

import hk.ids.gws.android.sclick.SClick

import org.joda.time.DateTime

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.GroupInterface
import se.bellelix.runbit.model.firebase.FirebaseTeamChallengeData

class TeamChallengeAdapter(private val context: Context, private val delegate: GroupInterface?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class TeamOverviewHeaderViewHolder(private val root: View) : RecyclerView.ViewHolder(root) {
        val createButton: View = itemView.findViewById(R.id.create_button)
    }

    class TeamOverviewViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        val titleView: TextView = itemView.findViewById(R.id.title)
        val subtitleView: TextView = itemView.findViewById(R.id.subtitle)
        val cardView: MaterialCardView = itemView.findViewById(R.id.challenge_card)
        val challengeTitleView: TextView = itemView.findViewById(R.id.challenge_title)
        val challengeSubtitleView: TextView = itemView.findViewById(R.id.challenge_subtitle)
    }

    /**
     * Keeps challenges ordered by compare below, and each list change is passed on to RecyclerView
     * through the callback methods, one row down for the header.
     */
    var items = SortedList<FirebaseTeamChallengeData>(FirebaseTeamChallengeData::class.java, object : SortedList.Callback<FirebaseTeamChallengeData>() {

        // Adds one to every position because adapter position 0 is the header; without the shift
        // the row above the changed challenge would be redrawn instead.
        override fun onChanged(position: Int, count: Int) {
            notifyItemRangeChanged(position + 1, count)
        }

        // Newest challenges first
        override fun compare(o1: FirebaseTeamChallengeData, o2: FirebaseTeamChallengeData): Int {
            // The arguments are reversed against ascending order, so a later date compares as
            // smaller and sorts earlier.
            return o2.date.compareTo(o1.date)
        }

        override fun areItemsTheSame(item1: FirebaseTeamChallengeData, item2: FirebaseTeamChallengeData): Boolean {
            // A challenge with a null id never counts as the same item as any entry, so adding it
            // again inserts another row instead of updating the existing one.
            return item1.id != null && item2.id != null && item1.id == item2.id
        }

        override fun onInserted(position: Int, count: Int) {
            notifyItemRangeInserted(position + 1, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            notifyItemRangeRemoved(position + 1, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            // Both ends are shifted past the header, the same as in the other callbacks.
            notifyItemMoved(fromPosition + 1, toPosition + 1)
        }

        // What the row shows: its creator, date, state and game.
        override fun areContentsTheSame(oldItem: FirebaseTeamChallengeData, newItem: FirebaseTeamChallengeData): Boolean {
            // When this returns false for an item already in the list, SortedList reports
            // onChanged, so the row is bound again with the new values.
            return oldItem.createdByName == newItem.createdByName && oldItem.date == newItem.date
                    && oldItem.active == newItem.active && oldItem.parameters?.game == newItem.parameters?.game
        }
    })

    override fun getItemCount(): Int {
        // One extra row for the header, so an empty challenge list still shows the create button.
        return items.size() + 1
    }

    // Position 0 is the header, all others are challenges
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> 0
            else -> 1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TeamOverviewViewHolder -> {
                // Subtracts one to undo the header offset; view type 1 only occurs from position 1
                // up, so the index runs from 0 to size - 1.
                val item = items.get(position - 1)!!
                // Matches the game string exactly against the five known game names to pick the
                // card colour and the game title.
                when (item.parameters.game) {
                    "animals" -> { holder.cardView.setCardBackgroundColor(context.resources.getColor(R.color.animal)); holder.challengeTitleView.setText(R.string.chat_title_animals) }
                    "monsters" -> { holder.cardView.setCardBackgroundColor(context.resources.getColor(R.color.monster)); holder.challengeTitleView.setText(R.string.chat_title_monsters) }
                    "stars" -> { holder.cardView.setCardBackgroundColor(context.resources.getColor(R.color.star)); holder.challengeTitleView.setText(R.string.chat_title_stars) }
                    "path" -> { holder.cardView.setCardBackgroundColor(context.resources.getColor(R.color.path)); holder.challengeTitleView.setText(R.string.chat_title_path) }
                    "custom" -> { holder.cardView.setCardBackgroundColor(context.resources.getColor(R.color.custom)); holder.challengeTitleView.setText(R.string.chat_title_custom) }
                }
                // Runs after the game colour is set, so for an inactive challenge the neutral
                // background replaces it. Active cards keep their game colour with white text on
                // top.
                if (item.active) {
                    holder.challengeTitleView.setTextColor(Color.WHITE)
                    holder.challengeSubtitleView.setTextColor(Color.WHITE)
                } else {
                    holder.cardView.setCardBackgroundColor(context.resources.getColor(R.color.backgroundColor))
                    holder.challengeTitleView.setTextColor(context.resources.getColor(R.color.listTextColor))
                    holder.challengeSubtitleView.setTextColor(context.resources.getColor(R.color.listTextColor))
                }
                holder.challengeSubtitleView.text = item.parameters.getSubtitle(context)
                holder.titleView.text = item.createdByName
                holder.subtitleView.text = DateTime(item.date).toString("d MMM YYYY - HH:mm")
                // The listener captures the item bound here. It calls the delegate only when
                // SClick.check passes, and with a null delegate the tap does nothing.
                holder.root.setOnClickListener { if (SClick.check(SClick.BUTTON_CLICK)) delegate?.showChallengeResults(item) }
            }
            is TeamOverviewHeaderViewHolder -> {
                // The header has no data to bind; only its create button listener is attached, and
                // it is gated by SClick in the same way.
                holder.createButton.setOnClickListener { if (SClick.check(SClick.BUTTON_CLICK)) delegate?.newChallenge() }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 1 gets a challenge card; any other type, which getItemViewType gives only as 0,
        // gets the create header.
        return when (viewType) {
            1 -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.team_challenge_list_item, parent, false)
                TeamOverviewViewHolder(v)
            }
            else -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.create_challenge_header, parent, false)
                TeamOverviewHeaderViewHolder(v)
            }
        }
    }

}
