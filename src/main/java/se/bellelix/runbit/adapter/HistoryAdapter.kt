/*
 * Keeps the player's runs in a SortedList whose callback, bound to this adapter, orders them and
 * passes each insert, removal or change to the RecyclerView. rebuildElements redraws every row at
 * once. Each row shows a title and a localized full date, and passes a tap to the listener.
 */
package se.bellelix.runbit.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import java.util.Locale
import org.joda.time.format.DateTimeFormat
import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.HistoryInterface
import se.bellelix.runbit.model.firebase.FirebaseHistory

/**
 * The player's runs, newest first, one row each with the game's title and the date. A tap on a
 * row opens that run.
 */
class HistoryAdapter(private val listener: HistoryInterface?) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

    val sortedList = SortedList(FirebaseHistory::class.java, object : SortedListAdapterCallback<FirebaseHistory>(this) {
        // The arguments are reversed so the newest run comes first: for runs dated 5 and 9,
        // compare gives 9.compareTo(5) > 0, so the run dated 9 sorts ahead.
        override fun compare(o1: FirebaseHistory, o2: FirebaseHistory) = o2.date.compareTo(o1.date)

        // Always false, so a matched run is rebound even when it is unchanged.
        override fun areContentsTheSame(oldItem: FirebaseHistory, newItem: FirebaseHistory) = false

        // A run added with the same date and id replaces its row instead of adding another.
        override fun areItemsTheSame(item1: FirebaseHistory, item2: FirebaseHistory) = item1.id == item2.id
    })

    /** Shows the rows anew once sortedList has been filled. */
    fun rebuildElements() {
        notifyDataSetChanged()
    }

    override fun getItemCount() = sortedList.size()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        HistoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false))

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val history = sortedList[position]
        holder.titleView.text = history.parameters?.getTitle(holder.itemView.context)
        holder.dateView.text = DateTimeFormat.fullDate().withLocale(Locale.getDefault()).print(history.date)
        // With no listener, a tap does nothing.
        holder.itemView.setOnClickListener { listener?.showHistory(history) }
    }

    class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.history_title)
        val dateView: TextView = view.findViewById(R.id.history_date)
    }
}
