/*
 * Connects Play Games Services sign-in to the SDK's social-authentication interface. Each login
 * path first asks the sign-in client whether the player is already authenticated and opens an
 * explicit sign-in only if not. It then fetches the current player through LoginCallbackProxy,
 * which hands the credentials to sendUserInfoToMRGS. The storage object is the shared state: it
 * keeps the last user ID reported through onLogin, and the last known login flag that synchronous
 * checks fall back on when no fresh answer is available. Most calls need an Activity, either
 * passed in or taken from the service's current activity.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.Tasks;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The achievements and leaderboards wrappers receive this instance, so they work with the same
 * activity lookup and login state.
 */
final class GooglePlayGamesImpl extends MRGSGooglePlayGames {
    /**
     * Holds the user ID last passed to onLogin and the last known login flag; every successful
     * login check, synchronous or callback-based, rewrites the flag.
     */
    private final GooglePlayGamesStorage storage;
    private final MRGSGooglePlayGamesParams settings;
    /**
     * Weak so a destroyed Activity can still be collected; it starts empty, so the first lookup
     * always falls through to the service's current activity.
     */
    private WeakReference<Activity> lastActivity = new WeakReference<>(null);

    public GooglePlayGamesImpl(@NonNull Context context,
                               @NonNull MRGSGooglePlayGamesParams settings) {
        this.settings = settings;
        storage = new GooglePlayGamesStorage(context);

        // Must run before any PlayGames client getter is used, which is why it sits in the
        // constructor ahead of every other call.
        PlayGamesSdk.initialize(context);

        MRGSIntegrationCheck.getDiagnosticInfo(GooglePlayGamesDiagnostic.class).initialized();

        // Really crucial to check user, this flow loses onLogin if the user was
        // already logged in (auto login?).
        // Need to check whether the user is logged in and he is yes,
        // send the user to games.my.mrgs (NOT IF HE IS ALREADY LOGGED IN, OTHERWISE REPEATED
        // CALLS TO ON LOGIN)
        new Handler(Looper.getMainLooper()).postDelayed(this::checkIsUserAutoLogged, 350);
    }

    /**
     * Reports an already signed-in player without any login call from the game: only when the
     * callback check says authenticated is the player loaded through LoginCallbackProxy, so the
     * normal onLogin and user-info path runs; otherwise nothing is sent.
     */
    private void checkIsUserAutoLogged() {
        // Find out if the person is logged in so you can send them to onLogin
        // I know this looks terrible, but I can't think of a better solution
        isLoggedIn(authenticated -> {
            MRGSLog.d("CheckIsUserAutoLogged : " + authenticated);
            if(authenticated) {
                getCurrentUser(new LoginCallbackProxy(this, new MRGSLoginCallback() {
                    @Override
                    public void onSuccess(@NonNull MRGSCredentials credentials) {
                        // LoginCallbackProxy has already sent onLogin (once per new user) and the user info.
                        MRGSLog.d("CheckIsUserAutoLogged: " + credentials.getUserId());
                    }

                    @Override
                    public void onError(@NonNull MRGSError error) {
                        MRGSLog.d("The user is logged in, " +
                                "but it was not possible to get information about him");
                    }
                }));
            }
        });
    }

    /**
     * Returns the cached activity while it is alive; once it has been collected, re-reads the
     * service's current activity and caches it. Returns null if the service has none either.
     */
    private Activity getLastUsedActivity() {
        Activity activity = lastActivity.get();
        if (activity != null) {
            return activity;
        } else {
            // This is the most reliable way to keep the activity up to date.
            // Suppose the problem: in the current game flows, after authorization, the lifecycle
            // callbacks are called with a significant delay, this leads to the fact that when the
            // game requests login status, effectively this method returns outdated data, not
            // taking into account what happened just before.
            lastActivity = new WeakReference<>(MRGService.getInstance().getCurrentActivity());
            return lastActivity.get();
        }
    }

    @NonNull
    private GamesSignInClient getSignInClient(@NonNull Activity activity) {
        return PlayGames.getGamesSignInClient(activity);
    }

    @NonNull
    @Override
    public String getSocialId() {
        MRGSLog.function();
        return "google_play_games";
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(Collections.emptyList(), callback);
    }

    @Override
    public void login(List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // With no activity available, the callback fails at once with activityNotAttached and no
        // sign-in client is created.
        Activity activity = getLastUsedActivity();
        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
            return;
        }

        login(activity, scopes, callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(activity, Collections.emptyList(), callback);
    }

