/*
 * Shared helper for all Graph requests in this package. call adds the token to the bundle, runs
 * the request blocking inside a background task and sends either the parsed answer or one API
 * error to the caller. params builds a one-entry bundle, and user maps a profile object to an
 * MRGSUser. Both callbacks are always invoked on the background thread.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one Graph API call on a background thread; the answer or the error comes on that thread.
 */
final class Graph {
    /**
     * picture makes Graph return a nested picture.data.url, which user() reads.
     */
    static final String USER_FIELDS = "id,name,first_name,last_name,middle_name,picture";

    /**
     * Lets answer handlers throw JSONException so that call can turn a malformed response into
     * onError.
     */
    interface Answer {
        void accept(@NonNull JSONObject json) throws JSONException;
    }

    private Graph() {
    }

    static void call(@Nullable String accessToken, @NonNull String path, @NonNull Bundle params, @NonNull HttpMethod method,
                     @NonNull Answer answer, @NonNull Consumer<MRGSError> onError) {
        // The token is written into the caller's own bundle; a null token means the request
        // carries no access_token, as with a plain user's avatar.
        if (accessToken != null) {
            params.putString("access_token", accessToken);
        }
        MRGSThreadUtil.invokeInBackground(() -> {
            // executeAndWait blocks until the response arrives, which is why it runs inside
            // invokeInBackground.
            final GraphResponse response = new GraphRequest(null, path, params, method).executeAndWait();
            final FacebookRequestError error = response.getError();
            // A Graph error wins: answer is never called then, and only the error message is kept.
            if (error != null) {
                onError.accept(AuthErrors.apiError(error.getErrorMessage()));
                return;
            }
            try {
                // Only JSONException is turned into onError here; any other exception thrown by
                // answer is not caught.
                answer.accept(response.getJSONObject());
            } catch (JSONException e) {
                onError.accept(AuthErrors.apiError(e.getMessage()));
            }
        });
    }

    @NonNull
    static Bundle params(@NonNull String key, @NonNull String value) {
        final Bundle params = new Bundle();
        params.putString(key, value);
        return params;
    }

    @NonNull
    static MRGSUser user(@NonNull JSONObject json) throws JSONException {
        // picture is optional. Without it, or without picture.data, the avatar URL becomes an
        // empty string.
        final JSONObject picture = json.has("picture") ? json.getJSONObject("picture").optJSONObject("data") : null;
        // id is required, since getString throws without it; the name parts fall back to
        // optString's empty string.
        return AuthUser.builder(json.getString("id"), "facebook")
                .withFullName(json.optString("name"))
                .withFirstName(json.optString("first_name"))
                .withLastName(json.optString("last_name"))
                .withMiddleName(json.optString("middle_name"))
                .withAvatarUrl(picture != null ? picture.optString("url") : "")
                .build();
    }
}
