// Stand-in for Play Games Services v2 (play-services-games, not on Maven Central): LeaderboardScore.
package com.google.android.gms.games.leaderboard;

import androidx.annotation.NonNull;

import java.util.Locale;

public final class LeaderboardScore {
    private final long rank;
    private final long rawScore;

    public LeaderboardScore(long rank, long rawScore) {
        this.rank = rank;
        this.rawScore = rawScore;
    }

    public long getRank() {
        return rank;
    }

    @NonNull
    public String getDisplayRank() {
        return String.valueOf(rank);
    }

    public long getRawScore() {
        return rawScore;
    }

    /**
     * Always plain US digit grouping of the raw score, 1234567 giving "1,234,567"; the library
     * gives the service's formatted text.
     */
    @NonNull
    public String getDisplayScore() {
        return String.format(Locale.US, "%,d", rawScore);
    }
}
