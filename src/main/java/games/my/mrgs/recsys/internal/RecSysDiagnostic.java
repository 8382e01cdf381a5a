/*
 * Reports a fixed, multi-line integration summary for the recommendation module that always states
 * it is enabled.
 */
package games.my.mrgs.recsys.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class RecSysDiagnostic extends DiagnosticInfo {

    @NonNull
    @Override
    public String getIntegrationResult() {
        return "MRGSRecSys{\n" +
                "\tisEnabled: true" +
                "\n}";
    }
}
