/*
 * One scoreboard entry with owner, time, collected count, completion flag and optional video link.
 */
package se.bellelix.runbit.model.firebase;

public class FirebaseScoreboard {
    public String id;
    public String name;
    public long created = 0;
    public String userId;
    public boolean complete = false;
    public int time = 0;
    public int collected = 0;
    public String video_url = null;
}
