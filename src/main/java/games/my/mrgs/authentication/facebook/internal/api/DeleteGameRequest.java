/*
 * Sends a DELETE for one received game request through Graph.call. The result becomes onSuccess or
 * an API error naming the request id.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.facebook.HttpMethod;

import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.internal.AuthErrors;

/**
 * Deletes a game request the player has received; answers on a background thread.
 */
public final class DeleteGameRequest {
    private final Token token;
    private final String requestId;

    public DeleteGameRequest(@NonNull Token token, @NonNull String requestId) {
        this.token = token;
        this.requestId = requestId;
    }

    public void execute(@NonNull MRGSSocial.GameRequestDeleteCallback callback) {
        // The request id is the whole path, and the bundle starts empty, so its only parameter is
        // the access_token that Graph.call adds.
        Graph.call(token.getAccessToken(), requestId, new Bundle(), HttpMethod.DELETE, json -> {
            // A missing success field counts as failure, because optBoolean defaults to false.
            if (json.optBoolean("success")) {
                callback.onSuccess();
            } else {
                callback.onError(AuthErrors.apiError("Game request " + requestId + " was not deleted."));
            }
        }, callback::onError);
    }
}
