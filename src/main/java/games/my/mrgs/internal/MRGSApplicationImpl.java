/*
 * Singleton record of the running application: the app id that MRGServiceImpl sets at start, the
 * package name and version read from the application context, and a foreground-time counter.
 * MRGServiceImpl calls onSessionStart when its first activity starts and onSessionStop when the
 * last one stops. Each stopped session's seconds are added to the total kept in user defaults.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGService;

/**
 * The started application: its id from the params, its package facts, and the time it has spent
 * in the foreground over all sessions.
 */
public final class MRGSApplicationImpl extends MRGSApplication {
    private static final String KEY_TOTAL_SESSION_TIME = "mrgs.application.total_session_time";
    private static final MRGSApplicationImpl instance = new MRGSApplicationImpl();

    private volatile String appId;
    /**
     * Elapsed-realtime millis at which the running session started, or -1 between sessions; read
     * and written only under this object's lock.
     */
    private long sessionStart = -1;

    private MRGSApplicationImpl() {
    }

    @NonNull
    public static MRGSApplicationImpl getInstanceImpl() {
        return instance;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @NonNull
    @Override
    public String getApplicationBundleName() {
        Context context = MRGService.getAppContext();
        return context != null ? context.getPackageName() : "";
    }

    @NonNull
    @Override
    public String getApplicationVersion() {
        // There is no null check, so a null context ends in a NullPointerException, which is
        // caught below as a RuntimeException and gives "".
        Context context = MRGService.getAppContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return "";
        }
    }

    synchronized void onSessionStart() {
        sessionStart = SystemClock.elapsedRealtime();
    }

    synchronized void onSessionStop() {
        if (sessionStart >= 0) {
            // The stored total plus this session is written before sessionStart is cleared,
            // because getTotalSessionTime adds the running session only while sessionStart is set;
            // a second stop does nothing.
            MRGS.setUserDefaults(KEY_TOTAL_SESSION_TIME, getTotalSessionTime());
            sessionStart = -1;
        }
    }

    /**
     * Seconds in the foreground over all sessions, the running one included.
     */
    public synchronized long getTotalSessionTime() {
        long total = MRGS.getUserDefaults(KEY_TOTAL_SESSION_TIME, 0L);
        if (sessionStart >= 0) {
            // Integer division truncates to whole seconds: 125400 ms gives 125, and the 400 ms are
            // dropped when onSessionStop stores the total.
            total += (SystemClock.elapsedRealtime() - sessionStart) / 1000L;
        }
        return total;
    }
}
