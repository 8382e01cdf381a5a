// Stand-in for Firebase Analytics (firebase-analytics, not served here): keeps the consent it is given.
package com.google.firebase.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.EnumMap;
import java.util.Map;

public final class FirebaseAnalytics {
    public enum ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    public enum ConsentStatus { GRANTED, DENIED }

    private static FirebaseAnalytics instance;
    private final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);

    private FirebaseAnalytics() {
    }

    @NonNull
    public static synchronized FirebaseAnalytics getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Entries not in the map keep their earlier value. */
    public void setConsent(@NonNull Map<ConsentType, ConsentStatus> consentSettings) {
        consent.putAll(consentSettings);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        // Nothing reads the switch here: the stand-in collects nothing.
    }

    /**
     * Not a library method; it hands out the live map, so later setConsent calls show through it.
     */
    @NonNull
    public Map<ConsentType, ConsentStatus> getConsent() {
        return consent;
    }
}
