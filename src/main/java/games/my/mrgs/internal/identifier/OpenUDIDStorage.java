/*
 * Persists the resolved open UDID in a dedicated shared-preferences file under the key "openUdid".
 */
package games.my.mrgs.internal.identifier;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSSharedPreferences;

final class OpenUDIDStorage {
    @NonNull
    private SharedPreferences getPrefs() {
        return MRGSSharedPreferences.newInstance("open_udid_cache");
    }

    @Nullable
    String getOpenUDID() {
        final SharedPreferences prefs = getPrefs();
        final String openUdid = prefs.getString("openUdid", null);
        // maybe it's old data
        return openUdid == null? migrateOpenUDID(prefs): openUdid;
    }

    private String migrateOpenUDID(@NonNull final SharedPreferences prefs) {
        final String openUdid  = prefs.getString("", null);

        if (openUdid != null)
            setOpenUDID(openUdid);

        return openUdid;
    }

    void setOpenUDID(@Nullable String openUDID) {
        // Passing null removes the entry, so the next read falls back to the second key.
        getPrefs()
                .edit()
                .putString("openUdid", openUDID)
                .apply();
    }
}
