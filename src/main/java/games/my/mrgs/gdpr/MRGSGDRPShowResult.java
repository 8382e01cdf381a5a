/*
 * Result contract handed to OnShowListener and to per-call consumers; ShowResult implements it,
 * and its advertising flag defaults to false.
 */
package games.my.mrgs.gdpr;

import androidx.annotation.NonNull;

/**
 * The outcome of showAgreement (the "GDRP" spelling is the published name).
 */
public interface MRGSGDRPShowResult {

    @NonNull
    Reason getReason();

    /**
     * False whenever the result was built without an explicit advertising flag, as for the two
     * reasons where nothing was shown.
     */
    boolean isAdvertisingAccepted();

    enum Reason {
        /** The player accepted the shown agreement. */
        ACCEPTED,
        /** Nothing shown: the accepted agreement is up to date. */
        NO_AGREEMENT_UPDATES,
        /** Nothing shown: the player is not under GDPR. */
        NOT_COMPLIANT
    }
}
