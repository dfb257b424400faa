/*
 * When the animation ends, sets the view to GONE so it no longer takes layout space, then asks the
 * activity to reset its views.
 */
package se.bellelix.runbit.base

import android.view.View
import android.view.animation.Animation

class SwapGoneListener(
    private val view: View,
    private val activity: BaseActivity
) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        view.visibility = View.GONE
        activity.resetViews()
    }
}
