// Stand-in for Play Games Services v2 (play-services-games, not on Maven Central): Leaderboard.
// It also keeps every player's best score (player id -> raw score), which the real service keeps.
package com.google.android.gms.games.leaderboard;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class with a public constructor here; in the library Leaderboard is an interface read from the
 * service.
 */
public final class Leaderboard {
    public static final int SCORE_ORDER_SMALLER_IS_BETTER = 0;
    public static final int SCORE_ORDER_LARGER_IS_BETTER = 1;

    private final String leaderboardId;
    private final String displayName;
    private final int scoreOrder;
    public final Map<String, Long> scores = new ConcurrentHashMap<>();

    public Leaderboard(@NonNull String leaderboardId, @NonNull String displayName, int scoreOrder) {
        this.leaderboardId = leaderboardId;
        this.displayName = displayName;
        this.scoreOrder = scoreOrder;
    }

    @NonNull
    public String getLeaderboardId() {
        return leaderboardId;
    }

    @NonNull
    public String getDisplayName() {
        return displayName;
    }

    public int getScoreOrder() {
        return scoreOrder;
    }
}
