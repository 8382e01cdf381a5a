/*
 * Lets the page's file inputs use the system picker. When the page asks for a file, the client
 * keeps the page's callback and asks the listener to start the picker intent with its request
 * code. The host must pass its onActivityResult here, and that call hands the page one file or
 * null and then clears the callback.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;

/**
 * Opens a file picker for the page's file inputs and hands the picked file (or null on cancel)
 * back to the page.
 */
public class UploadFileChromeClient extends WebChromeClient {

    /**
     * Results with any other request code are ignored by onActivityResult.
     */
    private static final int FILE_CHOOSER_CODE = 1020;

    private final OnUploadFileListener listener;
    private ValueCallback<Uri[]> filePathCallback;

    public UploadFileChromeClient(@NonNull OnUploadFileListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        if (filePathCallback != null) {
            // A request still open is answered with null before a new one replaces it, so no
            // callback is left without a reply.
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        listener.onUploadFile(params.createIntent(), FILE_CHOOSER_CODE);
        // Returning true tells WebView the chooser request is handled here and an answer will
        // follow.
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_CODE || filePathCallback == null) {
            return;
        }
        // Only data.getData() is read, so a result with no single uri, a cancel or a non-OK code
        // all give null to the page.
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        filePathCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
        // Cleared so a late or repeated result cannot reach the same page callback a second time.
        filePathCallback = null;
    }

    public interface OnUploadFileListener {
        void onUploadFile(@NonNull Intent intent, int requestCode);
    }
}
