/*
 * Event carrying a single latitude and longitude pair that cannot be changed.
 */
package se.bellelix.runbit.model.event

class LocationEvent(val lat: Double, val lng: Double) {
}
