/*
 * Runs its own looper thread that requests location updates, passes each fix through a
 * KalmanLatLong and hands smoothed positions to the given listener. Constructing it starts the
 * thread. run prepares the looper, registers updates for the GPS providers when a location
 * permission is granted, and then loops until stopLooper removes the updates and quits the looper.
 * Every callback is re-posted through handler, so filter state and listener calls live on the
 * constructing thread.
 */
package se.bellelix.runbit.helper.kalman

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat

import se.bellelix.runbit.helper.kalman.KalmanLocationManager.UseProvider

class LooperThread internal constructor(
    private val context: Context,
    private val provider: UseProvider,
    private val minTime: Long,
    private val minDistance: Long,
    private val maxAge: Long,
    private val listener: LocationListener,
    private val enabled: Boolean
) : Thread() {
    @Volatile
    private var looper: Looper? = null
    @Volatile
    private var stopped = false
    /**
     * A no-argument Handler binds to the looper of the thread that constructs this object, not to
     * this thread's looper.
     */
    private val handler = Handler()
    var kalmanFilter: KalmanLatLong = KalmanLatLong(3f)

    var lastAccuracy: Float = 0.toFloat()
        private set

    /**
     * Milliseconds since boot at construction, the base for the filter's timestamps.
     */
    var startTime: Long = SystemClock.elapsedRealtimeNanos() / 1000000
        private set
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            handler.post {
                val locationAge = computeLocationAge(location)
                // Drops fixes older than maxAge ms, and fixes whose accuracy in metres is not
                // positive or is above 20.
                if (locationAge > maxAge) return@post
                if (location.accuracy <= 0) return@post
                if (location.accuracy > 20) return@post
                // Gives the fix time in ms relative to startTime, on the same boot clock.
                val timestamp = location.elapsedRealtimeNanos / 1000000 - this@LooperThread.startTime
                // lastAccuracy is never assigned here, so 3 is passed as the filter's speed
                // argument.
                val acc = if (this@LooperThread.lastAccuracy == 0f) 3f else this@LooperThread.lastAccuracy
                this@LooperThread.kalmanFilter.update(location.getLatitude(), location.getLongitude(), location.getAccuracy(), timestamp, acc)
                val kLat: Double = this@LooperThread.kalmanFilter.latitude
                val kLong: Double = this@LooperThread.kalmanFilter.longitude
                val newLocation = Location("")
                newLocation.latitude = kLat
                newLocation.longitude = kLong
                val dist = newLocation.distanceTo(location)
                // A smoothed point more than 80 m from the raw fix is withheld. At the fourth
                // consecutive such fix (count 4 > 3) the filter is replaced, so the next fix
                // reseeds it. A fix within 80 m resets the count and is forwarded.
                if (dist > 80) {
                    this@LooperThread.kalmanFilter.discardCount+=1
                    if (this@LooperThread.kalmanFilter.discardCount > 3) {
                        this@LooperThread.kalmanFilter = KalmanLatLong(3f)
                    }
                } else {
                    this@LooperThread.kalmanFilter.discardCount = 0
                    listener.onLocationChanged(newLocation)
                }
            }
        }

        override fun onProviderDisabled(provider: String) {
            handler.post {
                listener.onProviderDisabled(provider)
            }
        }

        override fun onProviderEnabled(provider: String) {
            handler.post {
                listener.onProviderEnabled(provider)
            }
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            handler.post {
                listener.onStatusChanged(provider, status, extras)
            }
        }
    }
    /**
     * This is declared before init, so it is set before start() lets run() use it.
     */
    private val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    init {
        // The init block follows all property initializers, so the thread starts only once every
        // field is ready.
        start()
    }

    override fun run() {
        priority = NORM_PRIORITY

        Looper.prepare()
        looper = Looper.myLooper()
        // Other provider choices register nothing but still enter the loop below.
        if (provider == UseProvider.GPS || provider == UseProvider.GPS_AND_NET) {

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Without either permission, run ends before looping and no updates are requested.
                return
            }

            val criteria = Criteria()
            criteria.setAccuracy(Criteria.ACCURACY_FINE)
            criteria.setPowerRequirement(Criteria.POWER_HIGH)
            criteria.setAltitudeRequired(false)
            criteria.setSpeedRequired(true)
            criteria.setCostAllowed(true)
            criteria.setBearingRequired(false)
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH)
            criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH)


            // Updates come at most every minTime ms and minDistance m, delivered on this thread's looper.
            locationManager.requestLocationUpdates(minTime, minDistance.toFloat(), criteria, locationListener, looper)
        }

        // A stop that came before the looper was set ends the thread here, with its updates removed.
        if (stopped) {
            locationManager.removeUpdates(locationListener)
            return
        }
        Looper.loop()
    }

    fun stopLooper() {
        // This is set before removing updates so that a run() that has not yet looped sees it at
        // its stopped check and ends.
        stopped = true
        locationManager.removeUpdates(this.locationListener)
        looper?.quit()
    }

    private fun computeLocationAge(location: Location): Long {
        // Both times come from the boot clock in ms, so the age is unaffected by wall-clock
        // changes.
        val currentTime = SystemClock.elapsedRealtimeNanos() / 1000000
        val locationTime = location.elapsedRealtimeNanos / 1000000
        return currentTime - locationTime
    }

    companion object {
    }
}
