/*
 * Carries the AppsFlyer start settings. init validates the required dev key and is the only public
 * way to make an instance, setters adjust the optional flags, and copy produces a duplicate
 * holding the same values. The analytics module's init receives these params and hands them to the
 * AppsFlyer implementation.
 */
package games.my.mrgs.analytics;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

/**
 * AppsFlyer initialization parameters, given to MRGService.service or read from the "AppsFlyer"
 * config section.
 */
public class MRGSAppsFlyerParams implements MRGSModuleParams {
    /**
     * Final and checked as non-empty by init, so every instance holds a usable key.
     */
    @NonNull
    private final String devKey;
    private String appInviteOneLink;
    private boolean debuggable;
    private boolean forwardMetricsEnabled;
    /**
     * On by default, as is unified deep linking; every other flag starts false.
     */
    private boolean forwardPaymentsEnabled = true;
    private boolean useDeviceIdAsUserId;
    private boolean waitForCustomerUserIdEnabled;
    private boolean unifiedDeepLinkingEnabled = true;
    /**
     * Counted in seconds; the setter keeps it at zero or above.
     */
    private int waitForTCF;

    /**
     * Private, so instances come only from init, which checks the key, or from copy, which reuses
     * a key that was already checked.
     */
    private MRGSAppsFlyerParams(@NonNull String devKey) {
        this.devKey = devKey;
    }

    /**
     * @param devKey AppsFlyer dev key
     * @throws IllegalArgumentException if devKey is null or empty
     */
    @NonNull
    public static MRGSAppsFlyerParams init(@NonNull String devKey) {
        // Throws IllegalArgumentException on a null or empty key. The module's init treats that
        // exception from its params lookup as an invalid config and returns false.
        Preconditions.checkStringNotEmpty(devKey, "AppsFlyer devKey cannot be null or empty");
        return new MRGSAppsFlyerParams(devKey);
    }

    @NonNull
    public String getDevKey() {
        return devKey;
    }

    /**
     * Null until it is set; unlike devKey it gets no check.
     */
    public String getAppInviteOneLink() {
        return appInviteOneLink;
    }

    public void setAppInviteOneLink(String appInviteOneLink) {
        this.appInviteOneLink = appInviteOneLink;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public boolean isForwardMetricsEnabled() {
        return forwardMetricsEnabled;
    }

    public void setForwardMetricsEnabled(boolean forwardMetricsEnabled) {
        this.forwardMetricsEnabled = forwardMetricsEnabled;
    }

    public boolean isForwardPaymentsEnabled() {
        return forwardPaymentsEnabled;
    }

    public void setForwardPaymentsEnabled(boolean forwardPaymentsEnabled) {
        this.forwardPaymentsEnabled = forwardPaymentsEnabled;
    }

    public boolean shouldUseDeviceIdAsUserId() {
        return useDeviceIdAsUserId;
    }

    /**
     * @deprecated the MRGS user id is the customer user id; the device id is kept for old apps.
     */
    @Deprecated
    public void setUseDeviceIdAsUserId(boolean useDeviceIdAsUserId) {
        this.useDeviceIdAsUserId = useDeviceIdAsUserId;
    }

    public boolean getWaitForCustomerUserIdEnabled() {
        return waitForCustomerUserIdEnabled;
    }

    public void setWaitForCustomerUserIdEnabled(boolean waitForCustomerUserIdEnabled) {
        this.waitForCustomerUserIdEnabled = waitForCustomerUserIdEnabled;
    }

    public boolean isUnifiedDeepLinkingEnabled() {
        return unifiedDeepLinkingEnabled;
    }

    public void setUnifiedDeepLinkingEnabled(boolean unifiedDeepLinkingEnabled) {
        this.unifiedDeepLinkingEnabled = unifiedDeepLinkingEnabled;
    }

    /**
     * Seconds AppsFlyer waits for TCF consent before it starts; 0 starts at once.
     */
    public int getWaitForTCF() {
        return waitForTCF;
    }

    public void setWaitForTCF(int seconds) {
        // Negative input is clamped to zero: setWaitForTCF(-5) stores 0, and setWaitForTCF(10)
        // stores 10.
        this.waitForTCF = Math.max(0, seconds);
    }

    @NonNull
    @Override
    public MRGSAppsFlyerParams copy() {
        // Builds through the private constructor and skips the init check, because the key was
        // already validated. Each field is copied, so changing a flag on the copy leaves this
        // instance as it was. The strings are immutable, so sharing them is enough.
        final MRGSAppsFlyerParams copy = new MRGSAppsFlyerParams(devKey);
        copy.appInviteOneLink = appInviteOneLink;
        copy.debuggable = debuggable;
        copy.forwardMetricsEnabled = forwardMetricsEnabled;
        copy.forwardPaymentsEnabled = forwardPaymentsEnabled;
        copy.useDeviceIdAsUserId = useDeviceIdAsUserId;
        copy.waitForCustomerUserIdEnabled = waitForCustomerUserIdEnabled;
        copy.unifiedDeepLinkingEnabled = unifiedDeepLinkingEnabled;
        copy.waitForTCF = waitForTCF;
        return copy;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSAppsFlyerParams{" +
                "devKey='" + devKey + '\'' +
                ", debuggable=" + debuggable +
                ", forwardMetrics=" + forwardMetricsEnabled +
                ", forwardPayments=" + forwardPaymentsEnabled +
                ", useDeviceIdAsUserId=" + useDeviceIdAsUserId +
                ", waitForCustomerUserId=" + waitForCustomerUserIdEnabled +
                ", unifiedDeepLinking=" + unifiedDeepLinkingEnabled +
                ", waitForTCF=" + waitForTCF +
                '}';
    }
}
