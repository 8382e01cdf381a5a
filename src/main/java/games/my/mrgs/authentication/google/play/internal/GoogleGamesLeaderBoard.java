/*
 * Wraps a Play Games Leaderboard as an MRGS leaderboard. It passes through the leaderboard's ID
 * and display name and turns the score order into a boolean.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.games.leaderboard.Leaderboard;

import games.my.mrgs.authentication.MRGSLeaderBoards;

final class GoogleGamesLeaderBoard implements MRGSLeaderBoards.MRGSLeaderboard {

    private final Leaderboard leaderboard;

    /**
     * Stores the leaderboard without a null check, and every getter dereferences it.
     */
    public GoogleGamesLeaderBoard(Leaderboard leaderboard) {
        this.leaderboard = leaderboard;
    }

    @NonNull
    @Override
    public String getLeaderboardId() {
        return leaderboard.getLeaderboardId();
    }

    @NonNull
    @Override
    public String getName() {
        return leaderboard.getDisplayName();
    }

    @Override
    public boolean isAscending() {
        // Ascending (smaller is better) is Play Games' SCORE_ORDER_SMALLER_IS_BETTER.
        return leaderboard.getScoreOrder() == Leaderboard.SCORE_ORDER_SMALLER_IS_BETTER;
    }
}
