/*
 * Collects one profile's parameters in a map seeded with profileId. Callers add fields through
 * putParam, setUpdateTime stamps the time, and toJson snapshots the map as a JSONObject.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A profile of something other than the logged-in user (e.g. a game character), keyed by its own id.
 */
public class MRGSTrackerProfile {

    private final Map<String, Object> params = new HashMap<>();

    public MRGSTrackerProfile(@NonNull String profileId) {
        params.put("profileId", profileId);
    }

    @NonNull
    public MRGSTrackerProfile putParam(String key, Object value) {
        TrackerUtils.optParam(params, key, value);
        return this;
    }

    void setUpdateTime(int updateTime) {
        // A plain put, so it replaces any updateTime a caller stored through putParam, because
        // both write to the one map.
        params.put("updateTime", updateTime);
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        return new JSONObject(params);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSTrackerProfile" + params;
    }
}
