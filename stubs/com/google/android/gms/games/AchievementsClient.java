// Stand-in for Play Games Services v2 (play-services-games, not on Maven Central): AchievementsClient.
// Changes the achievements of PlayGames as the calls say; the calls without a task drop errors.
package com.google.android.gms.games;

import static com.google.android.gms.games.achievement.Achievement.STATE_HIDDEN;
import static com.google.android.gms.games.achievement.Achievement.STATE_REVEALED;
import static com.google.android.gms.games.achievement.Achievement.STATE_UNLOCKED;
import static com.google.android.gms.games.achievement.Achievement.TYPE_INCREMENTAL;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public final class AchievementsClient {
    private static final int UNLOCK = 0, REVEAL = 1, INCREMENT = 2, SET_STEPS = 3;

    AchievementsClient() {
    }

    @NonNull
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        // forceReload is ignored: this stub always answers from PlayGames.achievements as they are
        // now, where the real client may answer from its cache.
        return PlayGames.signedIn
                ? Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(PlayGames.achievements)))
                : PlayGames.signInRequired();
    }

    @NonNull
    public Task<Intent> getAchievementsIntent() {
        return PlayGames.signedIn
                ? Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"))
                : PlayGames.signInRequired();
    }

    public void unlock(@NonNull String id) {
        change(id, UNLOCK, 0);
    }

    @NonNull
    public Task<Void> revealImmediate(@NonNull String id) {
        return change(id, REVEAL, 0).onSuccessTask(unlocked -> Tasks.forResult(null));
    }

    public void increment(@NonNull String id, int numSteps) {
        change(id, INCREMENT, numSteps);
    }

    /** Steps never go down; the result tells whether this call unlocked the achievement. */
    @NonNull
    public Task<Boolean> setStepsImmediate(@NonNull String id, int numSteps) {
        return change(id, SET_STEPS, numSteps);
    }

    /**
     * Runs synchronously and returns a task that is already complete, unlike the real client,
     * whose tasks finish only after the service answers.
     */
    private static synchronized Task<Boolean> change(String id, int op, int steps) {
        if (!PlayGames.signedIn) {
            return PlayGames.signInRequired();
        }
        List<Achievement> list = PlayGames.achievements;
        for (int i = 0; i < list.size(); i++) {
            Achievement a = list.get(i);
            if (!a.getAchievementId().equals(id)) {
                continue;
            }
            boolean incremental = a.getType() == TYPE_INCREMENTAL;
            if ((op == INCREMENT || op == SET_STEPS) && (!incremental || steps <= 0)) {
                return PlayGames.failure(incremental ? 7 : 3002, "Not an incremental step count."); // DEVELOPER_ERROR, ACHIEVEMENT_NOT_INCREMENTAL
            }
            int total = a.getTotalSteps();
            int current = op == UNLOCK ? total
                    : op == INCREMENT ? Math.min(total, a.getCurrentSteps() + steps)
                    : op == SET_STEPS ? Math.min(total, Math.max(a.getCurrentSteps(), steps))
                    : a.getCurrentSteps();
            boolean unlocked = a.getState() == STATE_UNLOCKED || op == UNLOCK || (incremental && current >= total);
            int state = unlocked ? STATE_UNLOCKED : op == REVEAL || a.getState() == STATE_REVEALED ? STATE_REVEALED : STATE_HIDDEN;
            list.set(i, new Achievement(id, a.getName(), a.getDescription(), a.getType(), state, current, total));
            return Tasks.forResult(unlocked && a.getState() != STATE_UNLOCKED);
        }
        return PlayGames.failure(3001, "Unknown achievement " + id); // ACHIEVEMENT_UNKNOWN
    }
}
