/*
 * Fetches a user's profile picture through Graph.call and loads it as a bitmap. The request is
 * either sized by width and height or asks for the "large" type. It carries a token only for game
 * logins.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.HttpMethod;

import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthUtils;

import java.io.IOException;

/**
 * A user's profile picture; answers on a background thread. A plain Facebook id's picture is
 * public; a game login's ids are scoped to the gaming graph, so their picture is asked with the
 * player's token.
 */
public final class AvatarRequest {
    private final String userId;
    private final int width;
    private final int height;
    private final boolean isGameLogin;

    public AvatarRequest(@NonNull String userId, boolean isGameLogin) {
        // Width and height of 0 mean no size, so execute asks for type=large instead.
        this(userId, 0, 0, isGameLogin);
    }

    public AvatarRequest(@NonNull String userId, int width, int height, boolean isGameLogin) {
        this.userId = userId;
        this.width = width;
        this.height = height;
        this.isGameLogin = isGameLogin;
    }

    public void execute(@NonNull MRGSAvatarCallback callback) {
        // Both sides must be positive; for example 200x0 is treated as unsized and falls back to
        // type=large.
        final boolean sized = width > 0 && height > 0;
        // redirect=false makes Graph answer with JSON holding data.url instead of the image
        // itself; the success handler reads that URL.
        final Bundle params = Graph.params("redirect", "false");
        if (sized) {
            params.putString("width", String.valueOf(width));
            params.putString("height", String.valueOf(height));
        } else {
            params.putString("type", "large");
        }
        final AccessToken current = AccessToken.getCurrentAccessToken();
        // A token is sent only for a game login that has a current SDK token; otherwise null is
        // passed, and Graph.call then adds no access_token.
        Graph.call(isGameLogin && current != null ? current.getToken() : null, userId + "/picture", params, HttpMethod.GET, json -> {
            try {
                // loadAvatar also gets the requested size, 0x0 for the unsized form. An
                // IOException from loading becomes an API error, while a missing data object
                // throws JSONException, which Graph.call turns into onError.
                callback.onSuccess(AuthUtils.loadAvatar(json.getJSONObject("data").optString("url"), width, height));
            } catch (IOException e) {
                callback.onError(AuthErrors.apiError(e.getMessage()));
            }
        }, callback::onError);
    }
}
