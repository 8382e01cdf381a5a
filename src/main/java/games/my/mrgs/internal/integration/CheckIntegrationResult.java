/*
 * Holds the server's parsed answer to an integration report as it came, for interceptors to read;
 * only this package can create one.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

public final class CheckIntegrationResult {
    @NonNull
    private final MRGSMap originalResponse;

    CheckIntegrationResult(@NonNull MRGSMap originalResponse) {
        this.originalResponse = originalResponse;
    }

    @NonNull
    public MRGSMap getOriginalResponse() {
        return originalResponse;
    }
}
