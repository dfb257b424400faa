/*
 * Describes a team challenge: creator name and owner, run parameters, start coordinates, run
 * objects keyed by string, an active flag defaulting to false, and a preview image.
 */
package se.bellelix.runbit.model.firebase;

import java.util.HashMap;

import se.bellelix.runbit.model.RunObject;
import se.bellelix.runbit.model.RunParameter;

public class FirebaseTeamChallengeData {
    public String id;
    public long date = 0;
    public boolean active = false;
    public String fromHistory;
    public String previewImage;

    public String createdByName;
    public String ownerId;
    public RunParameter parameters;

    public double startLatitude;
    public double startLongitude;

    public HashMap<String, RunObject> objects;
}
