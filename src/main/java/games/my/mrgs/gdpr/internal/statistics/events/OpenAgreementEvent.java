/*
 * Event with action "mrgsgdprOpen", sent by sendOpenAgreementEvent; its builder starts from an
 * empty instance.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

import androidx.annotation.NonNull;

public class OpenAgreementEvent extends Event {

    private OpenAgreementEvent() {
        super("mrgsgdprOpen");
    }

    public static @NonNull Builder builder() {
        return new Builder(new OpenAgreementEvent());
    }
}
