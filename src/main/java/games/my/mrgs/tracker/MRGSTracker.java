/*
 * Gives callers static methods that pass straight through to the Tracker singleton, so every call
 * lands on the same Tracker instance.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Public static facade of the event tracker; every call goes to {@link Tracker}.
 */
public final class MRGSTracker {

    private MRGSTracker() {
    }

    public static void trackEvent(@NonNull String eventName, Map<String, Object> params) {
        Tracker.getInstance().trackEvent(eventName, params);
    }

    public static void trackEvent(@NonNull MRGSTrackerEvent event) {
        Tracker.getInstance().trackEvent(event);
    }

    public static void trackUserProfile(@NonNull MRGSTrackerUserProfile profile) {
        Tracker.getInstance().trackUserProfile(profile);
    }

    public static void trackProfile(@NonNull MRGSTrackerProfile profile) {
        Tracker.getInstance().trackProfile(profile);
    }

    public static void trackAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork,
                                      double revenue, @NonNull String currencyCode) {
        // The short form sends no extra params, so Tracker receives null for them.
        trackAdRevenue(monetizationNetwork, mediationNetwork, revenue, currencyCode, null);
    }

    /**
     * Takes revenue before currency, as the engine bridges pass them; Tracker takes them the other way round.
     */
    public static void trackAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork,
                                      double revenue, @NonNull String currencyCode, Map<String, String> params) {
        // The arguments are swapped here: currency is passed before revenue, which is the order
        // Tracker takes.
        Tracker.getInstance().trackAdRevenue(monetizationNetwork, mediationNetwork, currencyCode, revenue, params);
    }

    public static void setDefaultEventParameters(@NonNull Map<String, Object> parameters) {
        Tracker.getInstance().setDefaultEventParameters(parameters);
    }
}
