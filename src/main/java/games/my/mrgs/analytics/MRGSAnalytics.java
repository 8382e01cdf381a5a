/*
 * Holds the process-wide analytics singleton, created lazily on the first getInstance call. It
 * owns the single AppsFlyer implementation, which the module and payment forwarding both reach
 * through getAppsFlyer.
 */
package games.my.mrgs.analytics;

import androidx.annotation.NonNull;

import games.my.mrgs.analytics.internal.AppsFlyerImpl;

/**
 * Entry point of the analytics module. The AppsFlyer object exists before the module starts, so
 * consent given early is kept and applied at start.
 */
public final class MRGSAnalytics {
    private static volatile MRGSAnalytics instance;

    private final MRGSAppsFlyer appsFlyer = new AppsFlyerImpl();

    private MRGSAnalytics() {
    }

    @NonNull
    public static MRGSAnalytics getInstance() {
        // Double-checked locking: the volatile field lets the unlocked read see a fully built
        // object, and the second check stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (MRGSAnalytics.class) {
                if (instance == null) {
                    instance = new MRGSAnalytics();
                }
            }
        }
        return instance;
    }

    @NonNull
    public MRGSAppsFlyer getAppsFlyer() {
        return appsFlyer;
    }
}
