/*
 * Shows a card with a title, a subtitle and an icon that switches between a highlighted and a
 * normal colour scheme. The constructor inflates the layout and looks up its child views once.
 * bind fills those views and puts the click listener on the card. setMarked swaps the text, card
 * and icon colours, and setTitle replaces only the title text. Every method unwraps the cached
 * views with !!, so the layout must contain the card, title, subtitle and icon ids.
 */
package se.bellelix.runbit.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import se.bellelix.runbit.R

/**
 * A selectable card with a title, a subtitle and an icon
 */
class SelectView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var title: TextView? = null
    private var subtitle: TextView? = null
    private var icon: ImageView? = null
    private var card: MaterialCardView? = null

    init {
        inflate(context, R.layout.view_select, this)
        card = findViewById(R.id.card)
        title = findViewById(R.id.title)
        subtitle = findViewById(R.id.subtitle)
        icon = findViewById(R.id.icon)

        // Gives the icon the same tint as the unmarked state of setMarked, so a newly inflated
        // view already looks unselected.
        icon?.setColorFilter(ContextCompat.getColor(context, R.color.background))
    }

    /**
     * Sets data to the required views
     */
    fun bind(title: String?, subtitle: String?, icon: Bitmap?, listener: View.OnClickListener?) {
        this.title!!.text = title
        this.subtitle!!.text = subtitle
        this.icon!!.setImageBitmap(icon)
        // The listener goes on the inner card rather than on this layout, so taps on the card
        // trigger it. Passing null removes any earlier listener.
        this.card!!.setOnClickListener(listener)
    }

    /**
     * True gives white text and a white icon on the background colour. False restores primary
     * text, the default card colour and a background-coloured icon.
     */
    fun setMarked(marked: Boolean) {
        if (marked) {
            title!!.setTextColor(Color.WHITE)
            subtitle!!.setTextColor(Color.WHITE)
            card!!.setCardBackgroundColor(resources.getColor(R.color.background))
            val color = ContextCompat.getColor(context, android.R.color.white)
            icon!!.setColorFilter(color)
        } else {
            title!!.setTextColor(resources.getColor(R.color.textPrimary))
            subtitle!!.setTextColor(resources.getColor(R.color.textPrimary))
            card!!.setCardBackgroundColor(resources.getColor(R.color.colorCardDefaultBackground))
            val color = ContextCompat.getColor(context, R.color.background)
            icon!!.setColorFilter(color)
        }
    }

    /**
     * Replaces the title of the view
     */
    fun setTitle(title: String?) = this.title!!.setText(title)

}
