// Stand-in for Facebook Gaming's GameRequestDialog (com.facebook:facebook-gamingservices), as it
// works in the cloud: the current player sends the request to the given friends or, with none
// given, picks every friend the filter allows; no friend to pick ends as a cancel.
package com.facebook.gamingservices;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookGraph;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog {
    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            callback.onError(new FacebookException("The player is not logged in."));
            return;
        }
        List<String> to = content.getRecipients() != null && !content.getRecipients().isEmpty() ? content.getRecipients()
                : FacebookGraph.friends(token.getUserId(), content.getFilters() == GameRequestContent.Filters.APP_USERS);
        if (to.isEmpty()) {
            callback.onCancel();
            return;
        }
        callback.onSuccess(new Result(FacebookGraph.send(token.getUserId(), to, content.getMessage()), to));
    }

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }
}
