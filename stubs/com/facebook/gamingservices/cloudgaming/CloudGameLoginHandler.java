// Stand-in for Facebook Gaming's CloudGameLoginHandler (com.facebook:facebook-gamingservices): init
// asks the cloud (FacebookGraph) for its player's token; on success it becomes the current
// AccessToken, and the game runs in the cloud from then on.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookGraph;

public final class CloudGameLoginHandler {
    private CloudGameLoginHandler() {
    }

    /** Only the cloud sets a current token here, so having one means running in the cloud. */
    public static boolean isRunningInCloud() {
        // Any current token counts, even one set without init, whereas the SDK returns a flag that
        // a successful init sets.
        return AccessToken.getCurrentAccessToken() != null;
    }

    public static AccessToken init(Context context, int timeoutInSec) throws FacebookException {
        AccessToken token = FacebookGraph.signIn();
        if (token == null) {
            throw new FacebookException("Cannot receive response in " + timeoutInSec + " s.");
        }
        AccessToken.setCurrentAccessToken(token);
        return token;
    }
}
