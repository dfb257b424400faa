/*
 * Holds a team's key, name, member count, admin flag, invite link and payment data.
 */
package se.bellelix.runbit.model.firebase;

public class FirebaseTeamData {
    public String key;
    public String name;
    public long created = 0;
    public int memberCount = 0;
    public boolean admin = false;
    public String inviteLink;
    public FirebaseTeamPaymentData payment;
}
