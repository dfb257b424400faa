/*
 * Draws a pill-shaped bar with optional start and end labels and a white round thumb carrying the
 * bubble text, and turns horizontal touches into a position from 0 to 1. A touch writes position
 * through its setter, which clamps the value, calls the position listener and invalidates, so
 * onDraw reads the new value and moves the thumb. Lifting or cancelling the finger calls the
 * end-tracking listener.
 */
package se.bellelix.runbit.helper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import se.bellelix.runbit.R

/**
 * A horizontal slider: a bar with a start and an end label, and a round thumb showing the bubble
 * text. position runs 0..1; a touch moves it, and lifting the finger ends the tracking.
 */
class FluidSlider @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val barColor = ContextCompat.getColor(context, R.color.background)
    /**
     * Text size is 14 dp scaled to pixels, so at density 2 it is 28 px.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 14 * density }
    private var positionListener: ((Float) -> Unit)? = null
    private var endTrackingListener: (() -> Unit)? = null
    private var bubbleText = ""
    private var startText: String? = null
    private var endText: String? = null

    /**
     * Setting it, from code or a touch, redraws and tells the position listener.
     */
    var position = 0.5f
        set(value) {
            // Clamping lets a finger past either end give exactly 0 or 1. The listener gets the
            // clamped value, and it is called even when the value is unchanged.
            field = value.coerceIn(0f, 1f)
            positionListener?.invoke(field)
            invalidate()
        }

    fun setPositionListener(listener: (Float) -> Unit) {
        positionListener = listener
    }

    fun setEndTrackingListener(listener: () -> Unit) {
        endTrackingListener = listener
    }

    fun setBubbleText(text: String) {
        bubbleText = text
        invalidate()
    }

    fun setStartText(text: String?) {
        startText = text
        invalidate()
    }

    fun setEndText(text: String?) {
        endText = text
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width takes what the parent offers. The height asks for 48 dp (144 px at density 3),
        // but an exact or smaller at-most spec from the parent wins.
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((48 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val r = height / 2f
        // Ascent is negative and descent positive, so this baseline centres text on the bar's
        // middle. With ascent -20 and descent 6 it is r + 7.
        val textY = r - (paint.descent() + paint.ascent()) / 2
        paint.color = barColor
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, paint)
        paint.color = Color.WHITE
        paint.textAlign = Paint.Align.LEFT
        startText?.let { canvas.drawText(it, r / 2, textY, paint) }
        paint.textAlign = Paint.Align.RIGHT
        endText?.let { canvas.drawText(it, width - r / 2, textY, paint) }
        // The thumb travels between the bar's rounded ends.
        val x = r + position * (width - 2 * r)
        // The radius is inset by 4 dp so the thumb sits inside the bar. With width 300, height 48
        // and position 0.5, r is 24 and x is 24 + 0.5 × 252 = 150.
        canvas.drawCircle(x, r, r - 4 * density, paint)
        // The bubble text is drawn in the bar colour so it shows on the white thumb.
        paint.color = barColor
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(bubbleText, x, textY, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val r = height / 2f
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the drag once it has started.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Inverts onDraw's mapping. With width 300 and r 24, a touch at x 150 gives 126 /
                // 252 = 0.5. A touch left of r gives a negative value, which the setter clamps to
                // 0.
                position = (event.x - r) / (width - 2 * r)
            }
            MotionEvent.ACTION_MOVE -> position = (event.x - r) / (width - 2 * r)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> endTrackingListener?.invoke()
        }
        // Claiming every event keeps MOVE and UP coming to this view for the whole gesture.
        return true
    }
}
