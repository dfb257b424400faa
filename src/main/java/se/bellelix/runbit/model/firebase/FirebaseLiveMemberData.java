/*
 * Holds a live member's id, name, creation time, position and result.
 */
package se.bellelix.runbit.model.firebase;

public class FirebaseLiveMemberData {
    public String id;
    public String name;
    public long created = 0;
    public double lat = 0;
    public double lng = 0;
    public String result = null;
}
