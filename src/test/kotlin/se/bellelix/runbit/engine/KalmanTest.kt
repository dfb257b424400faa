/*
 * Checks KalmanLatLong's arithmetic on one jump. It then feeds two GPS fixes through Robolectric's
 * shadow LocationManager to KalmanLocationManager and checks what reaches the listener: the first
 * fix arrives as sent, the second is pulled toward the first.
 */
package se.bellelix.runbit.engine

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.bellelix.runbit.helper.kalman.KalmanLatLong
import se.bellelix.runbit.helper.kalman.KalmanLocationManager

@RunWith(RobolectricTestRunner::class)
class KalmanTest {

    @Test
    fun filterSmoothsAJumpAndFixesReachTheListener() {
        val filter = KalmanLatLong(3f)
        filter.update(59.0, 18.0, 10f, 0, 3f)
        // The first update sets the estimate to 59.0. This one comes 1000 ms later and 0.001
        // degrees north, with the same accuracy of 10.
        filter.update(59.001, 18.0, 10f, 1000, 3f)
        // k = (100 + 9) / (109 + 100): the estimate moves about half way toward the jump
        assertEquals(59.0 + 0.001 * 109 / 209, filter.latitude, 1e-9)

        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val received = ArrayList<Location>()
        val listener = LocationListener { received.add(it) }
        val manager = KalmanLocationManager(context)
        manager.requestLocationUpdates(KalmanLocationManager.UseProvider.GPS, 1000, 1, 2000, listener, true)
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Each fix is sent again until it arrives: the thread registers and delivers in its own time
        for ((count, lat) in listOf(59.0, 59.0002).withIndex()) {
            // There are up to 100 tries per fix, each advancing the main looper 3 s before
            // sending. The loop stops once the listener holds count + 1 fixes.
            for (i in 0 until 100) {
                if (received.size > count) break
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
                val fix = Location(LocationManager.GPS_PROVIDER)
                fix.latitude = lat
                fix.longitude = 18.0
                fix.accuracy = 10f
                fix.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                shadowOf(lm).simulateLocation(fix)
                // The sleep gives the manager's own thread time to handle the fix, and idle() then
                // runs whatever it posted to the main looper.
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        manager.removeUpdates(listener)
        assertEquals(59.0, received[0].latitude, 1e-9)
        // The second fix lands strictly between the two raw latitudes, so the filter smoothed it.
        assertTrue(received[1].latitude > 59.0 && received[1].latitude < 59.0002)
    }
}
