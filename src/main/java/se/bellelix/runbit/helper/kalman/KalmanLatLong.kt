/*
 * Smooths a stream of latitude/longitude fixes with one scalar Kalman filter shared by both axes.
 * The first update seeds the position, and later updates blend each fix in by a gain.
 */
package se.bellelix.runbit.helper.kalman

class KalmanLatLong(private var speed: Float) {
    private var timestamp: Long = 0
    var latitude: Double = 0.0
        private set
    var longitude: Double = 0.0
        private set
    private val minAccuracy = 1f
    /**
     * A negative variance means no fix has been taken yet, so the next update seeds the state.
     */
    private var variance: Float = -1f
    var discardCount = 0

    fun update(latitude: Double, longitude: Double, accuracy: Float, timestamp: Long, avgSpeed: Float) {
        var accuracy = accuracy
        this.speed = avgSpeed
        if (accuracy < minAccuracy) accuracy = minAccuracy
        if (variance < 0) {
            this.timestamp = timestamp
            this.latitude = latitude
            this.longitude = longitude
            variance = accuracy * accuracy
        } else {
            val timeInc = timestamp - this.timestamp
            if (timeInc > 0) {
                // timeInc is in ms, so 1000 ms at speed 3 adds 1000*3*3/1000 = 9 to the variance.
                variance += timeInc * avgSpeed * avgSpeed / 1000
                this.timestamp = timestamp
            }
            // For example, variance 9 and accuracy 3 give k = 9/18 = 0.5, which moves the estimate
            // halfway to the fix and leaves a variance of 4.5.
            val k = variance / (variance + accuracy * accuracy)
            this.latitude += k * (latitude - this.latitude)
            this.longitude += k * (longitude - this.longitude)
            variance = (1 - k) * variance
        }
    }
}
