/*
 * Persists the last consent in a private preferences file so it can be replayed on the next
 * launch. Each write clears the file first, so the stored type and consent always come from a
 * single call. readTCFType and readConsent rebuild them, returning null when nothing or an unknown
 * type is stored.
 */
package games.my.mrgs.analytics.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appsflyer.AppsFlyerConsent;

import games.my.mrgs.MRGService;

/**
 * Keeps the last consent given to AppsFlyer across launches. The context may be absent when
 * created before MRGService starts, so preferences are opened on use.
 */
final class Storage {
    private static final String PREFS = "mrgs.analytics.tcf";
    private static final String KEY_TYPE = "tcf_type";
    private static final String KEY_GDPR = "is_user_subject_to_gdpr";
    private static final String KEY_DATA_USAGE = "has_consent_for_data_usage";
    private static final String KEY_ADS = "has_consent_for_ads_personalization";

    @Nullable
    private final Context context;

    Storage(@Nullable Context context) {
        this.context = context;
    }

    /**
     * The app context is looked up at call time, so a Storage made with a null context uses
     * whatever MRGService.getAppContext returns at that moment. The preferences are reopened on
     * every call.
     */
    private SharedPreferences prefs() {
        final Context ctx = context != null ? context : MRGService.getAppContext();
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    boolean hasTcfCache() {
        return prefs().contains(KEY_TYPE);
    }

    /**
     * An automatic consent replaces any manual one kept before.
     */
    void write(@NonNull TCFType type) {
        // clear() also drops the GDPR and consent keys, so readConsent returns null after an
        // automatic write.
        prefs().edit().clear().putString(KEY_TYPE, type.name()).apply();
    }

    void write(@NonNull TCFType type, @NonNull AppsFlyerConsent consent) {
        final SharedPreferences.Editor editor = prefs().edit().clear()
                .putString(KEY_TYPE, type.name())
                .putBoolean(KEY_GDPR, consent.isUserSubjectToGDPR());
        // Only non-null answers are stored. A GDPR user whose ads answer was null comes back from
        // readConsent with ads consent set to false.
        if (consent.getHasConsentForDataUsage() != null) {
            editor.putBoolean(KEY_DATA_USAGE, consent.getHasConsentForDataUsage());
        }
        if (consent.getHasConsentForAdsPersonalization() != null) {
            editor.putBoolean(KEY_ADS, consent.getHasConsentForAdsPersonalization());
        }
        editor.apply();
    }

    @Nullable
    TCFType readTCFType() {
        final String type = prefs().getString(KEY_TYPE, null);
        try {
            // A stored name that matches no enum constant makes valueOf throw, and that exception
            // is turned into null.
            return type == null ? null : TCFType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A missing consent answer is read back as false.
     */
    @Nullable
    AppsFlyerConsent readConsent() {
        final SharedPreferences prefs = prefs();
        // With no GDPR key, no manual consent is stored, for example after an automatic write has
        // cleared it.
        if (!prefs.contains(KEY_GDPR)) {
            return null;
        }
        if (!prefs.getBoolean(KEY_GDPR, false)) {
            return AppsFlyerConsent.forNonGDPRUser();
        }
        return AppsFlyerConsent.forGDPRUser(prefs.getBoolean(KEY_DATA_USAGE, false), prefs.getBoolean(KEY_ADS, false));
    }
}
