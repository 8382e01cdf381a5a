/*
 * Runs the MyGames session once the service is configured. login checks that a browser exists,
 * opens CustomTabMainActivity with a params Bundle and gets the one-time code back through a
 * ResultReceiver. exchangeCode trades that code for a token and fetches the user when the answer
 * lacks one; startSession then stores both and announces the login. getAccessToken hands out the
 * stored token, or joins a shared refresh when the token is close to expiry, so concurrent callers
 * cause only one request. Every result callback is posted to the UI thread.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AccessTokenStorage;
import games.my.mrgs.authentication.internal.AuthDiagnostic;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.request.RefreshTokenRequest;
import games.my.mrgs.authentication.mygames.internal.request.UserRequest;
import games.my.mrgs.authentication.mygames.internal.ui.CustomTabMainActivity;
import games.my.mrgs.authentication.mygames.internal.ui.MyGamesLoginController;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * MyGames login and session. Login opens the MyGames page in a Custom Tab (CustomTabMainActivity);
 * the one-time code it sends back is traded for a token at the SDK server, the token is kept in
 * mygames.dat and refreshed there when at most five minutes are left. Callbacks run on the UI
 * thread.
 */
public final class MyGamesImpl extends MRGSMyGames {
    static final String SOCIAL_ID = "mygames";

    @NonNull
    private final String mrgsAppId;
    @NonNull
    private final MRGSMyGamesAuthParams params;
    @NonNull
    private final AccessTokenStorage storage;
    /**
     * Volatile because network callbacks replace it while other threads read it; methods copy it
     * to a local before testing it, so one call works with a single value.
     */
    @Nullable
    private volatile MRGSAccessToken token;
    /**
     * Not saved to storage: after a restart it is null even when the token was restored, which is
     * why getCurrentUser may ask the server.
     */
    @Nullable
    private volatile MRGSUser user;
    private volatile boolean hideBrandOccurrences;
    private volatile boolean localisationEnabled;
    /**
     * Told only when a refresh finds that the session was ended elsewhere, not on a local
     * logout().
     */
    private volatile OnExternalLogoutListener logoutListener;
    /** The callers waiting for each running refresh, by the token it refreshes: one refresh per token. */
    private final Map<MRGSAccessToken, List<BiConsumer<MRGSAccessToken, MRGSError>>> refreshes = new IdentityHashMap<>();

