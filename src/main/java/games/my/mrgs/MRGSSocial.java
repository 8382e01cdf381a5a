/*
 * Builds GET/POST request maps for social logins and profile data and queues them with the
 * transfer manager. Nothing is sent at once, and nothing comes back to the caller.
 */
package games.my.mrgs;

import android.os.Bundle;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Tells the SDK server about social logins: queued like the other legacy requests.
 */
public final class MRGSSocial {
    private MRGSSocial() {
    }

    /**
     * A player has logged in with the social service socialId.
     */
    public static void onLogin(@NonNull String socialId) {
        MRGSMap params = new MRGSMap("GET", new MRGSMap("action", "socialLogin"));
        params.put("POST", new MRGSMap("social", socialId));
        MRGSTransferManager.addToSendingBuffer(params);
    }

    /**
     * The player's social profile and token, as the authentication modules put them in the bundle
     * (social, userId, name, nick, birthDate, gender, avatarUrl, accessToken, tokenSecret,
     * expirationDate).
     */
    @SuppressWarnings("deprecation")
    public static void setUserInfo(@NonNull Bundle info) {
        MRGSMap user = new MRGSMap();
        // Every key in the bundle is copied, including ones not listed above, and values keep
        // their bundle types.
        for (String key : info.keySet()) {
            // Bundle.get is deprecated, which is the reason for the suppression above.
            user.put(key, info.get(key));
        }
        MRGSMap params = new MRGSMap("GET", new MRGSMap("action", "socialUserInfo"));
        params.put("POST", new MRGSMap("info", user));
        MRGSTransferManager.addToSendingBuffer(params);
    }
}
