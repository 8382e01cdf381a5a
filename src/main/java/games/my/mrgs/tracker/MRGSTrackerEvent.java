/*
 * Holds one tracker event: an endpoint fixed at construction and a parameter map that putParam
 * fills through TrackerUtils.optParam and toJson turns into a JSONObject. The endpoint field is
 * package-private, so same-package code can read it to route the event.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A typed event sent as it is to its own endpoint (default parameters are not merged in).
 */
public class MRGSTrackerEvent {

    final String endpoint;
    private final Map<String, Object> params = new HashMap<>();

    public MRGSTrackerEvent(@NonNull String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * A null key or value is skipped.
     */
    @NonNull
    public MRGSTrackerEvent putParam(String key, Object value) {
        TrackerUtils.optParam(params, key, value);
        return this;
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        // A new JSONObject is built from the map on every call, so parameters added later show up
        // in later calls.
        return new JSONObject(params);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSTrackerEvent{endpoint='" + endpoint + "', params=" + params + '}';
    }
}
