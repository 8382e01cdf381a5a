/*
 * Collects the POST parameters of one integration report. MRGSIntegrationCheck fills it, lets
 * interceptors add to it, and sends the map as JSON.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

public final class CheckIntegrationRequest {
    private final MRGSMap postParams = new MRGSMap();

    CheckIntegrationRequest() {
    }

    public void addPostParam(@NonNull String key, Object value) {
        postParams.put(key, value);
    }

    @NonNull
    MRGSMap getPostParams() {
        return postParams;
    }
}
