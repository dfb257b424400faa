/*
 * Presents a question with a yes card and a no card, and highlights whichever was chosen. bind
 * sets the texts and shows or hides the description. It also wires each card so that a tap first
 * reports the answer with this view's id and then highlights that card. setMarked can also be
 * called directly, for example to show an earlier answer. Both of its branches set all four
 * colours, so the previous choice is always cleared.
 */
package se.bellelix.runbit.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import se.bellelix.runbit.R

/**
 * No method here returns both cards to an unhighlighted state. Once a card is tapped or setMarked
 * runs, exactly one card stays highlighted.
 */
class YesNoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var title: TextView? = null
    private var description: TextView? = null
    private var yesCard: CardView? = null
    private var noCard: CardView? = null
    private var yesText: TextView? = null
    private var noText: TextView? = null
    private lateinit var listener: (id: Int, value: Boolean) -> Unit

    init {
        inflate(context, R.layout.view_yes_no, this)
        title = findViewById(R.id.title)
        description = findViewById(R.id.subtitle)
        yesCard = findViewById(R.id.yes)
        noCard = findViewById(R.id.no)
        yesText = findViewById(R.id.yesTitle)
        noText = findViewById(R.id.noTitle)
    }

    /**
     * Sets data to the required views
     */
    fun bind(
        title: String,
        description: String?,
        yesText: String,
        noText: String,
        listener: (id: Int, value: Boolean) -> Unit
    ) {
        this.listener = listener
        this.title!!.text = title
        // A null description hides the subtitle with GONE so it takes no space. A non-null one
        // makes it visible again when the view is bound once more.
        if (description != null) {
            this.description!!.text = description
            this.description!!.visibility = View.VISIBLE
        } else {
            this.description!!.visibility = View.GONE
        }
        this.yesText!!.text = yesText
        this.noText!!.text = noText
        // The click lambdas use the listener passed to this call. They invoke it before the
        // colours change, so the callback runs while the previous highlight is still showing.
        this.yesCard!!.setOnClickListener { listener(this.id, true); setMarked(true) }
        this.noCard!!.setOnClickListener { listener(this.id, false); setMarked(false) }
    }

    /**
     * True highlights the yes card with white text on the background colour and resets the no
     * card. False does the reverse.
     */
    fun setMarked(marked: Boolean) {
        if (marked) {
            yesText!!.setTextColor(resources.getColor(android.R.color.white))
            noText!!.setTextColor(resources.getColor(R.color.textPrimary))
            yesCard!!.setCardBackgroundColor(resources.getColor(R.color.background))
            noCard!!.setCardBackgroundColor(resources.getColor(R.color.colorCardDefaultBackground))
        } else {
            yesText!!.setTextColor(resources.getColor(R.color.textPrimary))
            noText!!.setTextColor(resources.getColor(android.R.color.white))
            yesCard!!.setCardBackgroundColor(resources.getColor(R.color.colorCardDefaultBackground))
            noCard!!.setCardBackgroundColor(resources.getColor(R.color.background))
        }
    }

}
