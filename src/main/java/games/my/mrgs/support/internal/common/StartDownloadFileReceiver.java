/*
 * Broadcasts and receives the "download queued" event for an attachment. sendEvent sends an intent
 * with the attachment id, and onReceive passes the id to the listener. Both sides use the private
 * action and extra constants, so they have to stay matching.
 */
package games.my.mrgs.support.internal.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * Tells the widget, inside the app only, that the download of an attachment was queued.
 */
public class StartDownloadFileReceiver extends BroadcastReceiver {

    private static final String ACTION = "games.my.mrgs.support.action.DOWNLOAD_START";
    private static final String EXTRA_ATTACHMENT_ID = "attachment_id";

    private final OnStartDownloadListener listener;

    public StartDownloadFileReceiver(@NonNull OnStartDownloadListener listener) {
        this.listener = listener;
    }

    public static void sendEvent(@NonNull Context context, String attachmentId) {
        // A null id is dropped here, so no event is sent.
        if (attachmentId == null) {
            return;
        }
        Intent intent = new Intent(ACTION);
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ATTACHMENT_ID, attachmentId);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String attachmentId = intent.getStringExtra(EXTRA_ATTACHMENT_ID);
        // Intents without the extra are ignored, so the listener always gets a non-null id.
        if (attachmentId != null) {
            listener.onStartDownload(attachmentId);
        }
    }

    public interface OnStartDownloadListener {
        void onStartDownload(@NonNull String attachmentId);
    }
}
