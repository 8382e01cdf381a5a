/*
 * Lets a module add its own data to the integration check request, then receive the server's
 * result.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

/**
 * A module that adds to the integration request and reads the server's verdict.
 */
public interface OnIntegrationInterceptor {
    void onInterceptRequest(@NonNull CheckIntegrationRequest request);

    void onIntegrationResult(@NonNull CheckIntegrationResult result);
}
