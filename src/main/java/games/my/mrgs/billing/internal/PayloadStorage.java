/*
 * Stores one JSON entry per sku in the "mrgs_billing_payloads" preferences, holding the payload
 * and the user id current at the time of putPayload; a later put for the same sku replaces it.
 * Reads go through read, which turns every gap into an empty Optional.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.optional.Optional;

import org.json.JSONObject;

/**
 * Keeps, per sku, the developer payload of the last purchase started and the user who started it,
 * so a purchase that completes later (or is restored) gets both back.
 */
public final class PayloadStorage {
    private static final String PREFS = "mrgs_billing_payloads";

    public void putPayload(String sku, String payload) {
        try {
            final JSONObject entry = new JSONObject()
                    .put("payload", payload != null ? payload : "")
                    .put("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            // Failures while building or saving the entry are dropped by the catch, so the caller
            // carries on without a stored payload.
            prefs().edit().putString(sku, entry.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    @NonNull
    public Optional<String> getPayload(String sku) {
        return read(sku, "payload");
    }

    /**
     * The user saved with the payload; empty when none was logged in then.
     */
    @NonNull
    public Optional<String> retrieveUserFromPayload(String sku) {
        return read(sku, "userId");
    }

    private Optional<String> read(String sku, String key) {
        if (sku == null) {
            return Optional.empty();
        }
        try {
            // A sku never stored reads as "{}" and a missing key as "", so both end as
            // Optional.empty(); unparseable stored text does too, through the catch.
            final String value = new JSONObject(prefs().getString(sku, "{}")).optString(key);
            return value.isEmpty() ? Optional.empty() : Optional.of(value);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private static MRGSSharedPreferences prefs() {
        return MRGSSharedPreferences.newInstance(PREFS);
    }
}
