/*
 * Static helpers for the tracker. They copy parameters into a map while skipping null keys and
 * values, read typed values that come back null on a type mismatch, and turn JSON strings into
 * parameter maps for MRGSTracker calls. They also normalize endpoint paths and measure and chunk
 * events by UTF-8 size. Tracker uses fixEndpoint when buffering, getEventSize to reject oversized
 * events, and separateEventsByBytes to split each endpoint's batch before sending.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class TrackerUtils {

    public static void optParam(@NonNull Map<String, Object> map, String key, Object object) {
        // A null key or value leaves the map unchanged, so any existing entry for that key is kept
        // rather than removed.
        if (null == key || null == object) {
            return;
        }
        map.put(key, object);
    }

    public static void optParams(@NonNull Map<String, Object> map, Map<String, Object> params) {
        if (null == params || params.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            optParam(map, entry.getKey(), entry.getValue());
        }
    }

    public static void optParams(@NonNull Map<String, Object> map, String jsonParams) {
        // A string that is not a JSON object is logged and adds nothing; a key whose value cannot
        // be read is skipped while the others are still copied.
        if (MRGSStringUtils.isEmpty(jsonParams)) {
            return;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(jsonParams);
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker optParams, failed: " + e);
        }
        if (json == null) {
            return;
        }
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                optParam(map, key, json.get(key));
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker optParams, skip key: " + key + " cause: " + e);
            }
        }
    }

    /**
     * A missing key and a value of another type both give null.
     */
    public static String getString(@NonNull Map<String, Object> map, @NonNull String key) {
        try {
            return (String) map.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * The cast is exact, so a Long stored under the key makes this return null rather than
     * convert.
     */
    public static Integer getInt(@NonNull Map<String, Object> map, @NonNull String key) {
        try {
            return (Integer) map.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    public static Float getFloat(@NonNull Map<String, Object> map, @NonNull String key) {
        try {
            return (Float) map.get(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    private static void trackEvent(@NonNull final String eventName, final String json) {
        // An empty string tracks the event without parameters; malformed JSON is logged and the
        // event is not tracked.
        if (MRGSStringUtils.isEmpty(json)) {
            MRGSTracker.trackEvent(eventName, null);
            return;
        }
        try {
            final Map<String, Object> params = MRGSJson.toHashMap(new JSONObject(json));
            MRGSTracker.trackEvent(eventName, params);
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker#trackEvent failed, cause: " + e);
        }
    }

    private static void trackAdRevenue(@NonNull final String monetizationNetwork,
                                       @NonNull final String mediationNetwork,
                                       @NonNull final String currencyCode,
                                       final double revenue,
                                       final String json)
    {
        // Without extra JSON the overload without params is used; any failure while parsing or
        // tracking is logged rather than thrown.
        if (MRGSStringUtils.isEmpty(json)) {
            MRGSTracker.trackAdRevenue(monetizationNetwork, mediationNetwork, revenue, currencyCode);
            return;
        }
        try {
            final Map params = (Map) MRGSJson.toHashMap(new JSONObject(json));
            MRGSTracker.trackAdRevenue(monetizationNetwork, mediationNetwork, revenue, currencyCode, params);
        } catch (Throwable e) {
            MRGSLog.error("MRGSTracker#trackAdRevenue failed, cause: " + e);
        }
    }

    private static void setDefaultEventParameters(@NonNull final String rawJson) {
        // On malformed JSON nothing is passed on, so the previous defaults stay in place.
        try {
            final Map<String, Object> parameters = MRGSJson.toHashMap(new JSONObject(rawJson));
            MRGSTracker.setDefaultEventParameters(parameters);
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker#setDefaultEventParameters failed, cause: " + e);
        }
    }

    /**
     * Adds a leading and a trailing slash when absent: event/stat becomes /event/stat/, and
     * /event/stat/ is returned unchanged. Null or empty input comes back as is.
     */
    public static String fixEndpoint(String endPoint) {
        if (MRGSStringUtils.isEmpty(endPoint)) {
            return endPoint;
        }
        if (!endPoint.startsWith("/")) {
            endPoint = "/" + endPoint;
        }
        if (!endPoint.endsWith("/")) {
            endPoint += "/";
        }
        return endPoint;
    }

    /**
     * Counts UTF-8 bytes of the compact serialization, so non-ASCII characters weigh more than one
     * byte: é counts as 2.
     */
    public static int getEventSize(@NonNull final JSONObject json) {
        final Charset charset = Charset.forName("utf-8");
        return json.toString().getBytes(charset).length;
    }

    @NonNull
    public static List<List<JSONObject>> separateEventsByBytes(@NonNull List<JSONObject> eventsList, int limit) {
        // The result always starts with one list, so an empty input yields a single empty chunk.
        List<JSONObject> tempList = new ArrayList<>();
        List<List<JSONObject>> listOfLists = new ArrayList<>();
        listOfLists.add(tempList);
        int size = 0;
        int tempSize;
        for (JSONObject event : eventsList) {
            try {
                tempSize = getEventSize(event);
                // The current list size adds one byte per event already in the chunk. With limit
                // 100 and sizes 40, 40, 30: 0+0+40 and 1+40+40=81 fit, 2+80+30=112 does not,
                // giving [[e1,e2],[e3]]. An event never starts a new chunk while the current one is
                // empty.
                if (!tempList.isEmpty() && tempList.size() + size + tempSize > limit) {
                    // The new chunk starts with this event's size; an event larger than the limit
                    // is still kept and ends up alone in its chunk.
                    size = tempSize;
                    tempList = new ArrayList<>();
                    listOfLists.add(tempList);
                } else {
                    size += tempSize;
                }
                tempList.add(event);
            } catch (Throwable e) {
                MRGSLog.vp("MRGSTracker sendSafety, separate event by limit exception: " + e);
            }
        }
        return listOfLists;
    }
}
