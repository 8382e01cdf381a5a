/*
 * Implements MRGSFacebook for cloud play on the Facebook SDK. login runs
 * CloudGameLoginHandler.init with up to three tries, then reads the SDK's current AccessToken and
 * fetches the current user. Every other call first checks isLoggedIn, turns that AccessToken into
 * a Token through TokenUtils and hands it to one request class from the api package; those answer
 * on a background thread, and most results here are then posted to the UI thread. The only
 * instance state is the retry counter and the current user cached by getCurrentUser.
 */
package games.my.mrgs.authentication.facebook.internal.cloud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;
import com.facebook.share.model.GameRequestContent;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.FBDiagnostic;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.api.AvatarRequest;
import games.my.mrgs.authentication.facebook.internal.api.DeleteGameRequest;
import games.my.mrgs.authentication.facebook.internal.api.FriendsRequest;
import games.my.mrgs.authentication.facebook.internal.api.GameRequests;
import games.my.mrgs.authentication.facebook.internal.api.UserRequest;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Facebook login for cloud play. Most calls use the SDK's current AccessToken and report a
 * not-logged-in error when it is missing or expired.
 */
public final class FacebookCloud extends MRGSFacebook {
  private static final String TAG = "FacebookCloud";

  /**
   * Counts failed CloudGameLoginHandler.init calls of the running login. The retry loop in login
   * stops once it reaches 3.
   */
  private int currentTry = 0;

  /**
   * Filled by the first successful getCurrentUser and then returned without another request.
   */
  @Nullable
  private MRGSUser currentUser = null;

  /**
   * MRGSFacebookModule creates this only on the FACEBOOK_CLOUD platform, and creating it marks the
   * diagnostic as initialized.
   */
  public FacebookCloud() {
    MRGSIntegrationCheck.getDiagnosticInfo(FBDiagnostic.class).initialized();
  }

  @Override
  public void login(@NonNull final MRGSLoginCallback callback) {
    MRGSLog.function();
    // Delegates with an empty permission list to the overload that finds the current activity.
    this.login(Collections.<String> emptyList(), callback);
  }

  @Override
  public void login(final List<String> permissions, @NonNull final MRGSLoginCallback callback) {
    MRGSLog.function();

    // The activity comes from MRGService; when none is attached, login ends with an API error
    // before any SDK call.
    Activity currentActivity = MRGService.getInstance().getCurrentActivity();
    if (currentActivity == null) {
      String error = "Current activity can't be null for FacebookCloud login!";
      MRGSLog.d(error);
      callback.onError(AuthErrors.apiError(error));
      return;
    }

    login(currentActivity, permissions, callback);
  }

  @Override
  public void login(@NonNull final Activity activity, @NonNull final MRGSLoginCallback callback) {
    MRGSLog.function();
    this.login(activity, Collections.<String> emptyList(), callback);
  }

  @Override
  public void login(@NonNull final Activity activity, final List<String> permissions, @NonNull final MRGSLoginCallback callback) {
    MRGSLog.function();

    // Retries init with a longer timeout after each FacebookException. After the third failure the
    // error goes to the callback and login ends. Each login gets its own three tries.
    currentTry = 0;
    // The loop runs only while isRunningInCloud reports false; when it already reports true, init
    // is skipped and the token check below decides the outcome.
    while (!CloudGameLoginHandler.isRunningInCloud() && currentTry < 3) {
      // 60, 120, 180
      int timeOut = 60 + 60 * currentTry;

      try {
        CloudGameLoginHandler.init(activity, timeOut);
      } catch (FacebookException ex) {
        ++currentTry;
        // Failures before the third are only logged. The caller hears only about the last one.
        if (currentTry < 3) {
          MRGSLog.d(TAG + " login failed, step: " + currentTry);
          MRGSLog.d(TAG + " login failed: " + ex);
          continue;
        }
        MRGSLog.d(TAG + " login failed: " + ex);
        String message = ex.getMessage();
        // Uses a fixed text when the exception has no message, so the reported error is never
        // empty.
        callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Unknown error" : message));
        return;
      }
    }

    // After the loop, the SDK token decides the outcome. With no token the not-logged-in error is
    // passed on. Otherwise the user is fetched and wrapped into credentials by
    // UserInfoInterceptor.
    getAccessToken(((accessToken, error) -> {
      if (accessToken != null) {
        // getCurrentUser returns the cached user when there is one, so a second login reports the
        // first user without another request.
        getCurrentUser(new UserInfoInterceptor(accessToken, callback));
      } else {
        callback.onError(error);
      }
    }));
  }

