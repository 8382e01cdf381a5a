/*
 * Shows no layout and only saves a file that the support web page asked to download, so a download
 * can go on after the activity closes. startDownload packs every value into one Bundle under the
 * "data" extra. onCreate checks the url and config and keeps them in fields. On older Android
 * versions it then gets write-storage permission, choosing between a rationale dialog, a direct
 * request and a settings dialog by a flag saved in the "permissions" preferences. downloadFile
 * gives the request to the system DownloadManager and broadcasts a start event. Every path ends in
 * finish().
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.internal.common.StartDownloadFileReceiver;
import games.my.mrgs.support.internal.utils.LocalizationUtils;
import games.my.mrgs.support.internal.utils.PermissionUtils;
import games.my.mrgs.utils.MRGSSharedPreferences;

public class FileDownloaderActivity extends Activity {

    private static final String TAG = FileDownloaderActivity.class.getSimpleName();

    /**
     * Request code for the runtime permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int WRITE_EXTERNAL_STORAGE_CODE = 1002;
    private static final int REQUEST_OPEN_APP_SETTINGS = 1009;
    /**
     * Request code used when the settings dialog opens this app's system details page;
     * onActivityResult checks the permission again when that page returns.
     */
    private static final int REQUEST_APP_SETTINGS = 1011;

    /**
     * Set only after onCreate has checked that it is non-empty, so downloadFile can parse it
     * without checks.
     */
    private String url;
    /**
     * Needed only for the localized dialog strings; it is non-null whenever a dialog can be shown,
     * because onCreate finishes early otherwise.
     */
    private MRGSMyGamesSupportWidgetConfig config;

    /**
     * Every argument travels in one nested Bundle; the key names here must match those read in
     * onCreate and downloadFile.
     */
    static void startDownload(@NonNull Context context, @NonNull String url, @NonNull String userAgent,
                              @NonNull String contentDisposition, @NonNull String mimeType,
                              @NonNull MRGSMyGamesSupportWidgetConfig config) {
        Bundle data = new Bundle();
        data.putString("url", url);
        data.putString("userAgent", userAgent);
        data.putString("contentDisposition", contentDisposition);
        data.putString("mimeType", mimeType);
        data.putParcelable("widgetConfig", config);

        Intent intent = new Intent(context, FileDownloaderActivity.class);
        intent.putExtra("data", data);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing Bundle, an empty url or a missing config each log a message and finish before
        // any permission work starts.
        Bundle data = getIntent().getParcelableExtra("data");
        if (data == null) {
            MRGSLog.vp(TAG + " Bundle is null");
            finish();
            return;
        }

        url = data.getString("url");
        if (TextUtils.isEmpty(url)) {
            MRGSLog.vp(TAG + " Url cannot be null or empty");
            finish();
            return;
        }

        config = data.getParcelable("widgetConfig");
        if (config == null) {
            MRGSLog.vp(TAG + " WidgetConfig is null.");
            finish();
            return;
        }

        // From Android Q on, no permission is checked at all; below it, a write permission that is
        // already granted downloads at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || PermissionUtils.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            downloadFile();
        } else {
            // shouldShowRequestPermissionRationale is true after an earlier plain denial, so the
            // flag is saved to tell a later false answer apart from a first launch.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                MRGSSharedPreferences prefs = MRGSSharedPreferences.newInstance(this, "permissions");
                prefs.edit().putBoolean("permissionRationaleShowed", true).apply();
                showRequestPermissionRationale();
            } else {
                MRGSSharedPreferences prefs = MRGSSharedPreferences.newInstance(this, "permissions");
                boolean isRationaleShowed = prefs.getBoolean("permissionRationaleShowed", false);

                // A false rationale answer with the flag unset means the user was never asked, so
                // the system prompt is shown. With the flag set it means further prompts are
                // blocked, so only the settings page can grant access.
                if (!isRationaleShowed) {
                    requestPermission();
                } else {
                    showSettingWindow();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == WRITE_EXTERNAL_STORAGE_CODE) {
            // A cancelled prompt gives an empty grantResults array, which fails the length check
            // and finishes without downloading.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadFile();
            } else {
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OPEN_APP_SETTINGS) {
            if (resultCode == RESULT_OK) {
                requestPermission();
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_APP_SETTINGS) {
            // The settings page gives no useful result code, so the permission itself is checked
            // again after the user returns.
            if (PermissionUtils.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                downloadFile();
            } else {
                finish();
            }
        }
    }

    private void downloadFile() {
        // Only url and config are kept in fields, so the other request values are read again from
        // the launch Bundle.
        Bundle data = getIntent().getParcelableExtra("data");
        if (data == null) {
            finish();
            return;
        }

        String mimeType = data.getString("mimeType", "");
        String userAgent = data.getString("userAgent", "");
        // No default is given here, so contentDisposition may be null; it is passed on only to
        // guessFileName.
        String contentDisposition = data.getString("contentDisposition");

        Uri source = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(source);
        request.setMimeType(mimeType);
        request.addRequestHeader("User-Agent", userAgent);
        // The web view's cookies for this url are sent along, so the download carries the same
        // session as the page.
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        request.setDescription("Downloading file...");
        // The name comes from the header, url and mime type; for example ".../files/report.pdf"
        // with no disposition gives "report.pdf". It is used both as the notification title and as
        // the file name in Downloads.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
        StartDownloadFileReceiver.sendEvent(this, source.getLastPathSegment());
        // The activity can close at once because the download itself runs in the system
        // DownloadManager.
        finish();
    }

    private void showRequestPermissionRationale() {
        AlertDialog.Builder builder;
        // Material dialog themes exist only from Lollipop, so older devices get the default
        // builder theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this);
        } else {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        String title = LocalizationUtils.getWritePermissionRationaleTitle(this, config.getLocalization());
        String message = LocalizationUtils.getWritePermissionRationaleMessage(this, config.getLocalization());
        String ok = LocalizationUtils.getWritePermissionRationaleOkButton(this, config.getLocalization());
        String cancel = LocalizationUtils.getWritePermissionRationaleCancelButton(this, config.getLocalization());
        // Ok leads to the system prompt. Cancel, back and dismissal all finish, and
        // setCanceledOnTouchOutside(false) keeps an outside tap from closing the dialog.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(ok, (dialog, which) -> requestPermission())
                .setNegativeButton(cancel, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish());

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    private void showSettingWindow() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this);
        } else {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        String title = LocalizationUtils.getWritePermissionSettingsTitle(this, config.getLocalization());
        String message = LocalizationUtils.getWritePermissionSettingsMessage(this, config.getLocalization());
        String ok = LocalizationUtils.getWritePermissionSettingsSettingsButton(this, config.getLocalization());
        String cancel = LocalizationUtils.getWritePermissionSettingsCancelButton(this, config.getLocalization());
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(ok, (dialog, which) -> {
                    // Opens this app's own details page in system settings, where the user can
                    // turn on the permission that can no longer be requested by prompt.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_APP_SETTINGS);
                })
                .setNegativeButton(cancel, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish());

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    private void requestPermission() {
        // Prompts only when the permission is still missing; the answer comes back through
        // onRequestPermissionsResult with WRITE_EXTERNAL_STORAGE_CODE.
        if (!PermissionUtils.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            ActivityCompat.requestPermissions(this, permissions, WRITE_EXTERNAL_STORAGE_CODE);
        }
    }
}
