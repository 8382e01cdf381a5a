/*
 * Writes the US Privacy value to the app's default shared preferences, where other SDKs look it up
 * under the standard key; the context passed to the constructor is not used.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

/**
 * Tells third-party SDKs whether the user opted out of the sale of personal data, through the IAB
 * US Privacy string that they read from the default preferences ("1YYN" opted out, "1YNN" not).
 */
public final class PrivacyMediator {

    static final String US_PRIVACY_KEY = "IABUSPrivacy_String";

    public PrivacyMediator(@NonNull Context context) {
    }

    public void preventShareData(@NonNull Context context) {
        write(context, "1YYN");
    }

    public void allowShareData(@NonNull Context context) {
        write(context, "1YNN");
    }

    private static void write(Context context, String value) {
        // apply writes in the background, so the new value is in memory at once but may reach disk
        // later.
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .edit().putString(US_PRIVACY_KEY, value).apply();
    }
}
