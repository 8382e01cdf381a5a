/*
 * Fetches one profile by id, mapped by Graph.user into an MRGSUser.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;

import com.facebook.HttpMethod;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.internal.Token;

/**
 * A Facebook user's profile by id; answers on a background thread.
 */
public final class UserRequest {
    private final Token token;
    private final String userId;

    public UserRequest(@NonNull Token token, @NonNull String userId) {
        this.token = token;
        this.userId = userId;
    }

    public void execute(@NonNull UserRequestCallback callback) {
        // userId is used as the Graph path itself, with fields limited to USER_FIELDS.
        Graph.call(token.getAccessToken(), userId, Graph.params("fields", Graph.USER_FIELDS), HttpMethod.GET,
                json -> callback.onSuccess(Graph.user(json)), callback::onError);
    }

    /**
     * Invoked on Graph's background thread; callers decide whether to move it to the UI thread.
     */
    public interface UserRequestCallback {
        void onSuccess(@NonNull MRGSUser user);

        void onError(@NonNull MRGSError error);
    }
}
