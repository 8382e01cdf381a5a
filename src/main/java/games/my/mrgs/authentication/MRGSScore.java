/*
 * A read-only score entry: numeric rank and score for ordering, display strings for showing, and
 * the player as an MRGSUser.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

/**
 * One score on a leaderboard.
 */
public interface MRGSScore {
    @NonNull String getLeaderboardId();

    long getRank();

    @NonNull String getDisplayRank();

    long getRawScore();

    @NonNull String getDisplayScore();

    @NonNull MRGSUser getPlayer();

    @NonNull String getSocialId();
}
