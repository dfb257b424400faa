/*
 * Lists the scoreboard entries of one team challenge under a header row that describes the
 * challenge itself. The header is not read from items but from DataStore.getCurrentChallenge().
 * Rows read items with a one-row offset. Which result a row shows (count, time or a completion
 * mark) and the result background are held in fields set through setSortingKey and
 * setBackgroundRes. Neither setter notifies the adapter, so the values must be set before the list
 * is bound, or the list refreshed afterwards. Taps go to the optional GroupInterface delegate to
 * run the challenge, open the live map, or show a result video.
 */
package se.bellelix.runbit.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth

import hk.ids.gws.android.sclick.SClick

import java.util.ArrayList
import java.util.Locale

import kotlin.math.floor

import org.joda.time.format.DateTimeFormat

import se.bellelix.runbit.R
import se.bellelix.runbit.delegate.GroupInterface
import se.bellelix.runbit.engine.DataStore
import se.bellelix.runbit.model.RunParameter
import se.bellelix.runbit.model.firebase.FirebaseScoreboard
import se.bellelix.runbit.model.firebase.FirebaseTeamChallengeData

class TeamChallengeResultAdapter(private val context: Context, private val delegate: GroupInterface?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Drawable resource for each row's result area. It is 0 until setBackgroundRes is called, and
     * setBackgroundResource treats 0 as no background.
     */
    private var backgroundRes: Int = 0
    /**
     * Chooses which result field every row shows. The default, complete, makes rows show a check
     * or a cross until another key is set.
     */
    private var sortingKey = RunParameter.SortingKey.complete

    class TeamOverviewHeaderViewHolder(private val root: View) : RecyclerView.ViewHolder(root) {
        val startChallengeButton: View = itemView.findViewById(R.id.start_challenge_button)
        val startLiveMapButton: View = itemView.findViewById(R.id.start_live_map)
        val challengeTitleView: TextView = itemView.findViewById(R.id.challenge_title)
        val challengeSubtitleView: TextView = itemView.findViewById(R.id.challenge_subtitle)
        val challengeImageView: ImageView = itemView.findViewById(R.id.challenge_image)
    }

    class TeamOverviewViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        val resultView: View = itemView.findViewById(R.id.result_view)
        val resultText: TextView = itemView.findViewById(R.id.result_text)
        val resultIcon: ImageView = itemView.findViewById(R.id.result_icon)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val subtitleView: TextView = itemView.findViewById(R.id.subtitle)
    }

    /**
     * A plain list with no change callbacks: after replacing or editing it, the caller must notify
     * the adapter itself. Index i appears at adapter position i + 1.
     */
    var items = ArrayList<FirebaseScoreboard>()

    fun setSortingKey(sortingKey: RunParameter.SortingKey) {
        this.sortingKey = sortingKey
    }

    fun setBackgroundRes(backgroundRes: Int) {
        this.backgroundRes = backgroundRes
    }

    override fun getItemCount(): Int {
        return items.size + 1
    }

    // Position 0 is the challenge header, all others are scoreboard entries
    override fun getItemViewType(position: Int): Int {
        return when(position) {
            0 -> 0
            else -> 1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TeamOverviewViewHolder -> {
                val item = items[position - 1]
                holder.titleView.text = item.name
                // Highlights the signed-in user's own entry by comparing its userId with the
                // current FirebaseAuth uid.
                if (item.userId == FirebaseAuth.getInstance().uid)
                    holder.titleView.setTextColor(context.resources.getColor(R.color.path))
                else
                    holder.titleView.setTextColor(context.resources.getColor(R.color.listTextColor))
                // Prints the entry's creation time as a full date in the device's default locale,
                // so month and weekday names follow the device language.
                holder.subtitleView.text = DateTimeFormat.fullDate().withLocale(Locale.getDefault()).print(item.created)
                holder.resultView.setBackgroundResource(backgroundRes)
                // Only the view that fits the key is visible. The other is INVISIBLE rather than
                // GONE, so the row keeps its layout size. Keys outside these three leave both
                // views as they are.
                when (sortingKey) {
                    RunParameter.SortingKey.collectedHigh -> {
                        holder.resultText.text = "" + item.collected
                        holder.resultIcon.visibility = View.INVISIBLE
                        holder.resultText.visibility = View.VISIBLE
                    }
                    RunParameter.SortingKey.timeHigh -> {
                        // The time goes to formatTime as seconds, for example 125 is shown as
                        // 02:05.
                        holder.resultText.text = formatTime(item.time.toLong())
                        holder.resultIcon.visibility = View.INVISIBLE
                        holder.resultText.visibility = View.VISIBLE
                    }
                    RunParameter.SortingKey.complete -> {
                        holder.resultIcon.setImageResource(if (item.complete) R.drawable.ic_drawable_check else R.drawable.ic_drawable_cross)
                        holder.resultIcon.visibility = View.VISIBLE
                        holder.resultText.visibility = View.INVISIBLE
                    }
                    else -> {}
                }
                holder.root.setOnClickListener {
                    // Captures the entry bound here. It calls the delegate only when SClick.check
                    // passes, and does nothing with a null delegate.
                    if (SClick.check(SClick.BUTTON_CLICK)) delegate?.showResultVideo(item)
                }
            }
            is TeamOverviewHeaderViewHolder -> {
                val challenge = DataStore.getCurrentChallenge()
                // Without a current challenge or its parameters, the header stays as inflated,
                // with no image, titles or click listeners set.
                if (challenge == null || challenge.parameters == null) return
                // Only a custom challenge that is still active offers the live map. Each of the
                // four built-in games sets this to false.
                var canOpenMap = false
                when (challenge.parameters.game) {
                    "animals" -> { canOpenMap = false; holder.challengeImageView.setImageResource(R.drawable.animals_big); holder.challengeTitleView.setText(R.string.chat_title_animals) }
                    "monsters" -> { canOpenMap = false; holder.challengeImageView.setImageResource(R.drawable.monsters_big); holder.challengeTitleView.setText(R.string.chat_title_monsters) }
                    "stars" -> { canOpenMap = false; holder.challengeImageView.setImageResource(R.drawable.stars_big); holder.challengeTitleView.setText(R.string.chat_title_stars) }
                    "path" -> { canOpenMap = false; holder.challengeImageView.setImageResource(R.drawable.path_big); holder.challengeTitleView.setText(R.string.chat_title_path) }
                    "custom" -> { canOpenMap = challenge.active; holder.challengeImageView.setImageResource(R.drawable.custom_big); holder.challengeTitleView.setText(R.string.chat_title_custom) }
                }
                // GONE also removes the button's space from the header layout.
                holder.startLiveMapButton.visibility = if (canOpenMap) View.VISIBLE else View.GONE
                holder.startLiveMapButton.setOnClickListener { if (SClick.check(SClick.BUTTON_CLICK)) delegate?.showLiveMap() }
                holder.challengeSubtitleView.text = challenge.parameters.getSubtitle(context)
                // Running is offered only while the challenge is active. The listener below is
                // attached either way, but a GONE button cannot be tapped.
                holder.startChallengeButton.visibility = if (challenge.active) View.VISIBLE else View.GONE
                holder.startChallengeButton.setOnClickListener { if (SClick.check(SClick.BUTTON_CLICK)) delegate?.runChallenge(challenge) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 1 gets a scoreboard row; any other type, which getItemViewType gives only as 0,
        // gets the challenge header.
        return when(viewType) {
            1 -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.team_challenge_result_list_item, parent, false)
                TeamOverviewViewHolder(v)
            }
            else -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.challenge_detail_header, parent, false)
                TeamOverviewHeaderViewHolder(v)
            }
        }
    }

    // Formats seconds as mm:ss
    private fun formatTime(time: Long): String {
        // Dividing by 60f and flooring gives whole minutes. Minutes are not carried into hours, so
        // 3725 seconds gives 62 minutes and 5 seconds.
        val minutes = floor(time / 60f).toInt()
        val seconds = (time % 60).toInt()
        // Pads each part below 10 with a leading zero: 754 gives 12 and 34, printed as 12:34, and
        // 65 gives 01:05.
        return (if (minutes < 10) "0" else "") + "$minutes:" + (if (seconds < 10) "0" else "") + seconds
    }

}
