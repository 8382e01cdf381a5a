/*
 * Shared threading helpers: one cached thread pool for background work and a lazily created
 * main-looper Handler for posting to the UI thread. The Callable form of invokeInBackground chains
 * the two, running the task on the pool and delivering its result on the UI thread.
 */
package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MRGSThreadUtil {
    /**
     * A cached pool reuses idle threads and adds a new one for each task that finds none free, so
     * many long tasks at once mean many threads.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static volatile Handler uiHandler;

    private MRGSThreadUtil() {
    }

    @NonNull
    public static ExecutorService getExecutor() {
        return executor;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runOnUiThread(@NonNull Runnable runnable) {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        // Always posts, even when called from the UI thread, so the runnable runs after the
        // current work returns.
        uiHandler.post(runnable);
    }

    public static void invokeInUiThread(@NonNull Runnable runnable) {
        runOnUiThread(runnable);
    }

    public static void invokeInBackground(@NonNull Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Runs the task off the UI thread and hands its result to onResult on the UI thread; a failed
     * task gives an empty Optional.
     */
    public static <T> void invokeInBackground(@NonNull Callable<T> task, @NonNull Consumer<Optional<T>> onResult) {
        executor.execute(() -> {
            T result = null;
            try {
                result = task.call();
            } catch (Exception e) {
                MRGSLog.error("MRGSThreadUtil background task failed", e);
            }
            // A task that returns null and a task that throws look the same to onResult: both give
            // an empty Optional.
            final Optional<T> optional = Optional.ofNullable(result);
            runOnUiThread(() -> onResult.accept(optional));
        });
    }

    public static void sleepSilently(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }
}
