/*
 * Connects the GDPR feature to the SDK's module lifecycle. init stores the shared MRGSGDPR
 * instance, cast to GDPR, in gdpr. onAppStart and onStart then pass their activity on to it.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;

import java.util.Map;

import org.json.JSONObject;

final class MRGSGDPRModule extends MRGSLifecycleModule {

    /**
     * Stays null until init runs; both lifecycle callbacks check it, so calling them before init
     * does nothing instead of failing.
     */
    @Nullable GDPR gdpr;

    @Override
    public @NonNull String getName() {
        return MRGSModules.GDPR.moduleName;
    }

    public @NonNull String getVersion() {
        return "6.13.3";
    }

    public @NonNull String getBuild() {
        return String.valueOf(11396);
    }

    @Override
    public @NonNull String getVersionString() {
        // For example, version "6.13.3" and build "11396" give "6.13.3:11396".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(@NonNull MRGService mrgService,
                        @NonNull MRGServiceParams mrgServiceParams,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @NonNull Map<String, JSONObject> config) {
        // The cast requires the singleton to be a GDPR instance, or a ClassCastException is thrown
        // here; the params and config maps are ignored and the result is always true.
        gdpr = (GDPR) MRGSGDPR.getInstance();
        return true;
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        if (gdpr != null) {
            gdpr.onAppStart(activity);
        }
    }

    @Override
    public void onStart(@NonNull Activity activity) {
        if (gdpr != null) {
            gdpr.onStart(activity);
        }
    }
}
