package se.bellelix.runbit.helper.kalman

import android.content.Context
import android.location.LocationListener

/**
 * Starts one LooperThread per listener. Its fixes pass through the Kalman filter and reach the
 * listener on the thread that requested the updates, which must have a looper (normally main).
 */
class KalmanLocationManager(private val context: Context) {

    enum class UseProvider {
        GPS, NET, GPS_AND_NET
    }

    private val threads = HashMap<LocationListener, LooperThread>()

    /**
     * A second request for the same listener replaces the first.
     */
    fun requestLocationUpdates(useProvider: UseProvider, minTime: Long, minDistance: Long, maxAge: Long, listener: LocationListener, enabled: Boolean) {
        removeUpdates(listener)
        threads[listener] = LooperThread(context, useProvider, minTime, minDistance, maxAge, listener, enabled)
    }

    fun removeUpdates(listener: LocationListener) {
        threads.remove(listener)?.stopLooper()
    }
}
