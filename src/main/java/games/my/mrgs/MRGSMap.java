/*
 * A HashMap with chainable setters, a typed get with a default, nested path lookup and JSON text
 * output through MRGSJson. The SDK builds its GET/POST request maps from it.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSJson;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of any keys to any values, as the SDK's requests and JSON answers are held.
 */
public class MRGSMap extends HashMap<Object, Object> {
    public MRGSMap() {
        super();
    }

    public MRGSMap(Object key, Object value) {
        super();
        // Puts one entry at once, which gives the short form new MRGSMap("action", name) used for
        // request maps.
        put(key, value);
    }

    @NonNull
    public MRGSMap addObject(Object key, Object value) {
        put(key, value);
        // Returns this, so calls can be chained as MRGSMetrics does.
        return this;
    }

    @NonNull
    public MRGSMap setObject(Object key, Object value) {
        return addObject(key, value);
    }

    public Object valueForKey(Object key) {
        return get(key);
    }

    /**
     * The stored value, or def when the key is missing or maps to null.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Object key, T def) {
        Object value = get(key);
        // The cast is unchecked, so a stored value of another type fails with ClassCastException
        // where the caller uses it, not here.
        return value != null ? (T) value : def;
    }

    /**
     * Walks nested maps key by key; null when a level is missing or not a map.
     */
    public Object getFromPath(String... keys) {
        // Starts at this map, so a call with no keys returns the map itself.
        Object current = this;
        for (String key : keys) {
            if (!(current instanceof Map)) {
                return null;
            }
            // Keys are looked up as Strings, so {a:{b:1}} with keys "a","b" gives 1, but a level
            // keyed by Integer 1 is not found by "1".
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    @NonNull
    public String asJsonString() {
        return MRGSJson.toJson(this).toString();
    }
}
