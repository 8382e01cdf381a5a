/*
 * Wraps an app SharedPreferences file opened in private mode and forwards every interface call to
 * it unchanged. Callers get the standard behaviour, including the returned Editor's apply and
 * commit, and change listeners. The one-argument factory uses the service's application context,
 * which must be available when it is called. The two-argument factory takes any context.
 */
package games.my.mrgs.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGService;

import java.util.Map;
import java.util.Set;

/**
 * Private SharedPreferences of the application, under the given file name.
 */
public final class MRGSSharedPreferences implements SharedPreferences {
    /**
     * The only state. No method here caches or alters the values it passes through.
     */
    private final SharedPreferences prefs;

    private MRGSSharedPreferences(@NonNull SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @NonNull
    public static MRGSSharedPreferences newInstance(@NonNull String name) {
        return newInstance(MRGService.getAppContext(), name);
    }

    @NonNull
    public static MRGSSharedPreferences newInstance(@NonNull Context context, @NonNull String name) {
        // The platform hands back one shared preferences object per name, so two wrappers with the
        // same name see each other's writes.
        return new MRGSSharedPreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    @Override
    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) {
        return prefs.getString(key, defValue);
    }

    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        return prefs.getStringSet(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    @Override
    public Editor edit() {
        // Edits go straight to the wrapped preferences. Change listeners are called with the
        // wrapped object, not with this wrapper.
        return prefs.edit();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
