/*
 * Plugs AppsFlyer into the MRGS module lifecycle. init looks up the params and, on success, takes
 * the singleton's AppsFlyer implementation, sets OAID collection by platform and initializes it
 * with the app context. onAppStart then starts it with the activity and tracks a session. The
 * appsFlyer field links the two steps: it stays null when init fails, which makes onAppStart do
 * nothing.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;

import java.util.Map;

import org.json.JSONObject;

/**
 * Lifecycle module that initializes AppsFlyer from its params (or the "AppsFlyer" config section)
 * and starts it when the app comes to the foreground.
 */
final class MRGSAnalyticsModule extends MRGSLifecycleModule {

    @Nullable
    private AppsFlyerImpl appsFlyer;

    @Override
    public @NonNull String getName() {
        return MRGSModules.ANALYTICS.moduleName;
    }

    public @NonNull String getVersion() {
        return "6.13.3";
    }

    public @NonNull String getBuild() {
        return String.valueOf(11396);
    }

    @Override
    public @NonNull String getVersionString() {
        // Joins the two parts with a colon, for example 6.13.3:11396.
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(@NonNull MRGService mrgService,
                        @NonNull MRGServiceParams mrgServiceParams,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @NonNull Map<String, JSONObject> config) {
        final MRGSAppsFlyerParams params;
        try {
            // The lookup may throw on a malformed config. Returning false in either failure case
            // keeps appsFlyer null.
            params = AppsFlyerUtils.findParams(moduleParams, config);
        } catch (IllegalArgumentException e) {
            MRGSLog.error("MRGSAnalytics AppsFlyer config is invalid", e);
            return false;
        }
        if (params == null) {
            MRGSLog.d("MRGSAnalytics AppsFlyer is not configured");
            return false;
        }
        // The cast holds because MRGSAnalytics always builds an AppsFlyerImpl.
        appsFlyer = (AppsFlyerImpl) MRGSAnalytics.getInstance().getAppsFlyer();
        // OAID is the advertising id of devices without Google services.
        appsFlyer.setCollectOaid(mrgServiceParams.getPlatform() == MRGSPlatform.HUAWEI);
        appsFlyer.init(MRGService.getAppContext(), params, false);
        return true;
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        if (appsFlyer != null) {
            // start runs before trackTotalSession on every onAppStart call once init has
            // succeeded.
            appsFlyer.start(activity);
            appsFlyer.trackTotalSession();
        }
    }
}
