package games.my.mrgs.authentication.facebook.internal.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.HttpMethod;

import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.internal.AuthErrors;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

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
        this(userId, 0, 0, isGameLogin);
    }

    public AvatarRequest(@NonNull String userId, int width, int height, boolean isGameLogin) {
        this.userId = userId;
        this.width = width;
        this.height = height;
        this.isGameLogin = isGameLogin;
    }

    public void execute(@NonNull MRGSAvatarCallback callback) {
        final boolean sized = width > 0 && height > 0;
        final Bundle params = Graph.params("redirect", "false");
        if (sized) {
            params.putString("width", String.valueOf(width));
            params.putString("height", String.valueOf(height));
        } else {
            params.putString("type", "large");
        }
        final AccessToken current = AccessToken.getCurrentAccessToken();
        Graph.call(isGameLogin && current != null ? current.getToken() : null, userId + "/picture", params, HttpMethod.GET, json -> {
            try (InputStream in = new URL(json.getJSONObject("data").optString("url")).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    throw new IOException("Avatar is not an image.");
                }
                callback.onSuccess(sized ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap);
            } catch (IOException e) {
                callback.onError(AuthErrors.apiError(e.getMessage()));
            }
        }, callback::onError);
    }
}
