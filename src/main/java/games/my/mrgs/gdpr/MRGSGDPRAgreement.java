/*
 * Read-only view of the agreement the server currently reports: its version and an optional
 * publisher.
 */
package games.my.mrgs.gdpr;

import androidx.annotation.Nullable;

/**
 * The current agreement as the server reports it.
 */
public interface MRGSGDPRAgreement {

    int getVersion();

    @Nullable
    String getPublisher();
}
