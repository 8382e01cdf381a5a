/*
 * Drives the support widget end to end. open() starts the SDK, calls showSupportWidget from a
 * plain game activity, builds SupportActivity from the intent that call starts and returns the
 * shadow of its WebView. The listener passed there appends "closed" or "error:" plus the error
 * text to results, which tests poll. Tests cover login by credentials or a ready auth code, back
 * navigation, a refused login, picking a file for upload and an attachment download that needs
 * storage permission. tearDown undoes the static state tests change: the custom user id and the
 * faked SDK level.
 */
package games.my.mrgs.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import games.my.mrgs.MRGSError;
import games.my.mrgs.TestSdk;
import games.my.mrgs.stub.ServerStub;
import games.my.mrgs.support.internal.ui.support.v2.FileDownloaderActivity;
import games.my.mrgs.support.internal.ui.support.v2.SupportActivity;
import games.my.mrgs.utils.MRGSSharedPreferences;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SupportWidgetTest {
    private final List<String> results = new ArrayList<>();
    /**
     * Set by open(); webView() and the tests reach the activity through it, and the download test
     * drives its lifecycle.
     */
    private ActivityController<SupportActivity> widget;

    @After
    public void tearDown() {
        MRGSMyGamesSupport.getInstance().setCustomUserId(null);
        // Puts back level 35 after the download test lowers it to 28, so later tests don't run as
        // old Android.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void credentialsLoginOpensThePageWithTheServerCodeAndCloseReportsOk() throws Exception {
        MRGSMyGamesSupportWidgetConfig config = new MRGSMyGamesSupportWidgetConfig();
        // The credential's token and the custom user id must both reach the server's auth request,
        // checked below.
        config.addCredential(new MRGSMyGamesSupport.Credential("fb", "fb-token"));
        MRGSMyGamesSupport.getInstance().setCustomUserId("player-1");
        ShadowWebView web = open(config);
        TestSdk.idleUntil(() -> web.getLastLoadedUrl() != null);

        ServerStub.Request auth = TestSdk.server().await("fb-token", 5000);
        // The auth request is found by its body containing fb-token, and its JSON must carry the
        // custom user id.
        assertTrue(auth.body, auth.body.contains("\"userId\":\"player-1\"") && auth.body.contains("fb-token"));
        String url = web.getLastLoadedUrl();
        // The page loads with a code from the server's answer; ServerStub's codes begin with "sc".
        assertTrue(url, url.startsWith(TestSdk.server().url() + "support/widget/?code=sc"));

        // Calling onPageFinished with a URL ending in #/close is how the page asks to close; the
        // widget then reports closed and finishes.
        web.getWebViewClient().onPageFinished(webView(), url + "#/close");
        TestSdk.idleUntil(() -> !results.isEmpty());
        assertEquals(Collections.singletonList("closed"), results);
        assertTrue(widget.get().isFinishing());
    }

    @Test
    public void backGoesBackInThePageAndClosesAtTheFirstPage() throws Exception {
        // With an auth code in the config, the URL carries that code right after open(), with no
        // waiting.
        ShadowWebView web = open(withCode());
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("code=ready-code"));

        // While the web view can go back, a back press goes to the previous page; once it can't,
        // back closes the widget and reports closed.
        web.setCanGoBack(true);
        widget.get().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        widget.get().onBackPressed();
        TestSdk.idleUntil(() -> !results.isEmpty());
        assertEquals(Collections.singletonList("closed"), results);
    }

    @Test
    public void refusedLoginReportsTheErrorOnce() throws Exception {
        MRGSMyGamesSupportWidgetConfig config = new MRGSMyGamesSupportWidgetConfig();
        // An empty token makes the server refuse with HTTP 400 and a "fb has no token" message,
        // which the widget reports as one error.
        config.addCredential(new MRGSMyGamesSupport.Credential("fb", ""));
        MRGSMyGamesSupport.getInstance().setCustomUserId("player-1");
        open(config);
        TestSdk.idleUntil(() -> !results.isEmpty());
        // Runs the remaining main-thread tasks so that a second report, if one was posted, shows
        // up before the count check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("error:HTTP 400") && results.get(0).contains("fb has no token"));
        assertTrue(widget.get().isFinishing());
    }

    @Test
    public void fileUploadReturnsThePickedFile() throws Exception {
        ShadowWebView web = open(withCode());
        // Array holder because the lambda can only write through an effectively final variable.
        Uri[][] picked = new Uri[1][];
        // Chooser supplies an ACTION_GET_CONTENT intent; the widget starts it for a result and
        // passes the picked data URI back through the callback.
        web.getWebChromeClient().onShowFileChooser(webView(), uris -> picked[0] = uris, new Chooser());

        ShadowActivity.IntentForResult chooser = shadowOf(widget.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Uri file = Uri.parse("content://files/report.png");
        shadowOf(widget.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);
    }

    @Test
    public void attachmentDownloadsAfterPermissionFromSettingsAndThePageIsTold() throws Exception {
        ShadowWebView web = open(withCode());
        String page;
        // Reads the page from the server to find an attachment link and its numeric id, which the
        // page messages below must echo.
        try (InputStream in = new URL(web.getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher href = Pattern.compile("href=\"/(support/attachments/(\\d+))\"").matcher(page);
        assertTrue(page, href.find());
        String attachment = TestSdk.server().url() + href.group(1);
        Context app = TestSdk.context();

        // Before Android Q: the rationale was shown earlier, so the settings dialog leads to the app settings.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        shadowOf(widget.get().getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MRGSSharedPreferences.newInstance(app, "permissions").edit().putBoolean("permissionRationaleShowed", true).commit();
        // The download listener hands the request to FileDownloaderActivity, built here from the
        // intent the widget started.
        web.getDownloadListener().onDownloadStart(attachment, "agent", "attachment; filename=a.txt", "text/plain", 12);
        ActivityController<FileDownloaderActivity> downloader =
                Robolectric.buildActivity(FileDownloaderActivity.class, shadowOf(widget.get()).getNextStartedActivity()).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Settings button opens the app's details screen for a result; granting before that
        // result arrives lets the downloader go on when it returns.
        ShadowActivity.IntentForResult settings = shadowOf(downloader.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        shadowOf(widget.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(downloader.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, new Intent());
        // Set back before the download runs; tearDown also restores it if an assertion fails
        // earlier.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);

        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        // Exactly one request must be queued with DownloadManager, for the attachment URL.
        assertEquals(1, downloads.getRequestCount());
        Cursor queued = manager.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        assertEquals(attachment, queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        // The widget tells the page by loading a URL that carries a JSON message of type start
        // with the attachment id.
        TestSdk.idleUntil(() -> web.getLastLoadedUrl().contains("start"));
        assertTrue(web.getLastLoadedUrl().contains("{\"type\": \"start\", \"attachment_id\": " + href.group(2) + "}"));

        // Stopped and started again, the widget still hears one completion (its receiver is unregistered on stop).
        widget.pause().stop().start().resume();
        // Marks the download done in the shadow and sends the completion broadcast the widget
        // listens for.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        TestSdk.idleUntil(() -> web.getLastLoadedUrl().contains("success"));
        assertTrue(web.getLastLoadedUrl().contains("{\"type\": \"success\", \"attachment_id\": " + href.group(2) + "}"));
        // Counting registered receivers for the completion action confirms the restart left
        // exactly one.
        assertEquals(1, shadowOf(widget.get().getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).count());
    }

    private static MRGSMyGamesSupportWidgetConfig withCode() {
        MRGSMyGamesSupportWidgetConfig config = new MRGSMyGamesSupportWidgetConfig();
        config.setAuthCode("ready-code");
        return config;
    }

    /** Starts the SDK, opens the widget from a game activity and returns its page's web view. */
    private ShadowWebView open(MRGSMyGamesSupportWidgetConfig config) throws Exception {
        TestSdk.start();
        // A plain activity stands in for the game; showSupportWidget starts SupportActivity from
        // it, which Robolectric records as the next started activity.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSMyGamesSupport.getInstance().showSupportWidget(game, config, new MRGSMyGamesSupport.OnSupportWidgetListener() {
            @Override
            public void onSupportWidgetClosed() {
                results.add("closed");
            }

            @Override
            public void onSupportWidgetError(MRGSError error) {
                results.add("error:" + error.getErrorText());
            }
        });
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNotNull(intent);
        widget = Robolectric.buildActivity(SupportActivity.class, intent).setup();
        return shadowOf(webView());
    }

    private WebView webView() {
        return widget.get().findViewById(R.id.web_view);
    }

    /**
     * Minimal FileChooserParams for onShowFileChooser: an open-mode chooser for any type, with no
     * capture, title or filename hint.
     */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        @Override
        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        }

        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[]{"*/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }
    }
}
