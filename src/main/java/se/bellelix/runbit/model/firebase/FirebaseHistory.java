/*
 * Holds one run record in public fields: parameters, date, timing, distance, start coordinates,
 * collected count, completion, video details and run objects keyed by string.
 */
package se.bellelix.runbit.model.firebase;

import com.google.firebase.database.Exclude;

import java.util.HashMap;

import se.bellelix.runbit.model.RunObject;
import se.bellelix.runbit.model.RunParameter;

public class FirebaseHistory {
    @Exclude public String id;
    @Exclude public String user;

    public RunParameter parameters;
    public long date;
    public String version;
    public String type;
    public String device;
    public String video_url;
    public String video_thumbnail;
    public int video_progress = 0;

    public int time;
    public double total_distance = 0;
    public double startLatitude;
    public double startLongitude;
    public int collected;
    public boolean complete;

    @Exclude public boolean hasResult = false;

    public HashMap<String, RunObject> objects;
    public HashMap<String, Object> data;
}
