/*
 * Abstract entry point for Google Play Games that adds achievements and leaderboards to
 * MRGSAuthentication. getInstance lazily creates a single GooglePlayGamesWrapper that every caller
 * then shares.
 */
package games.my.mrgs.authentication.google.play;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.google.play.internal.GooglePlayGamesWrapper;

/**
 * Google Play Games login, achievements and leaderboards. Configured with
 * MRGSGooglePlayGamesParams passed to MRGService.service; until then nothing is done.
 */
public abstract class MRGSGooglePlayGames implements MRGSAuthentication {
    /**
     * volatile, so a thread that reads a non-null value outside the lock sees a fully built
     * wrapper.
     */
    private static volatile MRGSGooglePlayGames instance;

    @NonNull
    public static MRGSGooglePlayGames getInstance() {
        // Double-checked locking: the unlocked read is the fast path, and the second read inside
        // the lock keeps two threads that both saw null from creating two wrappers.
        MRGSGooglePlayGames localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSGooglePlayGames.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // The instance is stored and returned at once; the shown code never resets it.
                    instance = localInstance = new GooglePlayGamesWrapper();
                }
            }
        }

        return localInstance;
    }

    public abstract MRGSAchievements getAchievements();

    public abstract MRGSLeaderBoards getLeaderBoards();
}
