/*
 * Declares the achievements API. Every operation reports through a callback, and each change
 * operation exists in two overloads that take either an MRGSAchievement from getList or a bare id.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.util.List;

/**
 * Achievements of the signed-in player. States and steps are the service's own values.
 */
public interface MRGSAchievements {

    void getList(boolean forceReload, @NonNull MRGSAchievementListCallback callback);

    /**
     * Opens the service's achievements screen.
     */
    void showAll(@NonNull MRGSShowAchievementsCallback callback);

    /**
     * Change callbacks carry the achievement id in both outcomes, so one callback can serve
     * several calls at once.
     */
    void unlock(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback);

    void unlock(@NonNull String achievementId, @NonNull MRGSAchievementCallback callback);

    void reveal(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback);

    void reveal(@NonNull String achievementId, @NonNull MRGSAchievementCallback callback);

    /**
     * Adds steps to an incremental achievement.
     */
    void increment(@NonNull MRGSAchievement achievement, int steps, @NonNull MRGSAchievementCallback callback);

    void increment(@NonNull String achievementId, int steps, @NonNull MRGSAchievementCallback callback);

    /**
     * Sets the steps of an incremental achievement (they never go down).
     */
    void setSteps(@NonNull MRGSAchievement achievement, int steps, @NonNull MRGSAchievementCallback callback);

    void setSteps(@NonNull String achievementId, int steps, @NonNull MRGSAchievementCallback callback);

    /**
     * A read-only view of one achievement as returned by getList; its id is what the id overloads
     * take.
     */
    interface MRGSAchievement {
        @NonNull String getAchievementId();

        @NonNull String getName();

        @NonNull String getDescription();

        boolean isIncremental();

        /**
         * Unlocked 0, revealed 1, hidden 2.
         */
        int getState();

        int getCurrentSteps();

        int getTotalSteps();

        /**
         * A fraction 0..1 (-1 for an incremental achievement without a total).
         */
        double getCompletionPercent();

        /**
         * The service this achievement belongs to, in the same sense as MRGSUser.getSocialId.
         */
        String getSocialId();
    }

    /**
     * onSuccess gives the whole list; unlike the change callback, the error carries no achievement
     * id.
     */
    interface MRGSAchievementListCallback {
        void onSuccess(@NonNull List<MRGSAchievement> achievements);

        void onError(@NonNull MRGSError error);
    }

    /**
     * Only the outcome of the screen call is reported, with no data.
     */
    interface MRGSShowAchievementsCallback {
        void onSuccess();

        void onError(@NonNull MRGSError error);
    }

    interface MRGSAchievementCallback {
        void onSuccess(@NonNull String achievementId);

        void onError(@NonNull String achievementId, @NonNull MRGSError error);
    }
}
