/*
 * Builds its screen in code: a vertical layout with an optional title line above a web view, which
 * then loads the url that start put in the intent. start packs the title and url as extras and
 * onCreate reads them back. A back press steps through the web view's own history before it closes
 * the activity.
 */
package games.my.mrgs.gdpr.internal.ui.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Shows a page of the agreement (a link from it) in an in-app web view, with an optional title.
 */
public class MRGSWebViewActivity extends Activity {
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URL = "url";

    private WebView webView;

    /**
     * A context that is not an activity, such as the application context, needs
     * FLAG_ACTIVITY_NEW_TASK to start an activity, so the flag is added only in that case.
     */
    public static void start(@NonNull Context context, @Nullable String title, @NonNull String url) {
        Intent intent = new Intent(context, MRGSWebViewActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URL, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            TextView titleView = new TextView(this);
            titleView.setText(title);
            layout.addView(titleView);
        }
        webView = new WebView(this);
        // Pages the agreement links to stay in this view.
        webView.setWebViewClient(new WebViewClient());
        // A height of 0 with weight 1 makes the web view take all the height the title leaves,
        // while the title keeps its natural height.
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // webView is null only before onCreate has run; after that, back first moves to earlier
        // pages loaded in this view.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
