/*
 * Keeps three CCPA values in a shared-preferences file named mrgsccpa: whether the user is under
 * CCPA, the user preference, and whether external SDKs were disabled. The file is obtained through
 * MRGSSharedPreferences on every access. Setters write with apply, which does not block on the
 * disk write. Missing values read as false or 0.
 */
package games.my.mrgs.ccpa.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSSharedPreferences;

final class MRGSCCPAState {

    MRGSCCPAState(@NonNull Context context) {
        this.context = context;
    }

    boolean isUnderCCPA() {
        return getPrefs().getBoolean(IS_UNDER_CCPA_KEY, false);
    }

    void setUnderCCPA(boolean value) {
        getPrefs()
            .edit()
            .putBoolean(IS_UNDER_CCPA_KEY, value)
            .apply();
    }

    int getCCPAPreference() {
        return getPrefs().getInt(PREFERENCE_KEY, 0);
    }

    void setCCPAPreference(int value) {
        getPrefs()
            .edit()
            .putInt(PREFERENCE_KEY, correctPreference(value))
            .apply();
    }

    boolean hasDisabledExternalSDKs() {
        return getPrefs().getBoolean(HAS_DISABLED_EXTERNAL_SDKS_KEY, false);
    }

    void setDisabledExternalSDKs(boolean value) {
        getPrefs()
            .edit()
            .putBoolean(HAS_DISABLED_EXTERNAL_SDKS_KEY, value)
            .apply();
    }

    /**
     * Removes all three keys at once; MRGSCCPAImpl.reset puts the disabled-SDK flag back
     * afterwards.
     */
    void clear() {
        getPrefs()
            .edit()
            .clear()
            .apply();
    }

    private SharedPreferences getPrefs() {
        return MRGSSharedPreferences.newInstance(context, "mrgsccpa");
    }

    // Values outside 0..1 fall back to 0
    private int correctPreference(int value) {
        // For example 2 or -1 is stored as 0, which updateMediator treats as not opting out.
        if (value < 0 || value > 1) {
            value = 0;
        }
        return value;
    }

    @NonNull
    private final Context context;

    @SuppressWarnings("SpellCheckingInspection")
    private static final String IS_UNDER_CCPA_KEY = "is_under_ccpa";
    private static final String PREFERENCE_KEY = "ccpa_user_preference";
    private static final String HAS_DISABLED_EXTERNAL_SDKS_KEY = "has_disabled_external_sdks";
}
