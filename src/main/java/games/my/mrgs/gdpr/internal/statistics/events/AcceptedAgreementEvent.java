/*
 * Event with action "mrgsgdpr". Its builders start from an empty instance or from a copy of
 * another event's get, post and header params.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

import androidx.annotation.NonNull;

public class AcceptedAgreementEvent extends Event {

    private AcceptedAgreementEvent() {
        super("mrgsgdpr");
    }

    private AcceptedAgreementEvent(@NonNull Event event) {
        this();
        // The copy runs after this(), so an "action" value in the source event replaces
        // "mrgsgdpr".
        getGetParams().putAll(event.getGetParams());
        getPostParams().putAll(event.getPostParams());
        getHeaderParams().putAll(event.getHeaderParams());
    }

    public static @NonNull Builder builder() {
        return new Builder(new AcceptedAgreementEvent());
    }

    public static @NonNull Builder builder(@NonNull Event event) {
        return new Builder(new AcceptedAgreementEvent(event));
    }
}
