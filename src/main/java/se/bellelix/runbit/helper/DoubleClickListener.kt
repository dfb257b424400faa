/*
 * Splits clicks into single and double clicks: a click that comes within 300 ms of the previous
 * one calls onDoubleClick instead of onSingleClick.
 */
package se.bellelix.runbit.helper

import android.view.View

abstract class DoubleClickListener : View.OnClickListener {

    private var lastClickTime : Long = 0

    override fun onClick(v: View) {
        val clickTime = System.currentTimeMillis()

        // For example, clicks at 1000 ms and 1200 ms first run onSingleClick and then
        // onDoubleClick, so every double click comes after a single-click call.
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
            onDoubleClick(v)
            // The next click starts a new pair.
            lastClickTime = 0
            return
        }else{
            onSingleClick(v)
        }
        lastClickTime = clickTime
    }

    abstract fun onSingleClick(v: View)
    abstract fun onDoubleClick(v: View)

    companion object {
        private const val DOUBLE_CLICK_TIME_DELTA: Long = 300 //milliseconds
    }
}
