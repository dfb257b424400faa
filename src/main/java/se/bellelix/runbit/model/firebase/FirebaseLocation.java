/*
 * Wraps a latitude and longitude, boxing the constructor's double arguments into Double fields.
 */
package se.bellelix.runbit.model.firebase;

public class FirebaseLocation {

    public Double lat;
    public Double lng;

    public FirebaseLocation(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
