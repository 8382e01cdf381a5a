/*
 * Adapts a Play Games Achievement to the MRGS achievement interface by passing each getter through
 * to the wrapped object. Step counts are reported only for incremental achievements.
 * Non-incremental ones report zero steps, and their completion comes from the unlocked state
 * instead.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.games.achievement.Achievement;

import games.my.mrgs.authentication.MRGSAchievements;

final class GoogleGamesAchievement implements MRGSAchievements.MRGSAchievement {

    private final Achievement achievement;

    GoogleGamesAchievement(Achievement achievement) {
        this.achievement = achievement;
    }

    @NonNull
    @Override
    public String getAchievementId() {
        return achievement.getAchievementId();
    }

    @NonNull
    @Override
    public String getName() {
        return achievement.getName();
    }

    @NonNull
    @Override
    public String getDescription() {
        return achievement.getDescription();
    }

    @Override
    public boolean isIncremental() {
        return achievement.getType() == Achievement.TYPE_INCREMENTAL;
    }

    @Override
    public int getState() {
        return achievement.getState();
    }

    @Override
    public int getCurrentSteps() {
        return isIncremental() ? achievement.getCurrentSteps() : 0;
    }

    @Override
    public int getTotalSteps() {
        return isIncremental() ? achievement.getTotalSteps() : 0;
    }

    @Override
    public double getCompletionPercent() {
        // Non-incremental achievements give 1 when unlocked and 0 otherwise. Incremental ones give
        // the fraction of steps done: 3 of 4 steps yields 0.75. They give -1 when the total is 0,
        // instead of the Infinity or NaN that a double division by zero would produce.
        if (!isIncremental())
        return getState() == Achievement.STATE_UNLOCKED ? 1 : 0;
        if (getTotalSteps() == 0)
            return -1;
        return ((double) getCurrentSteps()) / ((double) getTotalSteps());
    }

    @Override
    public String getSocialId() {
        // Same fixed identifier that the fake module returns from getSocialId.
        return "google_play_games";
    }
}
