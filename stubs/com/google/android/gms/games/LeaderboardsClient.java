// Stand-in for Play Games Services v2 (play-services-games, not on Maven Central): LeaderboardsClient.
// Ranks the leaderboards of PlayGames by their score order; scores never age and all are public,
// so the time span and collection change nothing.
package com.google.android.gms.games;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class LeaderboardsClient {
    LeaderboardsClient() {
    }

    public static final class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        @NonNull
        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }

    @NonNull
    public Task<AnnotatedData<LeaderboardBuffer>> loadLeaderboardMetadata(boolean forceReload) {
        return PlayGames.signedIn
                ? Tasks.forResult(new AnnotatedData<>(new LeaderboardBuffer(PlayGames.leaderboards)))
                : PlayGames.signInRequired();
    }

    @NonNull
    public Task<Intent> getAllLeaderboardsIntent() {
        return PlayGames.signedIn
                ? Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"))
                : PlayGames.signInRequired();
    }

    @NonNull
    public Task<Intent> getLeaderboardIntent(@NonNull String leaderboardId) {
        return load(leaderboardId, board -> Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId)));
    }

    /** Keeps the player's better score; errors are dropped, as the real call does. */
    public void submitScore(@NonNull String leaderboardId, long score) {
        Player player = PlayGames.player;
        load(leaderboardId, board -> {
            board.scores.merge(player.getPlayerId(), score, (old, now) -> better(board, now, old) ? now : old);
            return Tasks.forResult(null);
        });
    }

    @NonNull
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(@NonNull String leaderboardId, int span, int leaderboardCollection) {
        return load(leaderboardId, board -> {
            List<Map.Entry<String, Long>> ranked = ranked(board);
            int index = indexOfPlayer(ranked);
            return Tasks.forResult(new AnnotatedData<>(index < 0 ? null : new LeaderboardScore(index + 1, ranked.get(index).getValue())));
        });
    }

    @NonNull
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(@NonNull String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        return load(leaderboardId, board -> page(board, 0, maxResults));
    }

    /** The page around the player's score, or the top page when the player has none. */
    @NonNull
    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(@NonNull String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        return load(leaderboardId, board -> page(board, Math.max(0, indexOfPlayer(ranked(board)) - maxResults / 2), maxResults));
    }

    /** pageDirection: 0 next, 1 previous. */
    @NonNull
    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(@NonNull LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        int count = buffer.getCount();
        int first = count == 0 ? 0 : (int) buffer.get(0).getRank() - 1;
        int start = pageDirection == 0 ? first + count : Math.max(0, first - maxResults);
        return load(buffer.leaderboardId, board -> page(board, start, pageDirection == 0 ? maxResults : Math.min(maxResults, first)));
    }

    private interface Action<T> {
        Task<T> run(Leaderboard board);
    }

    /**
     * Runs the action at once and returns a task that is already complete, unlike the real client,
     * whose tasks finish after the service answers. forceReload is ignored everywhere because this
     * stub keeps no cache.
     */
    private static <T> Task<T> load(String leaderboardId, Action<T> action) {
        if (!PlayGames.signedIn || PlayGames.player == null) {
            return PlayGames.signInRequired();
        }
        for (Leaderboard board : PlayGames.leaderboards) {
            if (board.getLeaderboardId().equals(leaderboardId)) {
                return action.run(board);
            }
        }
        return PlayGames.failure(26703, "Unknown leaderboard " + leaderboardId); // LEADERBOARD_NOT_FOUND-like
    }

    private static boolean better(Leaderboard board, long a, long b) {
        return board.getScoreOrder() == Leaderboard.SCORE_ORDER_LARGER_IS_BETTER ? a > b : a < b;
    }

    private static List<Map.Entry<String, Long>> ranked(Leaderboard board) {
        List<Map.Entry<String, Long>> ranked = new ArrayList<>(board.scores.entrySet());
        ranked.sort((x, y) -> better(board, x.getValue(), y.getValue()) ? -1 : better(board, y.getValue(), x.getValue()) ? 1 : 0);
        return ranked;
    }

    private static int indexOfPlayer(List<Map.Entry<String, Long>> ranked) {
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).getKey().equals(PlayGames.player.getPlayerId())) {
                return i;
            }
        }
        return -1;
    }

    private static Task<AnnotatedData<LeaderboardScores>> page(Leaderboard board, int start, int maxResults) {
        List<Map.Entry<String, Long>> ranked = ranked(board);
        List<LeaderboardScore> scores = new ArrayList<>();
        for (int i = start; i < Math.min(ranked.size(), start + maxResults); i++) {
            scores.add(new LeaderboardScore(i + 1, ranked.get(i).getValue()));
        }
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(board.getLeaderboardId(), scores))));
    }
}
