package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The settings the SDK server keeps for the application.
 */
public final class MRGSConfig {
    @NonNull
    private final JSONObject json;

    MRGSConfig(@NonNull JSONObject json) {
        this.json = json;
    }

    public boolean isNewBillingAvailable() {
        return json.optBoolean("newBillingAvailable", false);
    }

    public boolean shouldUseLocaleForMyGames() {
        return json.optBoolean("useLocaleForMyGames", false);
    }
}
