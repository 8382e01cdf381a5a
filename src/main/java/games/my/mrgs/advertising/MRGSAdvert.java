/*
 * Cross-promo ad contract: set the delegates, call loadContent, wait for onAdvertisingLoaded or
 * onAdvertisingLoadingError, then check canShowContent and call showContent. The show delegate
 * receives the isSkipped flag.
 */
package games.my.mrgs.advertising;

/**
 * A cross-promo ad: load a campaign from the MRGS server, then show it full screen.
 * Created by {@link MRGSAdvertisingFactory#createMRGSAdvertising(boolean)}.
 */
public interface MRGSAdvert {
    void setLoadDelegate(LoadDelegate delegate);

    void setShowDelegate(ShowDelegate delegate);

    void loadContent();

    boolean canShowContent();

    void showContent();

    void showContent(String placementId);

    interface LoadDelegate {
        void onAdvertisingLoaded();

        void onAdvertisingLoadingError();
    }

    interface ShowDelegate {
        void onAdvertisingFinished(boolean isSkipped);
    }
}
