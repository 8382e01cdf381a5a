/*
 * Turns the system's download-complete broadcast into a success flag and an attachment id. It
 * looks up the download by its id, reads the status and source url, and takes the last path
 * segment as the id, the same id StartDownloadFileReceiver sends when the download begins.
 */
package games.my.mrgs.support.internal.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * Reads a finished download's status; the attachment id is the last path segment of its url,
 * as in the start event.
 */
public class CompleteDownloadFileReceiver extends BroadcastReceiver {

    private final OnCompleteDownloadListener listener;

    public CompleteDownloadFileReceiver(@NonNull OnCompleteDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The -1 default marks a broadcast that carries no download id.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (id == -1 || manager == null) {
            return;
        }
        // try-with-resources closes the cursor on every return.
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            // No row means the download no longer exists, for example after it was removed, so
            // nothing is reported.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            // Any status other than STATUS_SUCCESSFUL is reported as a failure.
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            String uri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
            // A url path of /files/abc123 gives "abc123". With no url or no path segment there is
            // no id to report, so the listener is not called.
            String attachmentId = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
            if (attachmentId != null) {
                listener.onCompleteDownload(status == DownloadManager.STATUS_SUCCESSFUL, attachmentId);
            }
        }
    }

    public interface OnCompleteDownloadListener {
        void onCompleteDownload(boolean success, @NonNull String attachmentId);
    }
}
