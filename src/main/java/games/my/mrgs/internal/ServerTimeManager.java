/*
 * Estimates server time as time since boot plus an offset, so changes to the device clock do not
 * shift it. setServerTime sets the offset in memory, and for the first value also saves it to
 * shared preferences with the computed boot time. getServerTime loads that cache lazily and
 * accepts it only if the boot time matches within 5 seconds; otherwise it returns 0. A second
 * offset against the wall clock backs getInaccurateServerTime when no accurate one is known.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.SystemClock;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;

import java.util.Date;

public final class ServerTimeManager extends ContextWrapper {

    private static final String TIME_DELTA_FILE_NAME = "mrgs_server_time_delta";
    private static final String BOOT_TIME_KEY="boot";
    private static final String REALTIME_KEY = "realtime";
    private static final String WALL_TIME_KEY = "wall";

    private static ServerTimeManager INSTANCE;
    public static synchronized ServerTimeManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ServerTimeManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    /**
     * NaN means no offset is known; volatile lets getCachedDelta read it without locking.
     */
    private volatile double serverTimeDelta = Double.NaN;
    private volatile double backupDelta = Double.NaN;

    private ServerTimeManager(Context base) {
        super(base);
    }

    public long getServerTime() {
        double delta = getCachedDelta();
        if (Double.isNaN(delta)) {
            // 0 signals that no offset is known; getInaccurateServerTime relies on this value.
            return 0;
        }
        return computeTime(delta);
    }

    private double getCachedDelta() {
        double delta = serverTimeDelta;
        if (Double.isNaN(delta)) {
            synchronized (this) {
                delta = serverTimeDelta;
                if (Double.isNaN(delta)) {
                    // If the cache is missing or rejected, this stays NaN, so every later call
                    // reads preferences again until setServerTime succeeds.
                    serverTimeDelta = loadCachedDeltas();
                    delta = serverTimeDelta;
                }
            }
        }
        return delta;
    }

    private static long computeTime(double delta) {
        // Example: elapsedRealtime 120000 ms and delta 1700000000 give 120 + 1700000000 =
        // 1700000120 seconds.
        return (long) (SystemClock.elapsedRealtime() / 1000.0 + delta);
    }

    public int getInaccurateServerTime() {
        long t = getServerTime();
        // If neither offset is known, (int) NaN is 0 in Java, so this returns the plain device
        // Unix time.
        return t != 0 ? (int) t : MRGS.timeUnix() + (int) backupDelta;
    }

    public void setServerTime(long newServerTime) {
        double newDelta;
        double newDeltaWallClock;
        boolean currentNotNull;
        synchronized (this) {
            newDelta = newServerTime - SystemClock.elapsedRealtime() / 1000.0;
            newDeltaWallClock = newServerTime - System.currentTimeMillis() / 1000.0;
            double current = serverTimeDelta;
            currentNotNull = !Double.isNaN(current);
            // Corrections within one second are ignored: with a current offset of 1000.0, a new
            // 1000.6 is dropped, but 1001.5 replaces both offsets.
            if (currentNotNull && Math.abs(current - newDelta) <= 1.0) return;
            serverTimeDelta = newDelta;
            backupDelta = newDeltaWallClock;
        }
        // Only the first offset since process start, or after a rejected cache, is persisted.
        // Later corrections stay in memory. It is written after leaving the lock, with commit(),
        // as the callers are network threads.
        if (!currentNotNull) {
            long delta = (long) newDelta;
            MRGSLog.d("Saving server time delta: " + delta);
            // Both offsets are stored truncated to whole seconds.
            getSharedPreferences(TIME_DELTA_FILE_NAME, MODE_PRIVATE).edit()
                    .putLong(BOOT_TIME_KEY, getCurrentBootTime()).putLong(REALTIME_KEY, delta).putLong(WALL_TIME_KEY, (long) newDeltaWallClock)
                    .commit();
        }
    }

    private double loadCachedDeltas() {
        SharedPreferences preferences = getSharedPreferences(TIME_DELTA_FILE_NAME, MODE_PRIVATE);

        if (!preferences.contains(BOOT_TIME_KEY)) {
            // no data cached
            return Double.NaN;
        }

        // backupDelta is restored even when the realtime offset is rejected below, so the
        // inaccurate time still uses the saved wall-clock offset.
        backupDelta = preferences.getLong(WALL_TIME_KEY, 0);

        long prevBootTime = preferences.getLong(BOOT_TIME_KEY, 0);
        long realTimeDelta = preferences.getLong(REALTIME_KEY, 0);
        // Boot time is wall clock minus time since boot, so it moves after a reboot or a clock
        // change; a drift of 5 seconds or more discards the cache.
        if (Math.abs(prevBootTime - getCurrentBootTime()) < 5) {
            MRGSLog.d("Cached time delta: " + realTimeDelta + ". Now is " + new Date(computeTime(realTimeDelta) * 1000));
            return realTimeDelta;
        } else {
            // device rebooted or time changed -- ignore data
            return Double.NaN;
        }
    }

    private long getCurrentBootTime() {
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
    }
}
