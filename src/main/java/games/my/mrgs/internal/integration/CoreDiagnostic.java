/*
 * Reports the core module's part of the integration check; billingEnabled sets a flag that never
 * goes back to false.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

public final class CoreDiagnostic extends DiagnosticInfo {
    private boolean isBillingEnabled;

    /**
     * Private, so it is only made through MRGSIntegrationCheck.getDiagnosticInfo, which opens the
     * constructor by reflection.
     */
    private CoreDiagnostic() {
    }

    public void billingEnabled() {
        isBillingEnabled = true;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        return "MRGService{" +
                "\n\tisBillingEnabled: " + isBillingEnabled +
                "\n}";
    }
}
