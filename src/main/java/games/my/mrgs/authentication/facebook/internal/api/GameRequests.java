/*
 * Reads me/apprequests and passes the received requests on as an MRGSList built from the raw data
 * array.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.facebook.HttpMethod;

import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.utils.MRGSJson;

/**
 * The game requests the player has received, as Graph gives them (id, from, to, message...);
 * answers on a background thread.
 */
public final class GameRequests {
    private final Token token;

    public GameRequests(@NonNull Token token) {
        this.token = token;
    }

    public void execute(@NonNull MRGSSocial.GameRequestCallback callback) {
        // The data array is serialized back to text and parsed by MRGSJson.listWithString, so each
        // entry keeps every field Graph sent. A response without data throws JSONException and
        // goes to onError.
        Graph.call(token.getAccessToken(), "me/apprequests", new Bundle(), HttpMethod.GET,
                json -> callback.onSuccess(MRGSJson.listWithString(json.getJSONArray("data").toString())), callback::onError);
    }
}
