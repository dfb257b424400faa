/*
 * Maps a slider position onto an integer range, rounded down to a multiple of step, and reports
 * the value when the user stops dragging. bind stores the bounds, the step and the callback, then
 * moves the slider to the clamped start value. The bubble text, getValue and setValue all read the
 * stored min, max and step. Until bind runs, those fields keep their defaults of 1, 100 and 1. The
 * callback receives this view's id and the final value.
 */
package se.bellelix.runbit.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import se.bellelix.runbit.R
import se.bellelix.runbit.helper.FluidSlider
import kotlin.math.roundToInt

/**
 * A titled slider that reports its value in steps between a minimum and a maximum
 */
class SliderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var title: TextView? = null
    private var description: TextView? = null
    private var slider: FluidSlider? = null
    private var step = 1
    private var min = 1
    private var max = 100
    private var listener: ((id: Int, value: Int) -> Unit)? = null

    init {
        inflate(context, R.layout.view_slider, this)
        title = findViewById(R.id.title)
        description = findViewById(R.id.subtitle)
        slider = findViewById(R.id.slider)

        slider?.setPositionListener { pos ->
            val value = "" + ((pos * (max - min) + min).roundToInt() / step * step)
            slider?.setBubbleText(value)
        }
        slider?.setEndTrackingListener {
            // Fires only when dragging ends, not on every move, and does nothing until bind
            // supplies a listener.
            listener?.let { it(id, getValue()) }
        }
    }

    /**
     * Sets data to the required views
     */
    fun bind(
        title: String?,
        description: String?,
        startText: String?,
        endText: String?,
        min: Int,
        max: Int,
        value: Int,
        step: Int,
        listener: ((id: Int, value: Int) -> Unit)?
    ) {
        this.title!!.text = title
        // A null description hides the subtitle with GONE. A non-null one makes it visible again
        // when the same view is bound a second time.
        if (description != null) {
            this.description!!.text = description
            this.description!!.visibility = View.VISIBLE
        } else {
            this.description!!.visibility = View.GONE
        }
        slider!!.setStartText(startText)
        slider!!.setEndText(endText)
        // The new bounds are stored before the position is computed, so the position and later
        // getValue calls use the new range.
        this.step = step
        this.min = min
        this.max = max

        // Clamps the start value. For example, 150 with max 100 becomes 100, which gives position
        // 1.0, and -5 with min 0 gives position 0.0.
        val safeInit = value.coerceAtLeast(min).coerceAtMost(max)
        slider!!.position = ((safeInit - this.min).toFloat() / (max - min).toFloat())
        this.listener = listener
    }

    /**
     * Returns current slider value
     */
    fun getValue() = ((max - min).toFloat() * slider!!.position + min).roundToInt() / step * step

    /**
     * Clamps to the stored bounds and converts the value to a fraction of the range. It does not
     * call the stored listener directly.
     */
    fun setValue(value: Int) {
        val safeValue = value.coerceAtLeast(min).coerceAtMost(max)
        slider!!.position = ((safeValue - min).toFloat() / (max - min).toFloat())
    }
}
