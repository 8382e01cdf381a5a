/*
 * Static logger with one tag. The debuggable switch gates debug, verbose and caller-name lines,
 * but never errors. function() finds its caller by walking a fresh stack trace.
 */
package games.my.mrgs;

import android.util.Log;

/**
 * The SDK's log. Debug and verbose lines show only while the service params are debuggable;
 * errors always show.
 */
public final class MRGSLog {
    private static final String TAG = "MRGService";
    /**
     * volatile, so a change made on one thread is seen by threads that log afterwards.
     */
    private static volatile boolean debuggable = false;

    private MRGSLog() {
    }

    public static void setDebuggable(boolean enabled) {
        debuggable = enabled;
    }

    public static void d(String message) {
        if (debuggable) {
            // String.valueOf turns a null message into the text "null".
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void vp(String message) {
        if (debuggable) {
            Log.v(TAG, String.valueOf(message));
        }
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    /**
     * Logs the name of the calling method.
     */
    public static void function() {
        function(false);
    }

    /**
     * With force the caller's name is logged even when the params are not debuggable.
     */
    public static void function(boolean force) {
        if (debuggable || force) {
            // The first stack frame whose class is not MRGSLog is the caller, so Foo.bar calling
            // function() logs "Foo#bar".
            for (StackTraceElement caller : new Throwable().getStackTrace()) {
                if (!caller.getClassName().equals(MRGSLog.class.getName())) {
                    Log.d(TAG, caller.getClassName() + "#" + caller.getMethodName());
                    return;
                }
            }
        }
    }
}
