/*
 * Forwards every MRGSGooglePlayGames call to a replaceable delegate held in base. The delegate
 * starts as a GooglePlayGamesFake and changes only through setBase. Callers can therefore keep one
 * wrapper object while the implementation behind it is swapped. Calls made before setBase reach
 * the fake. Each override reads base at call time, so a swap takes effect on the next call and the
 * wrapper adds no logic or state of its own.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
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

public final class GooglePlayGamesWrapper extends MRGSGooglePlayGames {
    /**
     * The initial delegate, used until setBase replaces it.
     */
    private MRGSGooglePlayGames base = new GooglePlayGamesFake();

    /**
     * Replaces the delegate for all later calls. Objects already handed out by getAchievements or
     * getLeaderBoards come from the previous delegate and keep pointing at it.
     */
    public void setBase(@NonNull MRGSGooglePlayGames base) {
        this.base = base;
    }

    @NonNull
    @Override
    public String getSocialId() {
        return base.getSocialId();
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        base.login(callback);
    }

    @Override
    public void login(List<String> scopes, @NonNull MRGSLoginCallback callback) {
        base.login(scopes, callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        base.login(activity, callback);
    }

    @Override
    public void login(@NonNull Activity activity, List<String> scopes, @NonNull MRGSLoginCallback callback) {
        base.login(activity, scopes, callback);
    }

    @Override
    public void logout() {
        base.logout();
    }

    @Override
    public boolean isLoggedIn() {
        return base.isLoggedIn();
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        base.getAccessToken(consumer);
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(user, width, height, callback);
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        base.setOnExternalLogoutListener(listener);
    }

    @Override
    public MRGSAchievements getAchievements() {
        return base.getAchievements();
    }

    /**
     * Returns the delegate's leaderboards object, not a wrapper; it does not follow a later
     * setBase.
     */
    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        return base.getLeaderBoards();
    }
}
