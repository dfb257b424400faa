/*
 * Holds a team member's id, name and an admin flag defaulting to false.
 */
package se.bellelix.runbit.model.firebase;

public class FirebaseTeamMemberData {
    public String id;
    public String name;
    public boolean admin = false;
}
