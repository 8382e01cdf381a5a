/*
 * Adapts the user callback of a Google Play Games login into the caller's login callback. On
 * success it fetches an access token, packs the user and token into credentials, reports them to
 * MRGS and then notifies the caller. Every result reaches the caller on the UI thread.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.utils.MRGSThreadUtil;

final class LoginCallbackProxy implements MRGSAuthentication.UserCallback {

    @NonNull
    private final GooglePlayGamesImpl authentication;
    @NonNull
    private final MRGSLoginCallback callback;

    LoginCallbackProxy(@NonNull final GooglePlayGamesImpl authentication, @NonNull final MRGSLoginCallback callback) {
        this.authentication = authentication;
        this.callback = callback;
    }


    @Override
    public void onSuccess(@NonNull MRGSUser user) {
        // The token is fetched only after the user is known. A token error goes through onError,
        // so the caller sees that failure on the UI thread too.
        authentication.getAccessToken((accessToken, error) -> {
            if (error != null) {
                onError(error);
                return;
            }

            final String socialId = authentication.getSocialId();
            final Credentials credentials = new Credentials(socialId);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            credentials.setAccessToken(accessToken);

            // Credentials are reported to MRGS before the caller's success callback is posted.
            authentication.sendUserInfoToMRGS(credentials);
            MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(credentials));
        });
    }

    @Override
    public void onError(@NonNull MRGSError error) {
        MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
    }
}
