// Stand-in for Play Games Services v2 (play-services-games, not on Maven Central): GamesSignInClient.
package com.google.android.gms.games;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GamesSignInClient {
    GamesSignInClient() {
    }

    @NonNull
    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.signedIn));
    }

    /** Play Games' sign-in screen: the device's player signs in (if there is one). */
    @NonNull
    public Task<AuthenticationResult> signIn() {
        // Signs in at once and shows nothing, unlike the real call, which may show Play Games'
        // sign-in screen.
        PlayGames.signedIn = PlayGames.player != null;
        return isAuthenticated();
    }

    /** A one-time server auth code for the game's server (client) id, naming the player it is for. */
    @NonNull
    public Task<String> requestServerSideAccess(@NonNull String serverClientId, boolean forceRefreshToken) {
        Player player = PlayGames.player;
        if (!PlayGames.signedIn || player == null) {
            return PlayGames.signInRequired();
        }
        return Tasks.forResult("4/" + serverClientId + "/" + player.getPlayerId());
    }
}
