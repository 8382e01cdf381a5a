/*
 * Declares the leaderboards API. Every query and action answers through a callback, and most exist
 * in two overloads that take either an MRGSLeaderboard from getList or a bare id. The constants
 * give ready values for the timeSpan, collection and pageDirection arguments. getMoreScores
 * continues from the page that the last score query loaded.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.util.List;

/**
 * Leaderboards of the game. Time spans, collections and page directions are the service's values.
 */
public interface MRGSLeaderBoards {
    /**
     * Ready argument values; the numbers are the service's own codes, so pass them as they are.
     */
    int TIME_SPAN_ALL_TIME = 2;
    int COLLECTION_PUBLIC = 0;
    int PAGE_DIRECTION_NEXT = 0;

    void getList(boolean force, @NonNull MRGSLeaderboardListCallback callback);

    /**
     * Opens the service's screen with all leaderboards.
     */
    void showAll(@NonNull MRGSShowLeaderboardCallback callback);

    void show(@NonNull MRGSLeaderboard leaderboard, @NonNull MRGSShowLeaderboardCallback callback);

    void show(@NonNull String leaderboardId, @NonNull MRGSShowLeaderboardCallback callback);

    /**
     * The success callback echoes the id and the submitted value.
     */
    void submitScore(@NonNull MRGSLeaderboard leaderboard, long value, @NonNull MRGSSubmitScoreCallback callback);

    void submitScore(@NonNull String leaderboardId, long value, @NonNull MRGSSubmitScoreCallback callback);

    /**
     * timeSpan and collection take the constants above, for example TIME_SPAN_ALL_TIME with
     * COLLECTION_PUBLIC for the player's all-time public score.
     */
    void getCurrentPlayerScore(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, @NonNull MRGSGetScoreCallback callback);

    void getCurrentPlayerScore(@NonNull String leaderboardId, int timeSpan, int collection, @NonNull MRGSGetScoreCallback callback);

    /**
     * The page loaded here becomes the starting point for getMoreScores on the same leaderboard.
     */
    void getTopScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback);

    void getTopScores(@NonNull String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback);

    /**
     * A page of scores around the player's own (the top page if the player has none).
     */
    void getPlayerCenteredScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback);

    /**
     * getMoreScores takes no time span or collection, so it continues with those of the page that
     * the last of these queries loaded. Pass PAGE_DIRECTION_NEXT for the following page.
     */
    void getPlayerCenteredScores(@NonNull String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback);

    /**
     * The page next to (or before) the last page loaded for this leaderboard.
     */
    void getMoreScores(@NonNull String leaderboardId, int maxResults, int pageDirection, @NonNull MRGSGetScoreListCallback callback);

    /**
     * isAscending tells how to read the scores: when it is true, the best entry holds the lowest
     * value.
     */
    interface MRGSLeaderboard {
        @NonNull String getLeaderboardId();

        @NonNull String getName();

        /**
         * True when a smaller score is better.
         */
        boolean isAscending();
    }

    interface MRGSLeaderboardListCallback {
        void onSuccess(@NonNull List<MRGSLeaderboard> leaderboards);

        void onError(@NonNull MRGSError error);
    }

    /**
     * Every error callback here except the list callback carries the leaderboard id, so one
     * callback can tell apart failures on several boards.
     */
    interface MRGSShowLeaderboardCallback {
        void onSuccess();

        void onError(@NonNull String leaderboardId, @NonNull MRGSError error);
    }

    interface MRGSSubmitScoreCallback {
        void onSuccess(@NonNull String leaderboardId, long value);

        void onError(@NonNull String leaderboardId, @NonNull MRGSError error);
    }

    interface MRGSGetScoreCallback {
        void onSuccess(@NonNull MRGSScore score);

        void onError(@NonNull String leaderboardId, @NonNull MRGSError error);
    }

    interface MRGSGetScoreListCallback {
        void onSuccess(@NonNull List<MRGSScore> scores);

        void onError(@NonNull String leaderboardId, @NonNull MRGSError error);
    }
}
