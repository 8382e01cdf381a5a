/*
 * Plugs Didomi into the service's module lifecycle. init fetches the shared MRGSDidomi singleton
 * and always reports success, and every activity start is forwarded to that instance. onStart
 * depends on init having run first, because the field stays null until then.
 */
package games.my.mrgs.didomi.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.didomi.MRGSDidomi;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;

import java.util.Map;

import org.json.JSONObject;

/**
 * Lifecycle module: once the service runs and an activity starts, the Didomi consent metrics
 * queued so far are sent, and later ones go out directly.
 */
final class MRGSDidomiModule extends MRGSLifecycleModule {
    /**
     * Assigned only in init, so it is null for any call made before init.
     */
    private MRGSDidomiImpl didomi;

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.DIDOMI.moduleName;
    }

    @NonNull
    @Override
    public String getVersionString() {
        return "6.13.3:11396";
    }

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @NonNull Map<String, JSONObject> config) {
        didomi = (MRGSDidomiImpl) MRGSDidomi.getInstance();
        return true;
    }

    @Override
    public void onStart(@NonNull Activity activity) {
        // Runs on every activity start, not only the first one.
        didomi.onStart();
    }
}
