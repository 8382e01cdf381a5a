/*
 * Stands in for the MyGames implementation: every call reads the volatile base once into a local
 * and forwards to it. While no base is set, login, token, user and avatar calls fail with a
 * notSupported error and isLoggedIn is false. The localisation flag and the logout listener are
 * kept here and copied into a base when setBase installs it.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * The single MRGSMyGames instance. Forwards to the MyGamesImpl set by the authentication module;
 * before that, callbacks get a "not available" error. Settings made on the wrapper carry over to
 * any later base.
 */
public final class MyGamesWrapper extends MRGSMyGames {
    /**
     * Null until setBase runs; volatile because it is read from any thread.
     */
    @Nullable
    private volatile MyGamesImpl base;
    private boolean hideBrandOccurrences;
    private volatile boolean localisationEnabled;
    private OnExternalLogoutListener logoutListener;

    public void setBase(@NonNull MyGamesImpl base) {
        // Settings are copied in before the base is published, so no call forwarded to it runs
        // with default values.
        base.setLocalisationEnabled(localisationEnabled);
        base.setOnExternalLogoutListener(logoutListener);
        this.base = base;
    }

    /**
     * Reports the flag set on the wrapper itself, whether or not a base exists.
     */
    public boolean shouldHideBrandOccurrences() {
        return hideBrandOccurrences;
    }

    public void setLocalisationEnabled(boolean enabled) {
        localisationEnabled = enabled;
        // The base is read into a local once; a base that is installed later gets this value from
        // setBase.
        final MyGamesImpl impl = base;
        if (impl != null) {
            impl.setLocalisationEnabled(enabled);
        }
    }

    /**
     * @return the stored token as it is (not refreshed), null when not logged in
     */
    @Nullable
    public MRGSAccessToken getAccessToken() {
        final MyGamesImpl impl = base;
        // Answers from memory without any refresh; null both when no base is set and when the user
        // is not logged in.
        return impl != null ? impl.getAccessToken() : null;
    }

    @Override
    public void setHideBrandOccurrences(boolean hide) {
        hideBrandOccurrences = hide;
        final MyGamesImpl impl = base;
        if (impl != null) {
            impl.setHideBrandOccurrences(hide);
        }
    }

    @NonNull
    @Override
    public String getSocialId() {
        return MyGamesImpl.SOCIAL_ID;
    }

    @Override
    public void logout() {
        // Without a base there is no session, so logout does nothing.
        final MyGamesImpl impl = base;
        if (impl != null) {
            impl.logout();
        }
    }

    @Override
    public boolean isLoggedIn() {
        final MyGamesImpl impl = base;
        return impl != null && impl.isLoggedIn();
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        login((List<String>) null, callback);
    }

    @Override
    public void login(List<String> scopes, @NonNull MRGSLoginCallback callback) {
        final MyGamesImpl impl = base;
        if (impl != null) {
            impl.login(scopes, callback);
        } else {
            // The callback is called at once, on the caller's thread.
            callback.onError(notAvailable());
        }
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        login(activity, null, callback);
    }

    @Override
    public void login(@NonNull Activity activity, List<String> scopes, @NonNull MRGSLoginCallback callback) {
        final MyGamesImpl impl = base;
        if (impl != null) {
            impl.login(activity, scopes, callback);
        } else {
            callback.onError(notAvailable());
        }
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        final MyGamesImpl impl = base;
        if (impl != null) {
            impl.getAccessToken(callback);
        } else {
            // Called directly on the caller's thread, whereas the base always posts its answer to
            // the UI thread.
            callback.accept(null, notAvailable());
        }
    }

    @Override
    public void setOnExternalLogoutListener(OnExternalLogoutListener listener) {
        logoutListener = listener;
        // Stored even when no base exists, so setBase can pass it on; null is passed along as it
        // is.
        final MyGamesImpl impl = base;
        if (impl != null) {
            impl.setOnExternalLogoutListener(listener);
        }
    }

    @Override
    public void getCurrentUser(@NonNull UserCallback callback) {
        final MyGamesImpl impl = base;
        if (impl != null) {
            impl.getCurrentUser(callback);
        } else {
            callback.onError(notAvailable());
        }
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        final MyGamesImpl impl = base;
        if (impl != null) {
            impl.getUserAvatar(user, width, height, callback);
        } else {
            callback.onError(notAvailable());
        }
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        getUserAvatar(user, 0, 0, callback);
    }

    @NonNull
    private static MRGSError notAvailable() {
        return AuthErrors.notSupported(MyGamesImpl.SOCIAL_ID);
    }
}
