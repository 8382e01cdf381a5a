package games.my.mrgs.authentication;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

public interface MRGSAuthentication {

    /**
     * @return id of the social service
     */
    @NonNull String getSocialId();

    /**
     * Process logout.
     */
    void logout();

    /**
     * Answers synchronously, unlike getAccessToken and getCurrentUser, which report through
     * callbacks.
     */
    boolean isLoggedIn();

    /**
     *
     * @param callback - user to track if login is done successfully, contains logged in user if succeeded
     * @deprecated
     */
    @Deprecated
    void login(@NonNull MRGSLoginCallback callback);

    /**
     *
     * @param scopes - required scopes to be granted by user
     * @param callback - user to track if login is done successfully, contains logged in user if succeeded
     * @deprecated
     */
    @Deprecated
    void login(List<String> scopes, @NonNull MRGSLoginCallback callback);

    /**
     *
     * @param activity - required activity to store and track requests
     * @param callback - user to track if login is done successfully, contains logged in user if succeeded
     */
    void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback);

    /**
     *
     * @param activity - required activity to store and track requests
     * @param scopes - required scopes to be granted by user
     * @param callback - user to track if login is done successfully, contains logged in user if succeeded
     */
    void login(@NonNull Activity activity, List<String> scopes, @NonNull MRGSLoginCallback callback);

    /**
     *
     * @param callback receives valid access token or error
     */
    void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback);

    /**
     *  OnExternalLogoutListener callback is called if user was actually logged out (externally invalidated login session).
     *
     * @param logoutListener optional subscriber for logout event. Set null to unsubscribe
     */
    void setOnExternalLogoutListener(OnExternalLogoutListener logoutListener);

    /**
     * get user model of currently logged in user.
     * @param callback core callback
     */
    void getCurrentUser(@NonNull UserCallback callback);

    /**
     * get user avatars specified by size
     * @param user - user to download avatar
     * @param width - width
     * @param height - height
     * @param avatarCallback core callback
     */
    void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback avatarCallback);

    /**
     * get user avatars with default size
     * @param user - user to download avatar
     * @param avatarCallback core callback
     */
    void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback avatarCallback);

    /**
     * core callback of fetching user models
     */
    interface UserCallback {
        /**
         * Success and error come through separate methods, and each receives a non-null argument.
         */
        void onSuccess(@NonNull MRGSUser user);
        void onError(@NonNull MRGSError error);
    }

    /**
     * core interface of external logout listener called when user was externally logged out
     */
    interface OnExternalLogoutListener {
        /**
         * Receives the id of the service whose session ended, so one listener can tell several
         * services apart.
         */
        void onUserLogout(@NonNull String socialId);
    }
}
