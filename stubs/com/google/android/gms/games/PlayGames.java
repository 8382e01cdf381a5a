// Stand-in for Play Games Services v2 (play-services-games, not on Maven Central): the entry point.
// It also holds the device's Play Games account as a run sets it up: the player, whether they are
// signed in, the game's achievements and leaderboards (with every player's best score).
package com.google.android.gms.games;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlayGames {
    /** The account's player; null when the device has none (sign-in then fails). */
    public static volatile Player player;
    public static volatile boolean signedIn;
    public static final List<Achievement> achievements = new CopyOnWriteArrayList<>();
    public static final List<Leaderboard> leaderboards = new CopyOnWriteArrayList<>();

    private PlayGames() {
    }

    @NonNull
    public static GamesSignInClient getGamesSignInClient(@NonNull Activity activity) {
        return client(new GamesSignInClient());
    }

    @NonNull
    public static PlayersClient getPlayersClient(@NonNull Activity activity) {
        return client(new PlayersClient());
    }

    @NonNull
    public static AchievementsClient getAchievementsClient(@NonNull Activity activity) {
        return client(new AchievementsClient());
    }

    @NonNull
    public static LeaderboardsClient getLeaderboardsClient(@NonNull Activity activity) {
        return client(new LeaderboardsClient());
    }

    private static <T> T client(T client) {
        if (!PlayGamesSdk.initialized) {
            throw new IllegalStateException("PlayGamesSdk.initialize() was not called.");
        }
        return client;
    }

    /** A failed task with the service's status code, as the real clients give. */
    static <T> Task<T> failure(int statusCode, String message) {
        return Tasks.forException(new ApiException(new Status(statusCode, message)));
    }

    static <T> Task<T> signInRequired() {
        return failure(CommonStatusCodes.SIGN_IN_REQUIRED, "The player is not signed in.");
    }
}
