/*
 * Entry point for downloading a campaign's files. The caller passes an id, its jobs and a
 * delegate, and LoadingTask reports the outcome for that id through the delegate, either as loaded
 * or as a LoadingStatus failure.
 */
package games.my.mrgs.showcase.internal.data;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;

/**
 * Downloads a campaign's files to the cache and checks them, see {@link LoadingTask}.
 */
public class FileLoader {
    public enum LoadingStatus { OK, BROKEN_FILE, INVALID_REQUEST, STORAGE_ERROR, NO_CONNECTION }

    public interface FileLoadingDelegate {
        void onContentLoaded(String id);

        void onContentLoadingFailed(String id, LoadingStatus status);
    }

    /**
     * One file: its link (absolute, or a path on the MRGS host), where it is cached and its MD5.
     */
    public static class Job {
        final String link;
        final File data;
        final String hash;

        public Job(@NonNull String link, @NonNull File data, @NonNull String hash) {
            this.link = link;
            this.data = data;
            this.hash = hash;
        }
    }

    /**
     * Loads the jobs in the background; the delegate hears the result on the main thread.
     */
    public static void load(@NonNull String id, @NonNull List<Job> jobs, @NonNull FileLoadingDelegate delegate) {
        // THREAD_POOL_EXECUTOR lets several campaigns download in parallel instead of queueing on
        // AsyncTask's default serial executor.
        new LoadingTask(id, jobs, delegate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
