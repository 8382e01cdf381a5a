/*
 * Completes a login once the user-info request finishes: success builds Facebook credentials from
 * the held token plus the fetched user, failure forwards the error, both on the UI thread.
 */
package games.my.mrgs.authentication.facebook.internal.cloud;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.utils.MRGSThreadUtil;

public class UserInfoInterceptor implements MRGSAuthentication.UserCallback {
  /**
   * Token obtained earlier in login; it is attached to credentials only once the user request
   * succeeds.
   */
  private final MRGSAccessToken accessToken;
  private final MRGSLoginCallback callback;

  UserInfoInterceptor(@NonNull MRGSAccessToken accessToken, @NonNull MRGSLoginCallback callback) {
    this.accessToken = accessToken;
    this.callback = callback;
  }

  @Override
  public void onSuccess(@NonNull MRGSUser user) {
    // Must equal FacebookCloud.getSocialId.
    Credentials credentials = new Credentials("facebook");
    credentials.setAccessToken(accessToken);
    // The user id comes from the fetched user, not from the token.
    credentials.setUserId(user.getUserId());
    credentials.setUser(user);

    MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(credentials));
  }

  @Override
  public void onError(@NonNull MRGSError error) {
    // Errors pass through unchanged.
    MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
  }
}
