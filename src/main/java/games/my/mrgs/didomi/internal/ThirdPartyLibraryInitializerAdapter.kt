package games.my.mrgs.didomi.internal

import games.my.mrgs.didomi.MRGSDidomiListener

import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.ReadyEvent

/**
 * Bridges Didomi events to a single MRGSDidomiListener callback.
 */
internal class ThirdPartyLibraryInitializerAdapter(
    private val didomi: Didomi,
    private val listener: MRGSDidomiListener
) : EventListener(), MRGSDidomiListener {

    override fun ready(event: ReadyEvent) {
        // When consent is required but not yet given, nothing fires here. The callback comes later
        // through consentChanged.
        if (!didomi.isConsentRequired() || didomi.hasAcceptedAgreement()) {
            // Didomi is ready and consent is given - fine or Didomi is ready and consent is not
            // required - also fine. Or, Didomi is ready and consent is required, but not given -
            // not fine, need to wait for SDK to prompt user.
            onReceiveConsentStatus()
        }
    }

    /**
     * Fires on every change, whatever the new consent value.
     */
    override fun consentChanged(event: ConsentChangedEvent) {
        onReceiveConsentStatus()
    }

    override fun onReceiveConsentStatus() {
        listener.onReceiveConsentStatus()
    }

}