  /**
   * Does nothing and leaves the SDK token in place, so isLoggedIn keeps reporting true until that
   * token expires.
   */
  @Override
  public void logout() {
    MRGSLog.function();
    MRGSLog.d(TAG + " logout not supported.");
  }

  @Override
  public boolean isLoggedIn() {
    MRGSLog.function();
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    // True only with a current, unexpired SDK token; every guarded call below relies on this
    // check.
    return accessToken != null && !accessToken.isExpired();
  }

  @Override
  public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener onExternalLogoutListener) {
    MRGSLog.function();
    // The listener is discarded; this class never reports an external logout.
    MRGSLog.d(TAG + " setOnExternalLogoutListener not supported.");
  }

  /**
   * Synchronous form of the callback variant below. Returns null instead of an error when there is
   * no token.
   */
  public MRGSAccessToken getAccessToken() {
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    if (accessToken == null) {
      return null;
    }
    // Expiry goes from milliseconds to whole seconds by integer division, e.g. 90,500 ms becomes
    // 90. Permissions are copied into a new list.
    return AuthToken.builder(getSocialId()).withAccessToken(accessToken.getToken()).withExpirationDate(accessToken.getExpires().getTime() / 1000).withGrantedScopes(new ArrayList<>(accessToken.getPermissions())).build();
  }

  @Override
  public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
    MRGSLog.function();
    Preconditions.checkNotNull(callback, "callback cannot be null.");

    // Only a missing token is an error here. An expired token is still returned, whereas
    // isLoggedIn rejects it.
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    if (accessToken == null) {
      String error = TAG + " getCurrentUser failed: User not logged in";
      MRGSLog.d(error);
      callback.accept(null, AuthErrors.notLoggedIn());
      return;
    }

    // Exactly one argument is non-null: success passes (token, null), and failure passes (null,
    // error).
    callback.accept(AuthToken.builder(getSocialId()).withAccessToken(accessToken.getToken()).withExpirationDate(accessToken.getExpires().getTime() / 1000).withGrantedScopes(new ArrayList<>(accessToken.getPermissions())).build(), null);
  }

  @Override
  public void getCurrentUser(@NonNull final MRGSAuthentication.UserCallback callback) {
    MRGSLog.function();
    Preconditions.checkNotNull(callback, "UserCallback cannot be null");

    // Rejects both a missing and an expired token before the cache is looked at.
    if (!isLoggedIn()) {
      String error = TAG + " getCurrentUser failed: User not logged in";
      MRGSLog.d(error);
      callback.onError(AuthErrors.notLoggedIn());
      return;
    }

    // Cached user wins even if the token has changed since it was stored.
    if (currentUser != null) {
      callback.onSuccess(currentUser);
      return;
    }

    // Not null here because isLoggedIn passed above.
    AccessToken accessToken = AccessToken.getCurrentAccessToken();

    // The profile is requested for the SDK token's own user id.
    new UserRequest(TokenUtils.from(accessToken), accessToken.getUserId()).execute(new UserRequest.UserRequestCallback() {
      @Override
      public void onSuccess(@NonNull final MRGSUser user) {
        MRGSLog.d(TAG + " getCurrentUser success: " + user);
        // The cache is written from the request's background thread.
        currentUser = user;
        // Runs before the caller's callback, so user info is handed to MRGSSocial first.
        sendUserInfoToMRGS(user);
        // Unlike the avatar and friends results, this callback is not posted to the UI thread.
        callback.onSuccess(user);
      }

      @Override
      public void onError(@NonNull final MRGSError exception) {
        MRGSLog.d(TAG + " getCurrentUser failed: " + exception);
        callback.onError(exception);
      }
    });
  }

  /**
   * Joins the user bundle with the token bundle. The token part is added only when a current token
   * exists.
   */
  private void sendUserInfoToMRGS(@NonNull MRGSUser user) {
    MRGSLog.function();
    getAccessToken((accessToken, error) -> {
      // The callback form of getAccessToken runs synchronously, so the bundle is built and sent in
      // this same call.
      Bundle userInfo = AuthUtils.toBundle(getSocialId(), user);
      if (accessToken != null) {
        userInfo.putAll(AuthUtils.toBundle(accessToken));
      }
      MRGSSocial.setUserInfo(userInfo);
    });
  }

  @Override
  public void getUserAvatar(@NonNull MRGSUser user, @NonNull final MRGSAvatarCallback callback) {
    MRGSLog.function();
    Preconditions.checkNotNull(callback, "MRGSAvatarCallback cannot be null.");

    // Same guard as the other calls, so an expired token gives notLoggedIn before any request.
    if (!isLoggedIn()) {
      String error = TAG + " getCurrentUser failed: User not logged in";
      MRGSLog.d(error);
      callback.onError(AuthErrors.notLoggedIn());
      return;
    }
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    Token token = TokenUtils.from(accessToken);

    // The avatar request needs the token's isGameLogin flag, so the token is read after the login
    // check.
    getUserAvatar(new AvatarRequest(user.getUserId(), token.isGameLogin()), callback);
  }

  @Override
  public void getUserAvatar(@NonNull MRGSUser mrgsUser, int width, int height, @NonNull final MRGSAvatarCallback callback) {
    MRGSLog.function();
    Preconditions.checkNotNull(callback, "MRGSAvatarCallback cannot be null.");

    if (!isLoggedIn()) {
      String error = TAG + " getCurrentUser failed: User not logged in";
      MRGSLog.d(error);
      callback.onError(AuthErrors.notLoggedIn());
      return;
    }
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    Token token = TokenUtils.from(accessToken);

    // A width or height that is not positive makes AvatarRequest fall back to the large type, just
    // like the unsized form.
    getUserAvatar(new AvatarRequest(mrgsUser.getUserId(), width, height, token.isGameLogin()), callback);
  }

  /**
   * Both outcomes are posted to the UI thread whatever thread the request answers on.
   */
  private void getUserAvatar(AvatarRequest request, final MRGSAvatarCallback callback) {
    request.execute(new MRGSAvatarCallback() {
      @Override
      public void onSuccess(@NonNull final Bitmap avatar) {
        MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(avatar));
      }

      @Override
      public void onError(@NonNull final MRGSError exception) {
        MRGSThreadUtil.runOnUiThread(() -> callback.onError(exception));
      }
    });
  }

  /**
   * Unlike the friends and avatar calls, results here are passed on without posting to the UI
   * thread.
   */
  @Override
  public void getUserWithId(@NonNull String userId, @NonNull final MRGSAuthentication.UserCallback callback) {
    MRGSLog.function();

    Preconditions.checkStringNotEmpty(userId, "userId cannot be null or empty.");
    Preconditions.checkNotNull(callback, "UserCallback cannot be null.");

    if (!isLoggedIn()) {
      callback.onError(AuthErrors.notLoggedIn());
      return;
    }

    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    // The caller's token is sent for any requested id; failures from Graph are passed on as they
    // come.
    new UserRequest(TokenUtils.from(accessToken), userId).execute(new UserRequest.UserRequestCallback() {
      @Override
      public void onSuccess(@NonNull final MRGSUser user) {
        callback.onSuccess(user);
      }

      @Override
      public void onError(@NonNull final MRGSError exception) {
        callback.onError(exception);
      }
    });

  }

  /**
   * Built on getFriends. Ids that are not among the friends are left out without an error, and the
   * result follows the friends list order, not userIds.
   */
  @Override
  public void getUsersWithId(@NonNull List<String> userIds, @NonNull final games.my.mrgs.authentication.MRGSSocial.FriendsCallback callback) {
    MRGSLog.function();

    Preconditions.checkNotNull(callback, "userIds cannot be null.");
    Preconditions.checkNotNull(callback, "UserCallback cannot be null.");

    if (!isLoggedIn()) {
      callback.onError(AuthErrors.notLoggedIn());
      return;
    }

    // Issues one friends request per call. The friends callback already runs on the UI thread, so
    // the filtered result arrives there too.
    getFriends(new games.my.mrgs.authentication.MRGSSocial.FriendsCallback() {
      @Override
      public void onSuccess(@NonNull final List<MRGSUser> friends) {
        // Sized for the best case where every id is found.
        List<MRGSUser> result = new ArrayList<>(userIds.size());
        for (MRGSUser friend : friends) {
          // List.contains is a linear scan per friend.
          if (userIds.contains(friend.getUserId())) {
            result.add(friend);
          }
        }
        // If no id matches, an empty list is reported as success.
        callback.onSuccess(result);
      }

      @Override
      public void onError(@NonNull final MRGSError exception) {
        callback.onError(exception);
      }
    });
  }

  @Override
  public void getFriends(@NonNull final games.my.mrgs.authentication.MRGSSocial.FriendsCallback callback) {
    MRGSLog.function();

    Preconditions.checkNotNull(callback, "UserCallback cannot be null.");

    if (!isLoggedIn()) {
      callback.onError(AuthErrors.notLoggedIn());
      return;
    }

    // Not null, because isLoggedIn has just passed.
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    new FriendsRequest(TokenUtils.from(accessToken)).execute(new FriendsRequest.FriendsRequestCallback() {
      @Override
      public void onSuccess(List<MRGSUser> friends) {
        MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(friends));
      }

      @Override
      public void onError(MRGSError exception) {
        MRGSThreadUtil.runOnUiThread(() -> callback.onError(exception));
      }
    });

  }

  /**
   * An empty recipient list is passed on to the dialog.
   */
  @Override
  public void sendGameRequest(final String title, final String message, final boolean onlyNonApp, @NonNull final games.my.mrgs.authentication.MRGSSocial.GameRequestResultCallback callback) {
    sendGameRequest(title, message, onlyNonApp, Collections.<String> emptyList(), callback);
  }

  @Override
  public void sendGameRequest(final String title, final String message, final boolean onlyNonApp, final List<String> recipientIds, @NonNull final games.my.mrgs.authentication.MRGSSocial.GameRequestResultCallback callback) {
    MRGSLog.function();
    Preconditions.checkNotNull(callback, "GameRequestResultCallback cannot be null.");

    // Needs a live activity to show the dialog; without one the callback gets an API error.
    Activity currentActivity = MRGService.getInstance().getCurrentActivity();
    if (currentActivity == null) {
      callback.onError(AuthErrors.apiError("No activity attached"));
      return;
    }

    // The dialog is attached to the current activity, and its three outcomes reach the caller only
    // through the registered callback.
    final GameRequestDialog dialog = new GameRequestDialog(currentActivity);
    dialog.registerCallback(CallbackManager.Factory.create(), new FacebookCallback<GameRequestDialog.Result>() {
      @Override
      public void onSuccess(GameRequestDialog.Result result) {
        // Success carries the request id and the recipient ids from the dialog result.
        MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(result.getRequestId(), result.getRequestRecipients()));
      }

      @Override
      public void onCancel() {
        // A cancel becomes the canceled error, which is kept apart from API errors.
        MRGSThreadUtil.runOnUiThread(() -> callback.onError(AuthErrors.canceled()));
      }

      @Override
      public void onError(FacebookException e) {
        // Only the exception message is kept in the API error.
        MRGSThreadUtil.runOnUiThread(() -> callback.onError(AuthErrors.apiError(e.getMessage())));
      }
    });
    // Always sent as an INVITE. onlyNonApp picks APP_NON_USERS, otherwise APP_USERS.
    dialog.show(new GameRequestContent.Builder().setTitle(title).setMessage(message).setActionType(GameRequestContent.ActionType.INVITE).setRecipients(recipientIds).setFilters(onlyNonApp ? GameRequestContent.Filters.APP_NON_USERS : GameRequestContent.Filters.APP_USERS).build());
  }

  @Override
  public void getGameRequests(@NonNull final games.my.mrgs.authentication.MRGSSocial.GameRequestCallback callback) {
    MRGSLog.function();
    Preconditions.checkNotNull(callback, "GameRequestCallback cannot be null.");

    if (!isLoggedIn()) {
      callback.onError(AuthErrors.notLoggedIn());
      return;
    }

    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    new GameRequests(TokenUtils.from(accessToken)).execute(new games.my.mrgs.authentication.MRGSSocial.GameRequestCallback() {
      @Override
      public void onSuccess(@NonNull final MRGSList gameRequests) {
        // The list from GameRequests is passed on unchanged, posted to the UI thread.
        MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(gameRequests));
      }

      @Override
      public void onError(@NonNull final MRGSError exception) {
        MRGSThreadUtil.runOnUiThread(() -> callback.onError(exception));
      }
    });
  }

  @Override
  public void deleteGameRequest(@NonNull String requestId, @NonNull final games.my.mrgs.authentication.MRGSSocial.GameRequestDeleteCallback callback) {
    MRGSLog.function();
    // The empty-id check runs before the login check, so a bad id fails even when logged out.
    Preconditions.checkStringNotEmpty(requestId, "requestId cannot be null or empty.");
    Preconditions.checkNotNull(callback, "GameRequestDeleteCallback cannot be null.");

    if (!isLoggedIn()) {
      callback.onError(AuthErrors.notLoggedIn());
      return;
    }

    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    new DeleteGameRequest(TokenUtils.from(accessToken), requestId).execute(new games.my.mrgs.authentication.MRGSSocial.GameRequestDeleteCallback() {
      @Override
      public void onSuccess() {
        // Success carries no data; only the completion is posted to the UI thread.
        MRGSThreadUtil.runOnUiThread(callback::onSuccess);
      }

      @Override
      public void onError(@NonNull final MRGSError exception) {
        MRGSThreadUtil.runOnUiThread(() -> callback.onError(exception));
      }
    });
  }

  /**
   * Same literal is used by UserInfoInterceptor for its Credentials, so the two must match.
   */
  @NonNull
  @Override
  public String getSocialId() {
    return "facebook";
  }
}
