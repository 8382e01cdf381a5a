/*
 * Shows the support widget in a WebView and reports back to the host through a ResultReceiver.
 * onViewCreated sets up the WebView and calls presenter.auth(); the presenter answers with
 * onLogin, which loads the widget url, or with onError and finish. Downloads the page starts are
 * handed to FileDownloaderActivity. While the fragment is started, the local start broadcast and
 * the system download-complete broadcast are passed back into the page as dispatchMrgsEvent script
 * calls. Every way of closing goes through invokeListenerClose, which sends RESULT_OK only once.
 * Errors send RESULT_CANCELED with an ERROR_MESSAGE extra.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.support.R;
import games.my.mrgs.support.internal.common.CompleteDownloadFileReceiver;
import games.my.mrgs.support.internal.common.StartDownloadFileReceiver;
import games.my.mrgs.support.internal.ui.BaseFragment;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;

public class SupportFragmentV2 extends BaseFragment implements
        DownloadListener,
        SupportContractV2.View,
        UploadFileChromeClient.OnUploadFileListener,
        StartDownloadFileReceiver.OnStartDownloadListener,
        CompleteDownloadFileReceiver.OnCompleteDownloadListener {

    public static final String TAG = SupportFragmentV2.class.getSimpleName();

    /**
     * Makes sure the host gets the close result only once, even when back, the close url and
     * onDestroyView all fire.
     */
    private boolean isCloseEventSent = false;
    /**
     * Given by the presenter's constructor through setPresenter. While it is null, auth is never
     * started and page downloads are ignored.
     */
    private SupportContractV2.Presenter presenter;
    private WebView webView;
    private ProgressBar loaderView;
    /**
     * Host callback; it can be null, so every send is guarded.
     */
    private ResultReceiver callback;
    /**
     * Kept so that onActivityResult can pass file-chooser results back to the page's upload
     * request.
     */
    private UploadFileChromeClient chromeClient;

    /**
     * Created once with the fragment, but registered only from onStart to onStop, so download
     * events reach the page only while it is visible.
     */
    private final StartDownloadFileReceiver startDownloadFileReceiver = new StartDownloadFileReceiver(this);
    private final CompleteDownloadFileReceiver completeDownloadFileReceiver = new CompleteDownloadFileReceiver(this);

    @NonNull
    public static SupportFragmentV2 newInstance() {
        return  new SupportFragmentV2();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mrgs_fragment_support, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.web_view);
        loaderView = view.findViewById(R.id.loader_view);

        setUpWebView();

        // The presenter must be set before the view is created, otherwise the widget never logs in
        // and only the loader stays visible.
        if (presenter != null) {
            presenter.auth();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getContext();
        if (context != null) {
            IntentFilter filterStart = new IntentFilter("games.my.mrgs.support.action.DOWNLOAD_START");
            // The start broadcast comes from this app's own activity and is registered as not
            // exported. The completion broadcast comes from the system DownloadManager, so it must
            // be exported.
            ContextCompat.registerReceiver(context, startDownloadFileReceiver, filterStart, ContextCompat.RECEIVER_NOT_EXPORTED);
            IntentFilter filterComplete = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            ContextCompat.registerReceiver(context, completeDownloadFileReceiver, filterComplete, ContextCompat.RECEIVER_EXPORTED);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Context context = getContext();
        if (context != null) {
            context.unregisterReceiver(startDownloadFileReceiver);
            context.unregisterReceiver(completeDownloadFileReceiver);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        // Cookies are turned on so the page session exists in CookieManager, where
        // FileDownloaderActivity reads it for the download request.
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
        }

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new SupportWebViewClient());
        chromeClient = new UploadFileChromeClient(this);
        // Page downloads come back to onDownloadStart instead of being loaded by the WebView.
        webView.setDownloadListener(this);
        webView.setWebChromeClient(chromeClient);
        // JavaScript and DOM storage are needed by the widget page and by the dispatchMrgsEvent
        // calls the fragment injects.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    @Override
    public void setPresenter(@NonNull SupportContractV2.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void setResultReceiver(@NonNull ResultReceiver callback) {
        this.callback = callback;
    }

    @Override
    public void onLogin(@NonNull String url) {
        webView.loadUrl(url);
        // The loader is hidden as soon as loading starts, not when the page finishes.
        loaderView.setVisibility(View.GONE);
    }

    @Override
    public void onError(@NonNull String error) {
        MRGSLog.vp(TAG + " " + error);
        if (callback != null) {
            Bundle data = new Bundle();
            data.putString("ERROR_MESSAGE", error);
            // Only reports the error; closing the activity is left to the caller, such as the
            // presenter's finish call or handleError.
            callback.send(Activity.RESULT_CANCELED, data);
        }
    }

    @Override
    public void onUploadFile(@NonNull Intent intent, int requestCode) {
        // The request code comes from chromeClient and returns through onActivityResult, which
        // passes it back there.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true, so back moves through the page history first and closes the widget
        // only when no history is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            invokeListenerClose();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, and chromeClient decides by the request code whether it is
        // its own.
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        invokeListenerClose();
    }

    private void handleError(@NonNull final Exception ex) {
        // Does nothing once the fragment is detached. The rest runs on the UI thread because the
        // WebView may only be touched there.
        if (isDetached()) return;

        MRGSThreadUtil.runOnUiThread(() -> {
            // Blanks the page so the failing content is not left on screen while the error is sent
            // and the activity closes.
            webView.loadUrl("about:blank");
            String message = ex.getMessage();
            if (message == null) {
                message = "unknown";
            }
            onError(message);

            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        });
    }

    private void invokeListenerClose() {
        Activity activity = getActivity();
        if (activity != null && !isCloseEventSent) {
            isCloseEventSent = true;
            if (callback != null) {
                callback.send(Activity.RESULT_OK, new Bundle());
            }
            // Skips finish when the activity is already closing, for example when called from
            // onDestroyView.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The presenter is detached first, so a late auth answer no longer reaches this view.
        if (presenter != null) {
            presenter.detach();
        }

        final Activity activity = getActivity();
        // Covers an activity that was closed some other way, so the host still gets its close
        // result. A configuration change does not trigger it because the activity is not finishing
        // then.
        if (activity != null && activity.isFinishing()) {
            invokeListenerClose();
        }
        super.onDestroyView();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Context context = getContext();
        if (context != null && presenter != null) {
            // The widget config travels along only so the permission dialogs can use its
            // localization.
            FileDownloaderActivity.startDownload(context, url, userAgent, contentDisposition, mimeType, presenter.getWidgetConfig());
        }
    }

    @Override
    public void onStartDownload(@NonNull String attachmentId) {
        if (isAdded() && webView != null) {
            // For attachmentId "123" this loads javascript:dispatchMrgsEvent('file_download',
            // {"type": "start", "attachment_id": 123}); the id is placed into the JSON as it is,
            // without quotes.
            String json = String.format("{\"type\": \"start\", \"attachment_id\": %s}", attachmentId);
            String script = String.format("javascript:dispatchMrgsEvent('%s', %s)", "file_download", json);
            webView.loadUrl(script);
        }
    }

    @Override
    public void onCompleteDownload(boolean success, @NonNull String attachmentId) {
        // Builds the same script as the start event, with type "success" or "fail" taken from the
        // receiver's success flag.
        if (isAdded()&& webView != null) {
            String json;
            if (success) {
                json = String.format("{\"type\": \"success\", \"attachment_id\": %s}", attachmentId);
            } else {
                json = String.format("{\"type\": \"fail\", \"attachment_id\": %s}", attachmentId);
            }
            String script = String.format("javascript:dispatchMrgsEvent('%s', %s)", "file_download", json);
            webView.loadUrl(script);
        }
    }

    /**
     * An inner class, so it can reach the fragment's close and error handling directly.
     */
    private class SupportWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            dismissIfNeeded(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissIfNeeded(url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            MRGSMetrics.addMetric(-18, 0, 0, 1);
            // The error is wrapped as an IOException with the message "description (code)"; for
            // example "timeout" with code -8 gives "timeout (-8)".
            SupportFragmentV2.this.handleError(new IOException(description + " (" + errorCode + ")"));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every navigation itself.
            return false;
        }

        private void dismissIfNeeded(String url) {
            // Called from both page start and page finish, so a url such as ".../#/close" closes
            // the widget whichever callback comes first.
            if (url.contains("#/close") && isDetached() == false) {
                invokeListenerClose();
            }
        }
    }
}
