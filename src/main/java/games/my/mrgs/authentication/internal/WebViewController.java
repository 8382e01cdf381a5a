/*
 * Contract between a login screen and the logic behind it: the screen opens getUrl, passes each
 * page address to shouldOverrideUrlLoading, calls dismiss when closed and calls saveStateToBundle
 * before it is recreated.
 */
package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Drives a login page shown by a WebViewInterface: gives the page to open, reads the pages the
 * browser goes to and reports the result once.
 */
public interface WebViewController {

    @NonNull String getUrl();

    /**
     * @return true when the url was the login's redirect and has been handled
     */
    boolean shouldOverrideUrlLoading(String url);

    /**
     * The page was closed; without a result so far the login is canceled.
     */
    void dismiss();

    /**
     * Keeps what the controller needs to be rebuilt from the bundle after recreation.
     */
    void saveStateToBundle(@NonNull Bundle outState);
}
