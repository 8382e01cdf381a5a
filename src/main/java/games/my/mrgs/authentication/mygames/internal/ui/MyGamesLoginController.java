/*
 * Turns the params Bundle built by MyGamesImpl.login into the login page address and watches the
 * pages the screen loads for the redirect. Whichever ends the login first, a redirect or the
 * screen closing, sends the only result through the RECEIVER. The delivered flag makes every later
 * result a no-op, and it is saved together with the params so that a recreated controller keeps to
 * the same rule.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;

/**
 * Builds the MyGames login page address from the params Bundle, reads the page's redirect back to
 * the app and reports the result once to the RECEIVER: RESULT_OK with the one-time CODE, or
 * RESULT_ERROR with the error code and text.
 */
public final class MyGamesLoginController implements WebViewController {

    /**
     * The redirect the page sends the browser to; CustomTabMainActivity's intent filter catches
     * this scheme.
     */
    public static final String REDIRECT_URI = "mrgsmygames://auth";

    /**
     * Keys shared with MyGamesImpl: the first group names entries of the params Bundle, while CODE
     * and the ERROR keys name entries of the result Bundle.
     */
    public static final String PAGE_URL = "page_url";
    public static final String CLIENT_ID = "client_id";
    public static final String HOST = "host";
    public static final String DEV_ENV = "dev_env";
    public static final String LANG = "lang";
    public static final String HIDE_BRAND = "hide_brand";
    public static final String STATE = "state";
    public static final String RECEIVER = "receiver";
    public static final String CODE = "code";
    public static final String ERROR_CODE = "error_code";
    public static final String ERROR_TEXT = "error_text";
    public static final int RESULT_ERROR = 1;
    private static final String DELIVERED = "delivered";

    @NonNull
    private final WebViewInterface view;
    @NonNull
    private final Bundle params;
    private boolean delivered;

    public MyGamesLoginController(@NonNull WebViewInterface view, @NonNull Bundle params) {
        this.view = view;
        this.params = params;
        // False for a fresh params Bundle; true when the controller is rebuilt from a saved state
        // after a result was already sent.
        this.delivered = params.getBoolean(DELIVERED);
    }

    @NonNull
    @Override
    public String getUrl() {
        // Parameters go in a fixed order with host last, and Uri.Builder encodes each value;
        // dev_env, hide_brand and lang are added only when set, so a default login sends
        // client_id, response_type, redirect_uri, state and an empty host.
        final Uri.Builder url = Uri.parse(params.getString(PAGE_URL)).buildUpon()
                .appendQueryParameter("client_id", params.getString(CLIENT_ID))
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("state", params.getString(STATE));
        if (params.getBoolean(DEV_ENV)) {
            url.appendQueryParameter("dev_env", "1");
        }
        if (params.getBoolean(HIDE_BRAND)) {
            url.appendQueryParameter("hide_brand", "1");
        }
        if (params.getString(LANG) != null) {
            url.appendQueryParameter("lang", params.getString(LANG));
        }
        return url.appendQueryParameter("host", params.getString(HOST, "")).build().toString();
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Anything other than the redirect loads normally in the screen.
        if (url == null || !url.startsWith(REDIRECT_URI)) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        final String error = uri.getQueryParameter("error");
        final String code = uri.getQueryParameter("code");
        // An error from the page wins over the state check, and a missing or empty code is checked
        // last.
        if (error != null) {
            deliverError(AuthErrors.apiError(error));
        } else if (!params.getString(STATE, "").equals(uri.getQueryParameter("state"))) {
            // A redirect that this login did not ask for (e.g. a stale or forged one).
            deliverError(AuthErrors.apiError("Login state mismatch."));
        } else if (code == null || code.isEmpty()) {
            deliverError(AuthErrors.apiError("Login redirect has no code."));
        } else {
            final Bundle result = new Bundle();
            result.putString(CODE, code);
            deliver(Activity.RESULT_OK, result);
        }
        // The screen is closed after the result; if that closing calls dismiss here, the cancel is
        // dropped because delivered is already set.
        view.dismiss();
        return true;
    }

    @Override
    public void dismiss() {
        // Closing before any redirect reports a cancel; after a result it does nothing.
        deliverError(AuthErrors.canceled());
    }

    @Override
    public void saveStateToBundle(@NonNull Bundle outState) {
        // The params, receiver included, go back into the state, so the rebuilt controller uses
        // the same address and the same receiver.
        outState.putAll(params);
        outState.putBoolean(DELIVERED, delivered);
    }

    private void deliverError(@NonNull MRGSError error) {
        final Bundle result = new Bundle();
        result.putInt(ERROR_CODE, error.getErrorCode());
        result.putString(ERROR_TEXT, error.getErrorText());
        deliver(RESULT_ERROR, result);
    }

    private void deliver(int resultCode, @NonNull Bundle result) {
        // Once a result is sent, every later one is dropped, which keeps the receiver to one
        // answer per login.
        if (delivered) {
            return;
        }
        delivered = true;
        MRGSLog.vp("MyGamesLoginController result " + resultCode);
        final ResultReceiver receiver = params.getParcelable(RECEIVER);
        // Without a receiver the result is only logged, yet it still counts as delivered.
        if (receiver != null) {
            receiver.send(resultCode, result);
        }
    }
}
