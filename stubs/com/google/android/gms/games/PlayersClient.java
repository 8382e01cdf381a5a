// Stand-in for Play Games Services v2 (play-services-games, not on Maven Central): PlayersClient.
package com.google.android.gms.games;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayersClient {
    PlayersClient() {
    }

    /**
     * Answers at once from fields kept in PlayGames; the library's client asks the service.
     */
    @NonNull
    public Task<Player> getCurrentPlayer() {
        Player player = PlayGames.player;
        return PlayGames.signedIn && player != null ? Tasks.forResult(player) : PlayGames.signInRequired();
    }
}
