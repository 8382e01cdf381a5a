/*
 * Declares the single no-argument callback through which the game learns that consent status is
 * available.
 */
package games.my.mrgs.didomi;

/**
 * Told when the user's consent is known: once Didomi is ready (when no consent is pending) and on
 * every consent change.
 */
public interface MRGSDidomiListener {
    void onReceiveConsentStatus();
}
