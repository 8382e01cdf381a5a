/*
 * Opens a URI in a browser Custom Tab that is started for result, so the caller's onActivityResult
 * receives the given request code.
 */
package games.my.mrgs.authentication.internal;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;

public class CustomTab {

    @NonNull
    private final Uri uri;

    public CustomTab(@NonNull String uri) {
        // Parsed once here; Uri.parse does not validate its input, so a malformed string only
        // shows up when the tab is launched.
        this.uri = Uri.parse(uri);
    }

    /**
     * Launch a Custom Tab
     */
    public void openCustomTabForResult(@NonNull Activity activity, int requestCode) {

        // Uses the builder's defaults; the URI is set on the raw intent so it can go through
        // startActivityForResult instead of CustomTabsIntent.launchUrl.
        final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.setData(uri);

        ActivityCompat.startActivityForResult(
                activity,
                customTabsIntent.intent, requestCode,
                customTabsIntent.startAnimationBundle);
    }
}
