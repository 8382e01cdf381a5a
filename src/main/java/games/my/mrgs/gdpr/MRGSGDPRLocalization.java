/*
 * Wraps one localization entry as raw JSON and checks only that it names a language; the other
 * keys are read later by Localization.
 */
package games.my.mrgs.gdpr;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the asset mrgsgdpr_langs.json: a language code and the window's texts in it
 * ("title", "accept", "advertising").
 */
public class MRGSGDPRLocalization {
    @NonNull private final JSONObject json;

    /**
     * Throws when the entry has no "language".
     */
    public MRGSGDPRLocalization(@NonNull JSONObject json) throws JSONException {
        // Called only for its exception: getString throws JSONException when "language" is missing
        // or null, so such an entry is rejected before it is stored.
        json.getString("language");
        this.json = json;
    }

    @NonNull
    public String getLanguage() {
        return json.optString("language");
    }

    @NonNull
    public JSONObject toJson() {
        // Returns the wrapped object itself, so changes made through it show up in this instance
        // too.
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSGDPRLocalization" + json;
    }
}
