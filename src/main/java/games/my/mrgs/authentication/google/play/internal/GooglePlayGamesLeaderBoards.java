/*
 * Implements leaderboard operations on top of the Google Play Games LeaderboardsClient: listing
 * leaderboards, opening the leaderboard screens, submitting scores, and loading the current
 * player's score, top scores, player-centered scores and further pages. Each public operation
 * first asks the owning GooglePlayGamesImpl for the login state, then takes the current Activity
 * from MRGService. It reports not-logged-in or activity-not-attached errors through the callback
 * before any Play Games call is made. Score-loading operations also resolve the current MRGSUser
 * so that every converted score carries it. Score buffers loaded through getMRGSScores are kept
 * per leaderboard id in prevResult, and getMoreScores pages from that stored buffer.
 */
package games.my.mrgs.authentication.google.play.internal;

import static games.my.mrgs.authentication.internal.AuthErrors.activityNotAttached;
import static games.my.mrgs.authentication.internal.AuthErrors.apiError;
import static games.my.mrgs.authentication.internal.AuthErrors.notLoggedIn;
import static games.my.mrgs.internal.utils.Preconditions.checkNotNull;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

final class GooglePlayGamesLeaderBoards implements MRGSLeaderBoards {

    /**
     * Source of the login state and the current user; every public operation is gated on it before
     * reaching the Play Games API.
     */
    @NonNull
    private final GooglePlayGamesImpl authentication;
    // Last loaded score buffer per leaderboard, used as the paging anchor for getMoreScores.
    @NonNull
    private final HashMap<String, LeaderboardScoreBuffer> prevResult = new HashMap<>();

    GooglePlayGamesLeaderBoards(@NonNull GooglePlayGamesImpl authentication) {
        this.authentication = authentication;
    }

    /**
     * A client is obtained from PlayGames on each call and bound to whichever activity is current
     * at that moment; none is kept in a field.
     */
    @NonNull
    private LeaderboardsClient getLeaderboardsClient(@NonNull Activity activity) {
        return PlayGames.getLeaderboardsClient(activity);
    }

