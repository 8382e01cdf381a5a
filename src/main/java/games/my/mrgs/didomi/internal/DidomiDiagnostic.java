/*
 * Diagnostic report for the Didomi integration that holds one flag, set once initialization has
 * happened, and prints it as a small block.
 */
package games.my.mrgs.didomi.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class DidomiDiagnostic extends DiagnosticInfo {
    /**
     * Volatile because initialized() and getIntegrationResult() may run on different threads; no
     * shown code sets it back to false.
     */
    private volatile boolean isInitialized;

    private DidomiDiagnostic() {
    }

    public void initialized() {
        isInitialized = true;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        return "MRGSDidomi{" +
                "\n\tisInitialized: " + isInitialized +
                "\n}";
    }
}
