// Stand-in for Play Games Services v2 (play-services-games, not on Maven Central): LeaderboardBuffer.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a copy of the list given; unlike the library's data buffer, it has no release().
 */
public final class LeaderboardBuffer {
    private final List<Leaderboard> leaderboards;

    public LeaderboardBuffer(List<Leaderboard> leaderboards) {
        this.leaderboards = new ArrayList<>(leaderboards);
    }

    public int getCount() {
        return leaderboards.size();
    }

    public Leaderboard get(int position) {
        return leaderboards.get(position);
    }
}