    @Override
    public void login(@NonNull Activity activity, List<String> scopes,
                      @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // Checking authentication first keeps an already signed-in player from seeing the sign-in
        // UI; both branches end in getCurrentUser through LoginCallbackProxy, so the caller gets
        // the same credentials either way.
        getSignInClient(activity)
                .isAuthenticated()
                .addOnSuccessListener(result -> {
                    if (result.isAuthenticated()) {
                        // Nothing to do -> User already logged in
                        getCurrentUser(new LoginCallbackProxy(this, callback));
                    } else {
                        // Request an explicit sign-in
                        loginInternal(activity, callback);
                    }
                })
                .addOnFailureListener(ex -> {
                    // A failure with a null or empty message gets a fixed text, so the error
                    // always carries a description.
                    final String message = ex.getMessage();
                    callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message)
                            ? "Couldn't login."
                            : message));
                });
    }

    /**
     * Opens the explicit sign-in. A completed task whose result is not authenticated becomes
     * notLoggedIn, while a failed task becomes apiError, so callers can tell the two apart.
     */
    private void loginInternal(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        getSignInClient(activity)
                .signIn()
                .addOnSuccessListener(result -> {
                    if (result.isAuthenticated()) {
                        getCurrentUser(new LoginCallbackProxy(this, callback));
                    } else {
                        // sign-in failed
                        callback.onError(AuthErrors.notLoggedIn());
                    }
                })
                .addOnFailureListener(ex -> {
                    String message = ex.getMessage();
                    callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message)
                            ? "Couldn't login."
                            : message));
                });
    }

    void sendUserInfoToMRGS(@NonNull MRGSCredentials credentials) {
        // The bundle combines user fields tagged "google_games" with the access token fields.
        // Example: stored ID "A", credentials for "B": onLogin fires and "B" is stored; a second
        // call with "B" only sends the user info.
        Bundle bundle = AuthUtils.toBundle("google_games", credentials.getUser());
        bundle.putAll(AuthUtils.toBundle(credentials.getAccessToken()));
        // onLogin fires only for a user different from the stored one (none after logout). User
        // info is sent every time.
        final String currentUserId = storage.getUserId();
        if (currentUserId == null
                || !currentUserId.equals(credentials.getUserId())) {
            MRGSSocial.onLogin("google_games");
            storage.setUserId(credentials.getUserId());
        }
        MRGSSocial.setUserInfo(bundle);
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // Only the stored ID is cleared, so the next login of any user raises onLogin again; an
        // empty string is not null but differs from any real ID, so the comparison still triggers.
        // The sign-in client's session and the stored login flag are not touched.
        storage.setUserId("");
        MRGSLog.d("To logout: settings->Google->Settings for Google apps->Play Games->Sign in accounts");
    }

    @Override
    public boolean isLoggedIn() {
        // Has to answer synchronously. On the main thread it cannot block, because Tasks.await
        // throws there, so it only reads a result that is already complete; elsewhere it waits up
        // to 350 ms. With no activity it returns false and leaves the stored flag unchanged.
        MRGSLog.function();
        Activity activity = getLastUsedActivity();
        if (activity == null) {
            MRGSLog.d("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            return false;
        }

        return  MRGSThreadUtil.isMainThread()
                ? isLoggedInCache(activity)
                : isLoggedInBlock(activity);
    }

    /*
    Reads the already available result of the authentication check without waiting for it;
    if it is not ready yet, falls back to the last stored state.
    */
    private boolean isLoggedInCache(@NonNull Activity activity) {
        try {
            // isAuthenticated starts a new task, and getResult throws while that task is still
            // incomplete; that exception is caught here, and the stored flag is returned instead.
            final boolean loggedIn = getSignInClient(activity).isAuthenticated().getResult()
                    .isAuthenticated();
            storage.setLoggedIn(loggedIn);
            return loggedIn;
        } catch (Exception ignored) {
            MRGSLog.d("MRGSGoogleGames isLoggedInCache failed, cause: " + ignored);
        }
        // Last flag written by any check in this class; it is set only when a check actually
        // produced an answer.
        return storage.getLastLoggedIn();
    }

    /*
    A simple version of isLoggedIn with blocking on transferred activity for no more than permissible
    time
    */
    private boolean isLoggedInBlock(@NonNull Activity activity) {
        try {
            // Tasks.await throws on timeout or when the task fails; either way control reaches the
            // stored-flag fallback below.
            final AuthenticationResult result =
                    Tasks.await(getSignInClient(activity).isAuthenticated(),
                            350, TimeUnit.MILLISECONDS);
            storage.setLoggedIn(result.isAuthenticated());
            return result.isAuthenticated();
        } catch (Exception ignored) {
            MRGSLog.d("MRGSGoogleGames isLoggedInBlock failed, cause: " + ignored);
        }
        return storage.getLastLoggedIn();
    }

    /**
     * The callback-based check used by the other methods. Only a successful answer is stored; a
     * failure reports false but keeps the previous stored flag, so later synchronous checks still
     * fall back to the last real answer.
     */
    void isLoggedIn(@NonNull Consumer<Boolean> callback) {
        Preconditions.checkNotNull(callback, "Callback cannot be null.");
        Activity activity = getLastUsedActivity();
        if (activity == null) {
            MRGSLog.d("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            callback.accept(false);
        } else {
            getSignInClient(activity)
                    .isAuthenticated()
                    .addOnSuccessListener(result -> {
                        storage.setLoggedIn(result.isAuthenticated());
                        callback.accept(result.isAuthenticated());
                    })
                    .addOnFailureListener((ex) -> {
                        MRGSLog.d("MRGSGoogleGames isLoggedIn(callback) failed, cause: " + ex);
                        callback.accept(false);
                    });
        }
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        // External logout is not supported; the listener is dropped and only a log line is
        // written.
        MRGSLog.d("MRGSGoogleGames#setOnExternalLogoutListener not supported.");
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        // Checking login first gives a signed-out caller notLoggedIn rather than a players-client
        // error.
        isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(AuthErrors.notLoggedIn());
                return;
            }

            // The activity is looked up again inside the callback, because the check completes
            // later and the earlier reference may no longer be current.
            Activity activity = getLastUsedActivity();
            if (activity == null) {
                callback.onError(AuthErrors.activityNotAttached());
                return;
            }

            PlayGames.getPlayersClient(activity)
                    .getCurrentPlayer()
                    .addOnSuccessListener(player ->
                            callback.onSuccess(GooglePlayUtils.toMRGSUser(player)))
                    .addOnFailureListener(ex -> {
                        String message = ex.getMessage();
                        callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message)
                                ? "Couldn't retrieve current player."
                                : message));
                    });
        });
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // The activity is fetched before the login check and reused for the server-side request.
        Activity activity = getLastUsedActivity();
        if (activity == null) {
            callback.accept(null, AuthErrors.activityNotAttached());
            return;
        }
        isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.accept(null, AuthErrors.notLoggedIn());
                return;
            }
            // The client ID from settings identifies the server that will redeem the code; false
            // asks not to force a new refresh token. The returned server auth code is stored as
            // the token's access token.
            getSignInClient(activity)
                    .requestServerSideAccess(settings.getClientId(), false)
                    .addOnSuccessListener(authCode ->
                            callback.accept(AuthToken.builder(getSocialId())
                                    .withAccessToken(authCode)
                                    .build(), null))
                    .addOnFailureListener(ex -> {
                        String message = ex.getMessage();
                        callback.accept(null, AuthErrors.apiError(MRGSStringUtils.isEmpty(message)
                                ? "Couldn't retrieve a server auth code."
                                : message));
                    });
        });

    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        // Delegates with zero width and height.
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int w, int h,
                              @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(user, "MRGSUser cannot be null");
        Preconditions.checkNotNull(callback, "MRGSAvatarCallback cannot be null");
        // ImageManager must be called on the main thread, so loading is posted there whatever
        // thread calls this.
        MRGSThreadUtil.runOnUiThread(() -> loadAvatar(user, callback));

    }

    /**
     * Fails through the callback when the app context is missing or the user has no avatar URL, so
     * Uri.parse never gets an empty string; otherwise ImageManager loads the URL and the listener
     * turns a non-null drawable into a bitmap.
     */
    private void loadAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        final Context appContext = MRGService.getAppContext();
        if (appContext == null) {
            callback.onError(AuthErrors.apiError("AppContext not set"));
            return;
        }
        String avatarUrl = user.getAvatarUrl();
        if (MRGSStringUtils.isEmpty(avatarUrl)) {
            callback.onError(AuthErrors.apiError("avatar uri is empty"));
            return;
        }
        ImageManager.OnImageLoadedListener listener =
                (uri, drawable, isRequestedDrawable) -> {
                    // A null drawable means the image could not be loaded, so it becomes an error
                    // instead of being converted.
                    if (drawable == null) {
                        callback.onError(AuthErrors.apiError("Couldn't retrieve avatar."));
                        return;
                    }
                    callback.onSuccess(GooglePlayUtils.toBitmap(drawable));
                };

        ImageManager.create(appContext)
                .loadImage(listener, Uri.parse(avatarUrl));
    }

    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        // A new wrapper is built on each call, so no achievements state is kept in this class.
        return new GooglePlayGamesAchievements(this);
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        // Like achievements, a fresh wrapper per call sharing this instance's activity lookup and
        // login checks.
        return new GooglePlayGamesLeaderBoards(this);
    }
}