    public MyGamesImpl(@NonNull String mrgsAppId, @NonNull String encryptString, @NonNull MRGSMyGamesAuthParams params) {
        this.mrgsAppId = mrgsAppId;
        this.params = params;
        storage = AccessTokenStorage.createMyGamesStorage(encryptString);
        token = storage.readToken(SOCIAL_ID);
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).myGamesInitialized();
    }

    @Override
    public void setHideBrandOccurrences(boolean hide) {
        hideBrandOccurrences = hide;
    }

    void setLocalisationEnabled(boolean enabled) {
        localisationEnabled = enabled;
    }

    /**
     * @return the stored token as it is (not refreshed), null when not logged in
     */
    @Nullable
    MRGSAccessToken getAccessToken() {
        return token;
    }

    @NonNull
    @Override
    public String getSocialId() {
        return SOCIAL_ID;
    }

    @Override
    public void logout() {
        // Clears both memory and storage; a refresh that is already running then sees token !=
        // current, so it neither saves its answer nor reports an external logout.
        token = null;
        user = null;
        storage.clear();
    }

    @Override
    public boolean isLoggedIn() {
        return token != null;
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        login((List<String>) null, callback);
    }

    @Override
    public void login(List<String> scopes, @NonNull MRGSLoginCallback callback) {
        // Without a current activity the login cannot show its page, so it fails at once on the
        // caller's thread.
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
        } else {
            login(activity, scopes, callback);
        }
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        login(activity, null, callback);
    }

    /**
     * Scopes are not used: the MyGames page grants its own.
     */
    @Override
    public void login(@NonNull Activity activity, List<String> scopes, @NonNull MRGSLoginCallback callback) {
        // The login page lives on the MRGS host; resolving a VIEW intent for its address tells
        // whether any browser can open it before the tab activity is started.
        final String pageUrl = ((MRGServiceImpl) MRGService.getInstance()).getHost().getMRGSHost() + "pub/mygameslogin.php";
        if (new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)).resolveActivity(activity.getPackageManager()) == null) {
            callback.onError(AuthErrors.browserNotFound());
            return;
        }
        // Everything the login screen needs travels in this Bundle, so the controller can rebuild
        // the page from it after recreation.
        final Bundle page = new Bundle();
        page.putString(MyGamesLoginController.PAGE_URL, pageUrl);
        page.putString(MyGamesLoginController.CLIENT_ID, params.getClientId());
        page.putString(MyGamesLoginController.HOST, hostId());
        page.putBoolean(MyGamesLoginController.DEV_ENV, params.isDevEnvironment());
        page.putBoolean(MyGamesLoginController.HIDE_BRAND, hideBrandOccurrences);
        // Null leaves lang out of the page address.
        page.putString(MyGamesLoginController.LANG, localisationEnabled ? Locale.getDefault().getLanguage() : null);
        // Each login gets a fresh random state; the controller rejects a redirect whose state
        // differs, so an answer meant for another attempt is not taken.
        page.putString(MyGamesLoginController.STATE, UUID.randomUUID().toString());
        // The receiver's handler is on the main looper, so onReceiveResult and the error callback
        // inside it run on the UI thread; the anonymous class holds on to callback until the
        // result arrives.
        page.putParcelable(MyGamesLoginController.RECEIVER, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle result) {
                // RESULT_OK carries the one-time code; any other code, such as
                // MyGamesLoginController.RESULT_ERROR, carries an error code and text, including
                // the cancel that is sent when the page is closed.
                if (resultCode == Activity.RESULT_OK) {
                    exchangeCode(result.getString(MyGamesLoginController.CODE), callback);
                } else {
                    callback.onError(new MRGSError(result.getInt(MyGamesLoginController.ERROR_CODE),
                            result.getString(MyGamesLoginController.ERROR_TEXT)));
                }
            }
        });
        activity.startActivity(new Intent(activity, CustomTabMainActivity.class)
                .putExtra(CustomTabMainActivity.EXTRA_PARAMS, page));
    }

    private void exchangeCode(String code, @NonNull MRGSLoginCallback callback) {
        // Errors are posted to the UI thread here, and success reaches the caller through
        // fetchUser or startSession, so the caller hears back on the UI thread either way.
        new RefreshTokenRequest(mrgsAppId, "code", code, hostId(), params.isDevEnvironment()).getToken(new MRGSLoginCallback() {
            @Override
            public void onSuccess(@NonNull MRGSCredentials credentials) {
                final MRGSAccessToken newToken = credentials.getAccessToken();
                // When the token answer already carries the user, no second request is made;
                // otherwise the user is fetched with the new token first, so a session never
                // starts without a user.
                if (credentials.getUser() != null) {
                    startSession(newToken, credentials.getUser(), callback);
                    return;
                }
                fetchUser(newToken, new UserCallback() {
                    @Override
                    public void onSuccess(@NonNull MRGSUser user) {
                        startSession(newToken, user, callback);
                    }

                    @Override
                    public void onError(@NonNull MRGSError error) {
                        // This already runs on the UI thread, because fetchUser posts its
                        // callbacks there; no token has been kept yet, so a failed user fetch
                        // leaves any earlier session untouched.
                        callback.onError(error);
                    }
                });
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        });
    }

    private void startSession(@NonNull MRGSAccessToken newToken, @NonNull MRGSUser newUser, @NonNull MRGSLoginCallback callback) {
        // Memory is set first, then storage, then the social notices; the caller hears of success
        // last, on the UI thread, when the session is already in place.
        token = newToken;
        user = newUser;
        storage.save(newToken);
        final Bundle info = AuthUtils.toBundle(SOCIAL_ID, newUser);
        info.putAll(AuthUtils.toBundle(newToken));
        MRGSSocial.onLogin(SOCIAL_ID);
        MRGSSocial.setUserInfo(info);

        final Credentials credentials = new Credentials(SOCIAL_ID);
        credentials.setUserId(newUser.getUserId());
        credentials.setUser(newUser);
        credentials.setAccessToken(newToken);
        MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(credentials));
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        // The volatile token is read only once, so a logout between the checks cannot make the
        // branches disagree.
        final MRGSAccessToken current = token;
        if (current == null) {
            MRGSThreadUtil.runOnUiThread(() -> callback.accept(null, AuthErrors.notLoggedIn()));
        } else if (!AuthUtils.isAlmostExpired(current)) {
            // A token that is still far from expiry costs no request; both quick answers are
            // posted to the UI thread just like a refreshed one.
            MRGSThreadUtil.runOnUiThread(() -> callback.accept(current, null));
        } else {
            refresh(current, callback);
        }
    }

    private void refresh(@NonNull MRGSAccessToken current, @NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        // Checking and registering under one lock makes the first caller for a token the only one
        // that sends a request; later callers for the same token object join its list and get the
        // same answer. Example: three calls that hold one almost expired token give one request
        // and three callbacks.
        synchronized (refreshes) {
            final List<BiConsumer<MRGSAccessToken, MRGSError>> waiting = refreshes.get(current);
            if (waiting != null) {
                waiting.add(callback);
                return;
            }
            refreshes.put(current, new ArrayList<>(Collections.singletonList(callback)));
        }
        // The request is sent outside the lock, which is held only while the map is read and
        // changed.
        new RefreshTokenRequest(mrgsAppId, String.valueOf(current.getTokenSecret()), hostId(), params.isDevEnvironment()).getToken(new MRGSLoginCallback() {
            @Override
            public void onSuccess(@NonNull MRGSCredentials credentials) {
                final MRGSAccessToken refreshed = credentials.getAccessToken();
                // A logout or a new login during the request wins over this answer.
                if (token == current) {
                    token = refreshed;
                    storage.save(refreshed);
                }
                // When the answer has no user, the user already held stays.
                if (credentials.getUser() != null) {
                    user = credentials.getUser();
                }
                // The entry is removed only after the new token is set: a caller that arrives now
                // sees the fresh token, and one that came earlier is already in the list, so no
                // caller is lost and the old token does not start a second request.
                final List<BiConsumer<MRGSAccessToken, MRGSError>> waiting = finishRefresh(current);
                MRGSThreadUtil.runOnUiThread(() -> {
                    for (BiConsumer<MRGSAccessToken, MRGSError> waiter : waiting) {
                        waiter.accept(refreshed, null);
                    }
                });
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                // Read once, so the check and the call below use the same listener even if it is
                // replaced meanwhile.
                final OnExternalLogoutListener listener = logoutListener;
                // The server rejected the refresh token: the session was ended elsewhere.
                final boolean endedElsewhere = error.getErrorCode() == MRGSAuthenticationError.NOT_LOGGED_IN.code && token == current;
                if (endedElsewhere) {
                    logout();
                }
                // Collected after the logout, so a caller arriving meanwhile has either joined
                // this list or already sees no token and gets notLoggedIn.
                final List<BiConsumer<MRGSAccessToken, MRGSError>> waiting = finishRefresh(current);
                MRGSThreadUtil.runOnUiThread(() -> {
                    // The external logout is reported before the waiters hear of the error, and
                    // every waiter gets the same error with a null token.
                    if (endedElsewhere && listener != null) {
                        listener.onUserLogout(SOCIAL_ID);
                    }
                    for (BiConsumer<MRGSAccessToken, MRGSError> waiter : waiting) {
                        waiter.accept(null, error);
                    }
                });
            }
        });
    }

    /** Ends the refresh of this token, after its answer was kept, and gives the callers that waited for it. */
    private List<BiConsumer<MRGSAccessToken, MRGSError>> finishRefresh(@NonNull MRGSAccessToken current) {
        synchronized (refreshes) {
            // The entry was put there by this refresh, and only this refresh's answer removes it.
            return refreshes.remove(current);
        }
    }

    @Override
    public void setOnExternalLogoutListener(OnExternalLogoutListener listener) {
        logoutListener = listener;
    }

    /**
     * The user comes with the login; after a restart it is asked from the server with the token.
     */
    @Override
    public void getCurrentUser(@NonNull UserCallback callback) {
        // The held user is used only while a token exists, so after a logout the next call goes to
        // the server and fails with notLoggedIn.
        final MRGSUser current = user;
        if (current != null && token != null) {
            MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(current));
            return;
        }
        // Going through getAccessToken refreshes an almost expired token before the user is asked
        // for; its callback already runs on the UI thread.
        getAccessToken((accessToken, error) -> {
            if (accessToken == null) {
                callback.onError(error);
                return;
            }
            fetchUser(accessToken, new UserCallback() {
                @Override
                public void onSuccess(@NonNull MRGSUser fetched) {
                    user = fetched;
                    callback.onSuccess(fetched);
                }

                @Override
                public void onError(@NonNull MRGSError fetchError) {
                    callback.onError(fetchError);
                }
            });
        });
    }

    /**
     * The user the token belongs to, from the server; the callback runs on the UI thread.
     */
    private void fetchUser(@NonNull MRGSAccessToken accessToken, @NonNull UserCallback callback) {
        // Asks with the token's access string; both outcomes are posted to the UI thread because
        // the request may answer on another thread.
        new UserRequest(mrgsAppId, accessToken.getAccessToken(), hostId(), params.isDevEnvironment()).getUser(new UserCallback() {
            @Override
            public void onSuccess(@NonNull MRGSUser fetched) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(fetched));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        });
    }

    /**
     * Loads the user's avatar and, when both sizes are positive, scales it to width x height.
     */
    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        final String url = user.getAvatarUrl();
        // An empty avatar address fails at once, without any request.
        if (url.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(AuthErrors.apiError("User has no avatar.")));
            return;
        }
        // Loading from the url can block and throw IOException, so it runs in the background;
        // success and failure are both posted back to the UI thread.
        MRGSThreadUtil.invokeInBackground(() -> {
            try {
                final Bitmap avatar = AuthUtils.loadAvatar(url, width, height);
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(avatar));
            } catch (IOException ex) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(AuthErrors.apiError(ex.getMessage())));
            }
        });
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        getUserAvatar(user, 0, 0, callback);
    }

    /**
     * The requests put host= in the url; an unset host is sent empty, not as "null".
     */
    @NonNull
    private String hostId() {
        return params.getHost() != null ? params.getHost() : "";
    }
}
