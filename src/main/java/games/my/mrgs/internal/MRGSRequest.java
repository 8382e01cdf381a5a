package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

/**
 * A request for the legacy sending queue, built into the map MRGSTransferManager sends.
 */
public abstract class MRGSRequest {
    @NonNull
    public abstract MRGSMap build();
}
