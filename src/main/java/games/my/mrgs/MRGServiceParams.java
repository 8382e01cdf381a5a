/*
 * Start settings. init checks appId, secret and platform, and fixes appId and platform for good.
 * debuggable, host and the billing substitution stay changeable through setters afterwards. The
 * object is read when passed to MRGService.service.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.utils.Preconditions;

/**
 * The settings the host application starts the SDK with.
 */
public final class MRGServiceParams {
    @NonNull
    private final String appId;
    @NonNull
    private final MRGSPlatform platform;
    /**
     * false by default, so SDK debug logging is off unless the host turns it on.
     */
    private boolean debuggable;
    private String host;
    private String billingSubstitution;

    private MRGServiceParams(@NonNull String appId, @NonNull MRGSPlatform platform) {
        this.appId = appId;
        this.platform = platform;
    }

    /**
     * Refuses an empty appId or secret.
     */
    @NonNull
    public static MRGServiceParams init(@NonNull String appId, @NonNull String appSecret, @NonNull MRGSPlatform platform) {
        // The checks run in order, so with both strings empty the appId message is the one
        // reported.
        Preconditions.checkStringNotEmpty(appId, "appId cannot be null or empty.");
        Preconditions.checkStringNotEmpty(appSecret, "appSecret cannot be null or empty.");
        Preconditions.checkNotNull(platform, "platform cannot be null.");
        // Only appId and platform are kept; the other fields start at their defaults (false and
        // null).
        return new MRGServiceParams(appId, platform);
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @NonNull
    public MRGSPlatform getPlatform() {
        return platform;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    /**
     * The SDK server's base url; null keeps the default host.
     */
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getBillingSubstitution() {
        return billingSubstitution;
    }

    public void setBillingSubstitution(String billingSubstitution) {
        this.billingSubstitution = billingSubstitution;
    }

    /**
     * No billing version is recorded at the first run, so this is always 0.
     */
    public int getBillingVersionAtFirstRun() {
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        // billingSubstitution is left out of this text.
        return "MRGServiceParams{appId='" + appId + "', platform=" + platform + ", debuggable=" + debuggable
                + ", host=" + host + '}';
    }
}
