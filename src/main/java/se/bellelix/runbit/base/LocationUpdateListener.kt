/*
 * Forwards each location fix from the Android location service to the default EventBus as a
 * LocationEvent holding latitude and longitude. Status and provider changes are ignored.
 */
package se.bellelix.runbit.base

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import org.greenrobot.eventbus.EventBus
import se.bellelix.runbit.model.event.LocationEvent

class LocationUpdateListener : LocationListener {
    override fun onLocationChanged(location: Location) {
        EventBus.getDefault().post(LocationEvent(location.latitude, location.longitude))
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}
}
