/*
 * Downloads a single GET body to a file, writing into a ".part" file beside it and renaming on
 * success. Every failure is mapped to a LoadingStatus, and nothing is thrown.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads one campaign file to the cache. */
public class FileLoader {
    public enum LoadingStatus { OK, BROKEN_FILE, INVALID_REQUEST, STORAGE_ERROR, NO_CONNECTION }

    /** Writes the body of a GET of link to data (through a temporary file, so no half file stays). */
    static LoadingStatus load(String link, File data) {
        // The temporary file sits beside the target, so ad.mp4 is written first as ad.mp4.part.
        final File part = new File(data.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(link).openConnection();
            // 30 seconds to connect and 30 seconds without data while reading.
            connection.setConnectTimeout(30_000);
            connection.setReadTimeout(30_000);
            // Any status other than 200, such as 204 or 404, counts as an invalid request.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                MRGSLog.d("MRGSAdvertising FileLoader " + link + " answered " + connection.getResponseCode());
                return LoadingStatus.INVALID_REQUEST;
            }
            final File dir = data.getParentFile();
            // A missing parent folder is created. If it cannot be created, the result is
            // STORAGE_ERROR.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return LoadingStatus.STORAGE_ERROR;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                MRGSStreamUtils.copy(in, out);
            }
            // An empty body, or a rename that fails, counts as a broken file.
            return part.length() > 0 && part.renameTo(data) ? LoadingStatus.OK : LoadingStatus.BROKEN_FILE;
        } catch (IOException e) {
            MRGSLog.d("MRGSAdvertising FileLoader " + link + " failed: " + e);
            // Any IOException, whether from the network or from writing the file, is reported as
            // NO_CONNECTION.
            return LoadingStatus.NO_CONNECTION;
        } finally {
            // Always runs. After a successful rename the .part path no longer exists, so the
            // delete does nothing then.
            part.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
