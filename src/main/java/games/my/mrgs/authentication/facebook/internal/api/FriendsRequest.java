/*
 * Lists the player's friends from me/friends, mapping each entry with Graph.user into an MRGSUser.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;

import com.facebook.HttpMethod;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.internal.Token;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The player's friends; answers on a background thread.
 */
public final class FriendsRequest {
    private final Token token;

    public FriendsRequest(@NonNull Token token) {
        this.token = token;
    }

    public void execute(@NonNull FriendsRequestCallback callback) {
        // Only the data array of this single response is read; the same USER_FIELDS as a single
        // profile are asked for.
        Graph.call(token.getAccessToken(), "me/friends", Graph.params("fields", Graph.USER_FIELDS), HttpMethod.GET, json -> {
            final JSONArray data = json.getJSONArray("data");
            final List<MRGSUser> friends = new ArrayList<>(data.length());
            for (int i = 0; i < data.length(); i++) {
                // An entry without an id makes Graph.user throw JSONException, which fails the
                // whole list through Graph.call's error path.
                friends.add(Graph.user(data.getJSONObject(i)));
            }
            callback.onSuccess(friends);
        }, callback::onError);
    }

    /**
     * Both methods are called on Graph's background thread; FacebookCloud is what moves them to
     * the UI thread.
     */
    public interface FriendsRequestCallback {
        void onSuccess(List<MRGSUser> friends);

        void onError(MRGSError error);
    }
}
