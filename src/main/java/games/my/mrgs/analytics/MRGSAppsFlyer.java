/*
 * Declares the public AppsFlyer surface that callers reach through the analytics singleton. The
 * concrete AppsFlyerImpl in the internal package supplies every abstract method.
 */
package games.my.mrgs.analytics;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.deeplink.DeepLinkListener;

import java.util.Map;

/**
 * AppsFlyer attribution: ids, custom events, conversion data, deep links and consent. Reached
 * through {@link MRGSAnalytics#getAppsFlyer()}.
 */
public abstract class MRGSAppsFlyer {
    protected static final String TAG = "MRGSAppsFlyer";

    /**
     * When true (the default), the MRGS user id is given to AppsFlyer as its customer user id.
     */
    protected boolean isMRGSUserIdEnabled = true;

    /**
     * Receives attribution results as JSON strings.
     */
    public interface MRGSAppsFlyerConversionListener {
        void onConversionDataSuccess(String conversionData);

        void onConversionDataFail(String error);

        void onAppOpenAttribution(String attributionData);

        void onAttributionFailure(String error);
    }

    @NonNull
    public abstract String getAppsFlyerId();

    @NonNull
    public abstract String getCustomerUserId();

    public abstract void setConversionListener(@NonNull MRGSAppsFlyerConversionListener listener);

    /**
     * There are two overloads: one takes the event values as a JSON string, the other as a raw
     * Map.
     */
    public abstract void sendEvent(@NonNull String name, String jsonValues);

    public abstract void sendEvent(@NonNull String name, Map params);

    public abstract void setDeepLinkListener(DeepLinkListener listener);

    public abstract void setCustomerUserId(@NonNull String customerUserId);

    /**
     * Called when a consent management platform has written the TCF consent.
     */
    public abstract void onCMPConsentCollectionFinished();

    /**
     * This is the explicit consent given by the app. Storage records this path as MANUAL, while a
     * consent platform's TCF string, signalled through onCMPConsentCollectionFinished, counts as
     * AUTOMATIC.
     */
    public abstract void setConsentData(@NonNull AppsFlyerConsent consent);
}
