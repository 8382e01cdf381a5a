/*
 * Reads the application's settings from the JSON object the SDK server returned. Each getter looks
 * up its key on every call and falls back to false when the key is missing or can't be read as a
 * boolean.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The settings the SDK server keeps for the application.
 */
public final class MRGSConfig {
    @NonNull
    private final JSONObject json;

    /**
     * Package-private, so only code in this package, here MRGSRemoteConfig, can build one.
     */
    MRGSConfig(@NonNull JSONObject json) {
        this.json = json;
    }

    public boolean isNewBillingAvailable() {
        return json.optBoolean("newBillingAvailable", false);
    }

    public boolean shouldUseLocaleForMyGames() {
        return json.optBoolean("useLocaleForMyGames", false);
    }

    /**
     * The ironSource custom adapter's settings, null when the server gives none.
     */
    @Nullable
    public IronSourceAdapterConfig getIronSourceAdapterConfig() {
        JSONObject adapter = json.optJSONObject("ironSourceAdapter");
        // An ironSourceAdapter object without loadWhileShow gives a config whose flag is false.
        // That is distinct from the null returned when the object is absent.
        return adapter != null ? new IronSourceAdapterConfig(adapter.optBoolean("loadWhileShow", false)) : null;
    }

    public static final class IronSourceAdapterConfig {
        private final boolean loadWhileShow;

        IronSourceAdapterConfig(boolean loadWhileShow) {
            this.loadWhileShow = loadWhileShow;
        }

        public boolean isLoadWhileShow() {
            return loadWhileShow;
        }
    }
}