    @Override
    public void getList(boolean force, @NonNull final MRGSLeaderboardListCallback callback) {
        MRGSLog.function();
        checkNotNull(callback, "MRGSLeaderboardListCallback cannot be null.");
        // The login state arrives through a callback and all remaining work runs inside it, so
        // callers must take their result only from the callback, not from the return of getList.
        authentication.isLoggedIn(isLoggedIn -> {
            if(!isLoggedIn) {
                callback.onError(notLoggedIn());
            } else {
                final Activity activity = MRGService.getInstance().getCurrentActivity();
                if (null == activity) {
                    callback.onError(activityNotAttached());
                } else {
                    // force is passed straight to loadLeaderboardMetadata, where true asks for
                    // fresh data instead of cached data.
                    getLeaderboardsClient(activity).loadLeaderboardMetadata(force).addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            callback.onError(apiError("Couldn't get leaderboards list."));
                        } else {
                            // getResult() yields an AnnotatedData wrapper, and get() unwraps the
                            // buffer, which is checked for null below.
                            final LeaderboardBuffer leaderboardBuffer = task.getResult().get();
                            if (leaderboardBuffer == null) {
                                callback.onError(apiError("LeaderboardBuffer is null."));
                            } else {
                                // Each entry is wrapped in GoogleGamesLeaderBoard in buffer order;
                                // a buffer with 0 entries gives the callback an empty list, not an
                                // error.
                                final List<MRGSLeaderboard> list = new ArrayList<>(leaderboardBuffer.getCount());
                                for (int i = 0; i < leaderboardBuffer.getCount(); ++i) {
                                    final Leaderboard leaderboard = leaderboardBuffer.get(i);
                                    list.add(new GoogleGamesLeaderBoard(leaderboard));
                                }
                                callback.onSuccess(list);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void showAll(@NonNull MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();
        checkNotNull(callback, "MRGSShowLeaderboardCallback cannot be null.");
        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                // showAll has no leaderboard id to report, so its errors carry an empty id.
                callback.onError("", notLoggedIn());
            } else {
                final Activity activity = MRGService.getInstance().getCurrentActivity();
                if (null == activity) {
                    callback.onError("", activityNotAttached());
                } else {
                    getLeaderboardsClient(activity).getAllLeaderboardsIntent()
                            .addOnSuccessListener(intent -> {
                                // onSuccess fires as soon as the screen is launched, not when the
                                // user leaves it; any result comes back to the activity's
                                // onActivityResult with the request code given here.
                                activity.startActivityForResult(intent, 2);
                                callback.onSuccess();
                            })
                            .addOnFailureListener(er -> callback.onError("", apiError("GoogleGamesLeaderBoards showAll error: " + er.getMessage())));
                }
            }
        });
    }

    @Override
    public void show(@NonNull MRGSLeaderboard leaderboard, @NonNull MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();
        // Uses the leaderboard's id; null checks and error reporting are done by the id overload.
        show(leaderboard.getLeaderboardId(), callback);
    }

    @Override
    public void show(@NonNull String leaderboardId, @NonNull MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();
        checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        checkNotNull(callback, "MRGSShowLeaderboardCallback cannot be null.");
        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, notLoggedIn());
            } else {
                final Activity activity = MRGService.getInstance().getCurrentActivity();
                if (null == activity) {
                    callback.onError(leaderboardId, activityNotAttached());
                } else {
                    getLeaderboardsClient(activity).getLeaderboardIntent(leaderboardId)
                            .addOnSuccessListener(intent -> {
                                // Same launch-then-succeed order as showAll, but errors carry the
                                // requested leaderboard id.
                                activity.startActivityForResult(intent, 2);
                                callback.onSuccess();
                            })
                            .addOnFailureListener(er -> callback.onError(leaderboardId, apiError("GoogleGamesLeaderBoards show error: " + er.getMessage())));
                }
            }
        });
    }

    @Override
    public void submitScore(@NonNull MRGSLeaderboard leaderboard, long value, @NonNull MRGSSubmitScoreCallback callback) {
        MRGSLog.function();
        submitScore(leaderboard.getLeaderboardId(), value, callback);
    }

    @Override
    public void submitScore(@NonNull String leaderboardId, long value, @NonNull MRGSSubmitScoreCallback callback) {
        MRGSLog.function();
        checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        checkNotNull(callback, "MRGSSubmitScoreCallback cannot be null.");
        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, notLoggedIn());
            } else {
                final Activity activity = MRGService.getInstance().getCurrentActivity();
                if (null == activity) {
                    callback.onError(leaderboardId, activityNotAttached());
                } else {
                    // The submit is issued without observing its outcome, and onSuccess echoes the
                    // id and value right after; success here means only that the request was made.
                    getLeaderboardsClient(activity).submitScore(leaderboardId, value);
                    callback.onSuccess(leaderboardId, value);
                }
            }
        });
    }

    @Override
    public void getCurrentPlayerScore(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, @NonNull MRGSGetScoreCallback callback) {
        MRGSLog.function();
        getCurrentPlayerScore(leaderboard.getLeaderboardId(), timeSpan, collection, callback);
    }

    @Override
    public void getCurrentPlayerScore(@NonNull final String leaderboardId, int timeSpan, int collection, @NonNull final MRGSGetScoreCallback callback) {
        MRGSLog.function();
        checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        checkNotNull(callback, "MRGSGetScoreCallback cannot be null.");
        authentication.isLoggedIn(isLoggedIn -> {
            if(!isLoggedIn) {
                callback.onError(leaderboardId, notLoggedIn());
            } else {
                final Activity activity = MRGService.getInstance().getCurrentActivity();
                if (null == activity) {
                    callback.onError(leaderboardId, activityNotAttached());
                } else {
                    // The current user is fetched first so that the returned score can carry it;
                    // if that lookup fails, its error is forwarded with the leaderboard id and no
                    // score is requested.
                    authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                        @Override
                        public void onSuccess(@NonNull MRGSUser user) {
                            // timeSpan and collection are passed unchanged to the Play Games API.
                            getLeaderboardsClient(activity)
                                .loadCurrentPlayerLeaderboardScore(leaderboardId, timeSpan, collection)
                                .addOnCompleteListener(task -> {
                                    if (!task.isSuccessful()) {
                                        // Fallback text, used when the task has no exception or
                                        // the exception has no message.
                                        String message = "getLeaderboardsClient, failed: Couldn't retrieve LeaderboardScore";
                                        // Reading the exception is guarded so that any throwable
                                        // while building the message is only logged and the error
                                        // callback below still runs.
                                        try {
                                            final Exception exception = task.getException();
                                            if (exception != null && exception.getMessage() != null) {
                                                message = exception.getMessage();
                                                MRGSLog.error("MRGSGoogleGames getCurrentPlayerScore: " + exception);
                                            }
                                        } catch (Throwable e) {
                                            MRGSLog.error("MRGSGoogleGames getCurrentPlayerScore: " + e);
                                        }

                                        callback.onError(leaderboardId, apiError(message));
                                    } else {
                                        // A successful task can still carry no score, which is
                                        // reported as an error below.
                                        final LeaderboardScore leaderboardScore = task.getResult().get();
                                        if (null != leaderboardScore) {
                                            // The score is wrapped with the same user and source
                                            // literal that getMRGSScores uses for list results.
                                            callback.onSuccess(new GoogleGamesScore(leaderboardId, leaderboardScore, user,
                                                    "google_play_games"));
                                        } else {
                                            callback.onError(leaderboardId, apiError("MRGSGoogleGames getCurrentPlayerScore, failed: LeaderboardScore is null"));
                                        }
                                    }
                                });
                        }

                        @Override
                        public void onError(@NonNull MRGSError error) {
                            callback.onError(leaderboardId, error);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void getTopScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        getTopScores(leaderboard.getLeaderboardId(), timeSpan, collection, maxResults, forceReload, callback);
    }

    @Override
    public void getTopScores(@NonNull String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");
        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, notLoggedIn());
            } else {
                final Activity activity = MRGService.getInstance().getCurrentActivity();
                if (null == activity) {
                    callback.onError(leaderboardId, activityNotAttached());
                } else {
                    authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                        @Override
                        public void onSuccess(@NonNull MRGSUser user) {
                            // maxResults and forceReload go unchanged to loadTopScores; the
                            // resulting page is converted by getMRGSScores, which also stores it
                            // as the paging anchor for getMoreScores.
                            getLeaderboardsClient(activity)
                                .loadTopScores(leaderboardId, timeSpan, collection, maxResults, forceReload)
                                .addOnCompleteListener(task -> {
                                    if (!task.isSuccessful()) {
                                        callback.onError(leaderboardId, apiError("Couldn't download user's scores."));
                                    } else {
                                        // A failed task and a null result both produce the same
                                        // error message.
                                        final LeaderboardsClient.LeaderboardScores scores = task.getResult().get();

                                        if (null != scores) {
                                            callback.onSuccess(getMRGSScores(leaderboardId, scores.getScores(), user));
                                        } else {
                                            callback.onError(leaderboardId, apiError("Couldn't download user's scores."));
                                        }
                                    }
                                });
                        }

                        @Override
                        public void onError(@NonNull MRGSError error) {
                            callback.onError(leaderboardId, error);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void getPlayerCenteredScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        getPlayerCenteredScores(leaderboard.getLeaderboardId(), timeSpan, collection, maxResults, forceReload, callback);
    }

    @Override
    public void getPlayerCenteredScores(@NonNull String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");
        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, notLoggedIn());
            } else {
                final Activity activity = MRGService.getInstance().getCurrentActivity();
                if (null == activity) {
                    callback.onError(leaderboardId, activityNotAttached());
                } else {
                    authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                        @Override
                        public void onSuccess(@NonNull MRGSUser user) {
                            // Loads the page of scores around the player's own rank; as with
                            // getTopScores, getMRGSScores stores the page as the anchor that
                            // getMoreScores continues from.
                            getLeaderboardsClient(activity)
                                .loadPlayerCenteredScores(leaderboardId, timeSpan, collection, maxResults, forceReload)
                                .addOnCompleteListener(task -> {
                                    if (!task.isSuccessful()) {
                                        callback.onError(leaderboardId, apiError("Couldn't download user's scores."));
                                    } else {
                                        final LeaderboardsClient.LeaderboardScores scores = task.getResult().get();

                                        if (null != scores) {
                                            callback.onSuccess(getMRGSScores(leaderboardId, scores.getScores(), user));
                                        } else {
                                            callback.onError(leaderboardId, apiError("Couldn't download user's scores."));
                                        }
                                    }
                                });
                        }

                        @Override
                        public void onError(@NonNull MRGSError error) {
                            callback.onError(leaderboardId, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Converts each buffer entry into a GoogleGamesScore with the given user and records the
     * buffer as the paging anchor for this leaderboard. An empty buffer removes the anchor
     * instead, so a later getMoreScores for that id returns an empty list without calling the API.
     * Example: a top-scores load returns 25 entries and is stored; a following getMoreScores
     * returns 0 entries, the entry is removed, and the next getMoreScores immediately yields an
     * empty list.
     */
    @NonNull
    private List<MRGSScore> getMRGSScores(@NonNull final String leaderboardId, @NonNull LeaderboardScoreBuffer buffer, @NonNull MRGSUser user) {
        final List<MRGSScore> result = new ArrayList<>(buffer.getCount());
        if (buffer.getCount() == 0) {
            prevResult.remove(leaderboardId);
        } else {
            for (int i = 0; i < buffer.getCount(); ++i) {
                result.add(new GoogleGamesScore(
                        leaderboardId,
                        buffer.get(i),
                        user,
                        "google_play_games"));
            }
            // Replaces any earlier anchor for this id, so paging always continues from the most
            // recent non-empty page of that leaderboard, whichever method loaded it.
            prevResult.put(leaderboardId, buffer);
        }
        return result;
    }

    /**
     * Loads the page next to the last stored page for this leaderboard. It needs an earlier
     * getTopScores, getPlayerCenteredScores or getMoreScores call that returned a non-empty page
     * for the same id; otherwise it succeeds with an empty list.
     */
    @Override
    public void getMoreScores(@NonNull final String leaderboardId, int maxResults, int pageDirection, @NonNull final MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        checkNotNull(leaderboardId, "leaderboardId cannot be null.");
        checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");
        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, notLoggedIn());
            } else {
                final Activity activity = MRGService.getInstance().getCurrentActivity();
                if (null == activity) {
                    callback.onError(leaderboardId, activityNotAttached());
                } else {
                    authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                        @Override
                        public void onSuccess(@NonNull MRGSUser user) {
                            // The lookup is made when the user callback runs, so it sees any
                            // anchor stored up to that point.
                            final LeaderboardScoreBuffer buffer = prevResult.get(leaderboardId);
                            if (null == buffer) {
                                // No anchor, because the id was never loaded or its last page was
                                // empty: this is reported as success with an empty list rather
                                // than as an error.
                                callback.onSuccess(Collections.emptyList());
                            } else {
                                // pageDirection is passed unchanged to loadMoreScores, which pages
                                // forward or backward relative to the stored buffer.
                                getLeaderboardsClient(activity).loadMoreScores(buffer, maxResults, pageDirection)
                                    .addOnCompleteListener(task -> {
                                        if (!task.isSuccessful()) {
                                            callback.onError(leaderboardId, apiError("Couldn't download user's scores."));
                                        } else {
                                            final LeaderboardsClient.LeaderboardScores scores = task.getResult().get();

                                            if (null != scores) {
                                                // The new page becomes the anchor through
                                                // getMRGSScores, so repeated calls keep stepping in
                                                // the chosen direction until an empty page clears
                                                // it.
                                                callback.onSuccess(getMRGSScores(leaderboardId, scores.getScores(), user));
                                            } else {
                                                callback.onError(leaderboardId, apiError("Couldn't download user's scores."));
                                            }
                                        }
                                    });
                            }
                        }

                        @Override
                        public void onError(@NonNull MRGSError error) {
                            callback.onError(leaderboardId, error);
                        }
                    });
                }
            }
        });
    }
}
