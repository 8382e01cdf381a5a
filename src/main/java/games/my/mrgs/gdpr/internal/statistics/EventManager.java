/*
 * Contract for reporting that a user accepted the agreement.
 */
package games.my.mrgs.gdpr.internal.statistics;

import androidx.annotation.NonNull;

public interface EventManager {

    void sendAcceptAgreementEvent(@NonNull String appId, int agreementVersion, @NonNull String country, boolean subscribeToNews);
}
