/*
 * Stands in for the Google Play Games module when it was not initialized. Each overridden method
 * logs the call, logs that the module wasn't initialized, and otherwise does nothing. Callbacks
 * and listeners passed in are never invoked, so callers waiting on login, token, user or avatar
 * results get no answer. Queries return fixed values: the social ID string, false for isLoggedIn,
 * and null for achievements and leaderboards.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

final class GooglePlayGamesFake extends MRGSGooglePlayGames {

    @NonNull
    @Override
    public String getSocialId() {
        MRGSLog.function();
        printInitializationProblem();

        // Returns the same social ID string as the real achievement wrapper, so callers can still
        // tell which network is meant.
        return "google_play_games";
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(@NonNull Activity parent, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(@NonNull Activity parent, List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void logout() {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        printInitializationProblem();
        // Reports logged out, so callers that check first will skip further requests.
        return false;
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    /**
     * The listener is dropped and never stored.
     */
    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        printInitializationProblem();

        // Returns null, so code that calls a method on the result without a check will throw
        // NullPointerException. The same applies to getLeaderBoards.
        return null;
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        printInitializationProblem();

        return null;
    }

    /**
     * Only writes a debug log line. It neither throws nor reports through any callback.
     */
    private void printInitializationProblem() {
        MRGSLog.d("MRGSGoogleGames wasn't initialized.");
    }
}
