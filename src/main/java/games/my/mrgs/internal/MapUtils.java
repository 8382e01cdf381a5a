/*
 * Reads a key from an MRGSMap, returning the default when the value is null or the lookup throws.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

public final class MapUtils {

    public static <T> T get(@NonNull MRGSMap map, @NonNull String key, T defaultValue) {
        try {
            // The cast to T is unchecked, so a value of the wrong type passes here and fails only
            // when the caller uses it.
            T result = (T) map.valueForKey(key);
            if (result != null) {
                defaultValue = result;
            }
        } catch (Throwable ignore) {}
        return defaultValue;
    }
}
