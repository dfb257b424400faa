/*
 * View helpers for visibility; hide uses GONE, so hidden views take no layout space.
 */
package se.bellelix.runbit.helper

import android.view.View

fun View.setVisible(visible: Boolean) {
    if (visible) {
        show()
    } else {
        hide()
    }
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}
