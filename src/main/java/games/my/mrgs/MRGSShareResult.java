/*
 * A read-only share outcome: the status is marked non-null, and the chosen target may be null.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Outcome of a share: its status and the app the user picked, if known.
 */
public interface MRGSShareResult {

    enum Status { SUCCESS, CANCELLED, ERROR }

    @NonNull
    Status getStatus();

    String getChosenTarget();
}
