// Stand-in for Play Games Services v2 (play-services-games, not on Maven Central): LeaderboardScoreBuffer.
// It remembers its leaderboard, which loadMoreScores pages from.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a copy of the list given; unlike the library's data buffer, it has no release().
 */
public final class LeaderboardScoreBuffer {
    public final String leaderboardId;
    private final List<LeaderboardScore> scores;

    public LeaderboardScoreBuffer(String leaderboardId, List<LeaderboardScore> scores) {
        this.leaderboardId = leaderboardId;
        this.scores = new ArrayList<>(scores);
    }

    public int getCount() {
        return scores.size();
    }

    public LeaderboardScore get(int position) {
        return scores.get(position);
    }
}
