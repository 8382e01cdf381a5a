/*
 * Implements MRGS achievements on top of the Play Games AchievementsClient. Each operation first
 * asks the shared GooglePlayGamesImpl whether a user is logged in, then gets the current activity
 * from the MRGService singleton, and only then calls the client. A missing login or activity is
 * reported through the callback rather than thrown. Overloads taking an MRGSAchievement forward
 * its ID to the string overloads. Loading, revealing and setting steps wait for the Play Games
 * task before reporting, while unlock and increment report success right after issuing the
 * request.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.ArrayList;
import java.util.List;

final class GooglePlayGamesAchievements implements MRGSAchievements {

    /**
     * Source of login state. Every operation is gated on its asynchronous isLoggedIn answer.
     */
    @NonNull
    private final GooglePlayGamesImpl authentication;

    GooglePlayGamesAchievements(@NonNull GooglePlayGamesImpl authentication) {
        this.authentication = authentication;
    }

    /**
     * Creates a client bound to the given activity on each call. Nothing is cached, so each
     * request uses whichever activity is current at that moment.
     */
    @NonNull
    private AchievementsClient getAchievementsClient(@NonNull Activity activity) {
        return PlayGames.getAchievementsClient(activity);
    }

    /**
     * forceReload is passed straight to load. Each branch below calls the handler once, with
     * either a list holding one wrapper per buffer entry or an error.
     */
    @Override
    public void getList(boolean forceReload, @NonNull final MRGSAchievementListCallback handler) {
        MRGSLog.function();
        // Checked before any asynchronous work starts.
        Preconditions.checkNotNull(handler, "MRGSShowAchievementsCallback cannot be null");

        authentication.isLoggedIn(isLoggedIn -> {
            if (isLoggedIn) {
                final MRGService service = MRGService.getInstance();

                Activity currentActivity = service.getCurrentActivity();
                // Play Games clients are built from an Activity. Without one, the request ends
                // with activityNotAttached and never reaches the API.
                if (currentActivity == null) {
                    handler.onError(AuthErrors.activityNotAttached());
                    return;
                }

                getAchievementsClient(currentActivity)
                        .load(forceReload)
                        .addOnCompleteListener(task -> {
                            // Returns early so the result is never read from a failed task.
                            if (!task.isSuccessful()) {
                                handler.onError(
                                        AuthErrors.apiError("Couldn't get achievements."));
                                return;
                            }
                            // getResult() yields an annotated data wrapper, and get() unwraps the
                            // buffer, which is checked for null below.
                            AchievementBuffer buffer = task.getResult().get();
                            if (buffer != null) {
                                List<MRGSAchievement> achievements = new ArrayList<>(buffer.getCount());
                                // Wraps each Achievement exactly as the buffer returns it, for
                                // indexes 0 through getCount() - 1.
                                for (int i = 0; i < buffer.getCount(); i++) {
                                    Achievement achievement = buffer.get(i);
                                    achievements.add(new GoogleGamesAchievement(achievement));
                                }
                                handler.onSuccess(achievements);
                            } else {
                                handler.onError(AuthErrors.apiError("AchievementBuffer is null."));
                            }
                        });
            } else {
                handler.onError(AuthErrors.notLoggedIn());
            }
        });
    }

    /**
     * Fetches the achievements screen intent and launches it from the current activity. The
     * handler hears of failure to obtain the intent, not anything about the screen itself.
     */
    @Override
    public void showAll(@NonNull MRGSShowAchievementsCallback handler) {
        MRGSLog.function();
        Preconditions.checkNotNull(handler, "MRGSShowAchievementsCallback cannot be null");

        authentication.isLoggedIn(isLoggedIn -> {
            if (isLoggedIn) {
                MRGService service = MRGService.getInstance();
                final Activity activity = service.getCurrentActivity();
                if (activity == null) {
                    handler.onError(AuthErrors.activityNotAttached());
                    return;
                }

                getAchievementsClient(activity)
                        .getAchievementsIntent()
                        .addOnSuccessListener(achievementIntent -> {
                            // request code for the achievements screen
                            activity.startActivityForResult(achievementIntent, 9003);
                            // Runs after startActivityForResult returns, so success means the
                            // screen was launched, not that the user has closed it.
                            handler.onSuccess();
                        })
                        .addOnFailureListener(e -> {
                            // Only the exception's message is appended to the error text. The
                            // exception object itself is not passed on.
                            handler.onError(AuthErrors.apiError("GoogleGamesAchievements showAll error: " + e.getMessage()));
                        });
            } else {
                handler.onError(AuthErrors.notLoggedIn());
            }
        });
    }

    /**
     * Forwards only the achievement's ID. Its other fields are not used.
     */
    @Override
    public void unlock(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        unlock(achievement.getAchievementId(), callback);
    }

    /**
     * Issues unlock without waiting for its task, so onSuccess means the request was handed to the
     * client, not that Play Games accepted it.
     */
    @Override
    public void unlock(@NonNull final String achievementId, @NonNull final MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (isLoggedIn) {
                MRGService service = MRGService.getInstance();
                Activity currentActivity = service.getCurrentActivity();
                if (currentActivity == null) {
                    // Every result, success or error, carries the achievementId the method was
                    // called with.
                    callback.onError(achievementId, AuthErrors.activityNotAttached());
                    return;
                }

                getAchievementsClient(currentActivity).unlock(achievementId);
                callback.onSuccess(achievementId);
            } else {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
            }
        });
    }

    @Override
    public void reveal(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        reveal(achievement.getAchievementId(), callback);
    }

    /**
     * Uses revealImmediate and waits for its task, so the callback reflects the outcome Play Games
     * reports.
     */
    @Override
    public void reveal(@NonNull final String achievementId, @NonNull final MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (isLoggedIn) {
                final MRGService service = MRGService.getInstance();
                Activity currentActivity = service.getCurrentActivity();
                if (currentActivity == null) {
                    callback.onError(achievementId, AuthErrors.activityNotAttached());
                    return;
                }
                getAchievementsClient(currentActivity)
                        .revealImmediate(achievementId)
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                callback.onSuccess(achievementId);
                            } else {
                                callback.onError(achievementId, AuthErrors.apiError("Can not reveal achievement"));
                            }
                        });
            } else {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
            }
        });
    }

    @Override
    public void increment(@NonNull MRGSAchievement achievement, int steps, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        increment(achievement.getAchievementId(), steps, callback);
    }

    /**
     * steps is passed unchanged. As with unlock, success is reported without waiting for the
     * increment task.
     */
    @Override
    public void increment(@NonNull final String achievementId, int steps, @NonNull final MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (isLoggedIn) {
                MRGService service = MRGService.getInstance();
                Activity currentActivity = service.getCurrentActivity();
                if (currentActivity == null) {
                    callback.onError(achievementId, AuthErrors.activityNotAttached());
                    return;
                }

                getAchievementsClient(currentActivity).increment(achievementId, steps);
                callback.onSuccess(achievementId);
            } else {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
            }
        });
    }

    @Override
    public void setSteps(@NonNull MRGSAchievement achievement, int steps, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        setSteps(achievement.getAchievementId(), steps, callback);
    }

    /**
     * Waits for setStepsImmediate, unlike increment. steps is a target count rather than a delta:
     * with 3 steps done, setSteps(id, 5) asks for 5, whereas increment(id, 5) asks for 8.
     */
    @Override
    public void setSteps(@NonNull final String achievementId, int steps, @NonNull final MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (isLoggedIn) {
                final MRGService service = MRGService.getInstance();
                Activity currentActivity = service.getCurrentActivity();
                if (currentActivity == null) {
                    callback.onError(achievementId, AuthErrors.activityNotAttached());
                    return;
                }

                getAchievementsClient(currentActivity)
                        .setStepsImmediate(achievementId, steps)
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                callback.onSuccess(achievementId);
                            } else {
                                callback.onError(achievementId, AuthErrors.apiError("Couldn't set achievement step."));
                            }
                        });
            } else {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
            }
        });
    }
}
