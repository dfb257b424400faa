/*
 * A FrameLayout that keeps the latest system window insets and hands them to each visible child on
 * every measure pass. Insets arrive either as a Rect through the legacy fitSystemWindows or as
 * WindowInsets through onApplyWindowInsets. Both paths store them in savedInsets and request a
 * layout only when the value has changed. Only the WindowInsets form is passed on to children.
 */
package se.bellelix.runbit.helper

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import androidx.core.util.ObjectsCompat

class WindowInsetsFrameLayout(
    context: Context?,
    attrs: AttributeSet?
) :
    FrameLayout(
        context!!,
        attrs
    ) {
    /**
     * Holds either a Rect or a WindowInsets, and is null until the first insets arrive.
     */
    private var savedInsets: Any? = null
    override fun fitSystemWindows(insets: Rect): Boolean {
        if (!ObjectsCompat.equals(
                savedInsets,
                insets
            )
        ) {
            // Copies the incoming Rect, reusing an existing one, so later changes by the caller do
            // not alias the stored value.
            if (savedInsets !is Rect) {
                savedInsets = Rect(insets)
            } else {
                (savedInsets as Rect?)!!.set(insets)
            }
            requestLayout()
        }
        return true
    }

    public override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        if (!ObjectsCompat.equals(
                savedInsets,
                insets
            )
        ) {
            savedInsets = insets
            requestLayout()
        }
        // Returns the insets as consumed, so the parent does not pass them further.
        return insets.consumeSystemWindowInsets()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A Rect from the legacy path has no WindowInsets to hand on.
        if (savedInsets is WindowInsets) {
            val insets = savedInsets as WindowInsets
            for (i in 0 until childCount) {
                val child: View = getChildAt(i)
                if (child.visibility != GONE) {
                    child.dispatchApplyWindowInsets(insets)
                } // Else child isn't measured when laying out the FrameLayout.
            }
        }
        super.onMeasure(
            widthMeasureSpec,
            heightMeasureSpec
        )
    }

}
