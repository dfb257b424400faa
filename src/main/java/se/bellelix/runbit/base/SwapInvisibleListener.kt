/*
 * At animation end, hides the view as INVISIBLE, which keeps its layout space, and then lets the
 * activity reset its views.
 */
package se.bellelix.runbit.base

import android.view.View
import android.view.animation.Animation

class SwapInvisibleListener(
    private val view: View,
    private val activity: BaseActivity
) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        view.visibility = View.INVISIBLE
        activity.resetViews()
    }
}
