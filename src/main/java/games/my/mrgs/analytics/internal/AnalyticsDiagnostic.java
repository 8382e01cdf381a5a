/*
 * Collects two flags for the integration report. Package-private calls set them during AppsFlyer
 * setup, and getIntegrationResult prints them as an indented block.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * Records whether AppsFlyer was initialized and started, for the integration report.
 */
public final class AnalyticsDiagnostic extends DiagnosticInfo {
    private boolean isInitialized;
    private boolean isStarted;

    private AnalyticsDiagnostic() {
    }

    /**
     * Package-private, so only analytics internals can set the flags; neither flag is ever reset
     * to false.
     */
    void initialized() {
        isInitialized = true;
    }

    void start() {
        isStarted = true;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        return "MRGSAppsFlyer{\n" +
                "\tisInitialized: " + isInitialized + "\n" +
                "\tisStarted: " + isStarted + "\n" +
                "}";
    }
}
