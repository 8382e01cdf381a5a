/*
 * Hosts the MyGames login in a Custom Tab and routes its outcome to a MyGamesLoginController. A
 * fresh start opens the tab for the controller's URL. A redirect back arrives as an ACTION_VIEW
 * intent, in onCreate or onNewIntent, and its URL goes to the controller. A cancelled tab result
 * schedules a short-delayed dismissal that a later redirect intent cancels.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.internal.CustomTab;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;

public final class CustomTabMainActivity extends Activity implements WebViewInterface {

    private static final int REQUEST_CODE_CUSTOM_TABS = 1894;

    /**
     * Intent extra key for the Bundle of controller parameters; without a non-empty Bundle the
     * activity finishes at once.
     */
    public static final String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";
    private final Handler handler = new Handler(Looper.getMainLooper());

    private WebViewController webViewController;
    /**
     * Dismissal posted from onActivityResult, kept so onNewIntent can remove it before it runs.
     */
    private Runnable postponedDismiss;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // On recreation the controller is rebuilt from saved state and the tab is not opened a
            // second time.
            webViewController = createController(savedInstanceState);
        } else {
            final Bundle params = getIntent().getBundleExtra(EXTRA_PARAMS);
            if (params == null || params.isEmpty()) {
                MRGSLog.vp("MRGSMyGames CustomTabMainActivity extras can't be null or empty");
                finish();
                return;
            }
            webViewController = createController(params);
            new CustomTab(webViewController.getUrl()).openCustomTabForResult(this, REQUEST_CODE_CUSTOM_TABS);
        }
        // The launching intent may itself be the redirect, so it is handled here as well as in
        // onNewIntent.
        tryHandleLogin(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onNewIntent " + intent);
        if (postponedDismiss != null) {
            // A redirect cancels the dismissal queued by a cancelled tab result, so the login is
            // handled instead of the screen closing.
            handler.removeCallbacks(postponedDismiss);
            postponedDismiss = null;
        }
        super.onNewIntent(intent);
        tryHandleLogin(intent);
    }

    private void tryHandleLogin(Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            final String url = intent.getDataString();
            MRGSLog.vp("MRGSMyGames CustomTabMainActivity tryHandleLogin " + url);
            webViewController.shouldOverrideUrlLoading(url);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        webViewController.dismiss();
    }

    private WebViewController createController(Bundle params) {
        return new MyGamesLoginController(this, params);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        webViewController.saveStateToBundle(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dismissal runs 100 ms later, giving a redirect intent time to reach onNewIntent and
        // remove it first.
        if (requestCode == REQUEST_CODE_CUSTOM_TABS && resultCode == Activity.RESULT_CANCELED) {
            if (!isFinishing()) {
                postponedDismiss = () -> {
                    MRGSLog.vp("MRGSMyGames CustomTabMainActivity onActivityResult with resultCode: " + requestCode);
                    webViewController.dismiss();
                    dismiss();
                };
                handler.postDelayed(postponedDismiss, 100);
            }
        }
    }

    @Override
    public void dismiss() {
        // Skips finish when already finishing, so a second dismiss call does nothing.
        if (!isFinishing()) {
            finish();
        }
    }
}
