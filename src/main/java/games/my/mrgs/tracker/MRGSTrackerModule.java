/*
 * Keeps the tracker's buffer moving as a lifecycle module. init starts a main-thread tick that
 * calls Tracker.flushIfNeed every minute and then reschedules itself. onStart calls flushIfNeed
 * each time an activity starts. onStop calls a full flush once the service reports the app as no
 * longer active. The tick's handler uses the main looper, so every flush started by this class
 * runs on the main thread.
 */
package games.my.mrgs.tracker;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Sends the tracker's buffer: flushIfNeed when an activity starts and once a minute (Tracker's
 * time rule), and everything when the app stops. Flushing only queues the sends, so it runs on the
 * main thread.
 * @see MRGSModules#TRACKER
 */
final class MRGSTrackerModule extends MRGSLifecycleModule {

    private static final long PERIOD_MS = TimeUnit.MINUTES.toMillis(1);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The tick re-posts itself after each run, so the single post in init keeps it going for the
     * life of the process. Posting it a second time would start a second chain running alongside
     * the first.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Tracker.getInstance().flushIfNeed();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.TRACKER.moduleName;
    }

    @NonNull
    @Override
    public String getVersionString() {
        return "6.13.3:11396";
    }

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                        @NonNull Map<String, JSONObject> integrationParams) {
        handler.postDelayed(tick, PERIOD_MS);
        return true;
    }

    @Override
    public void onStart(@NonNull Activity activity) {
        Tracker.getInstance().flushIfNeed();
    }

    @Override
    public void onStop(@NonNull Activity activity) {
        if (!MRGService.getInstance().isAppActive()) {
            Tracker.getInstance().flush();
        }
    }
}
