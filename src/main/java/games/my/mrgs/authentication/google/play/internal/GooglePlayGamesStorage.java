/*
 * Persists two values in a private SharedPreferences file: the result of the last login check,
 * which reads false when never stored, and the Google Play user id, which reads null when never
 * stored. Each accessor opens the preferences through the stored Context. Writes use apply, so the
 * new value can be read back at once while it is saved to disk in the background.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

final class GooglePlayGamesStorage {

    @NonNull
    private final Context context;

    GooglePlayGamesStorage(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("mrgs.google-play-games", Context.MODE_PRIVATE);
    }

    void setLoggedIn(boolean isLoggedIn) {
        getPrefs().edit().putBoolean("logged_in_last_result", isLoggedIn).apply();
    }

    boolean getLastLoggedIn() {
        return getPrefs().getBoolean("logged_in_last_result", false);
    }

    void setUserId(String userId) {
        getPrefs().edit().putString("google_play_user_id", userId).apply();
    }

    String getUserId() {
        return getPrefs().getString("google_play_user_id", null);
    }
}
