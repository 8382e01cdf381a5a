/*
 * Converts between JSON text and the SDK's MRGSMap and MRGSList. parse reads one value with
 * JSONTokener, and fromJson rebuilds it recursively, turning JSONObject.NULL into null.
 * mapWithString and listWithString return null when the text is empty, invalid, or of the other
 * kind. toJson goes the other way for any Map or Iterable, and toHashMap gives plain HashMaps for
 * nested objects.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON objects become MRGSMap and arrays MRGSList; numbers keep the type the parser gives them.
 */
public final class MRGSJson {
    private MRGSJson() {
    }

    @Nullable
    public static MRGSMap mapWithString(String json) {
        Object value = parse(json);
        // Example: "[1]" parses to an MRGSList, so this returns null instead of throwing. A bare
        // number or string also fails both checks.
        return value instanceof MRGSMap ? (MRGSMap) value : null;
    }

    @Nullable
    public static MRGSList listWithString(String json) {
        Object value = parse(json);
        return value instanceof MRGSList ? (MRGSList) value : null;
    }

    @Nullable
    private static Object parse(String json) {
        if (MRGSStringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return fromJson(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            return null;
        }
    }

    @NonNull
    public static String stringWithMap(MRGSMap map) {
        return toJson(map).toString();
    }

    @NonNull
    public static Map<String, Object> toHashMap(@NonNull JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // Nested objects stay plain HashMaps, but arrays go through fromJson. So objects
            // inside arrays become MRGSMap, and a JSONObject.NULL at this level stays
            // JSONObject.NULL rather than null.
            if (value instanceof JSONObject) {
                value = toHashMap((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = fromJson(value);
            }
            map.put(key, value);
        }
        return map;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            MRGSMap map = new MRGSMap();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(json.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            MRGSList list = new MRGSList(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // Strings, numbers and booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Maps and collections are turned into JSON objects and arrays, at any depth.
     */
    public static Object toJson(Object value) {
        try {
            if (value instanceof Map) {
                JSONObject json = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // Keys are turned into text with String.valueOf, so a null key becomes "null"
                    // and keys that print alike overwrite each other.
                    json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
                return json;
            }
            if (value instanceof Iterable) {
                JSONArray array = new JSONArray();
                for (Object item : (Iterable<?>) value) {
                    array.put(toJson(item));
                }
                return array;
            }
        } catch (JSONException e) {
            // JSONObject.put throws for NaN or infinite doubles, and that failure surfaces here as
            // an IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        // null becomes JSONObject.NULL so its key is kept. Other values, including arrays and
        // unrecognised objects, are stored as they are.
        return value == null ? JSONObject.NULL : value;
    }
}
