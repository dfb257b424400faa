// Replacement for SClick (hk.ids.gws.android.sclick): check(tag) lets a tag pass once per interval,
// so a rapid second tap under the same tag is refused. The library's default interval is 750 ms.
package hk.ids.gws.android.sclick

import android.os.SystemClock

object SClick {
    const val BUTTON_CLICK = "sclick:button-click"

    private const val INTERVAL = 750L
    private val lastPassed = HashMap<String, Long>()

    @JvmStatic
    @Synchronized
    fun check(tag: String): Boolean {
        val now = SystemClock.elapsedRealtime()
        val last = lastPassed[tag]
        if (last != null && now - last < INTERVAL) return false
        lastPassed[tag] = now
        return true
    }
}
