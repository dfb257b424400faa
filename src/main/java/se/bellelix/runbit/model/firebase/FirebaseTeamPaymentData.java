/*
 * Holds one payment value, until, a long that stays zero unless set.
 */
package se.bellelix.runbit.model.firebase;

public class FirebaseTeamPaymentData {
    public long until = 0;
}
