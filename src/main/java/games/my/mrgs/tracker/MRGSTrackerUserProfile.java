/*
 * Gathers the user profile's fields in one map. Callers add theirs through putParam, while the
 * package-private setUserId and setUpdateTime write userId and updateTime directly, replacing any
 * entry of the same name. toJson snapshots the map.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user's profile; the tracker sets the user id and the update time.
 */
public class MRGSTrackerUserProfile {

    private final Map<String, Object> params = new HashMap<>();

    @NonNull
    public MRGSTrackerUserProfile putParam(String key, Object value) {
        TrackerUtils.optParam(params, key, value);
        return this;
    }

    void setUserId(String userId) {
        params.put("userId", userId);
    }

    void setUpdateTime(int updateTime) {
        params.put("updateTime", updateTime);
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        return new JSONObject(params);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSTrackerUserProfile" + params;
    }
}
