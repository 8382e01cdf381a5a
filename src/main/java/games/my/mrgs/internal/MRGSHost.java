package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSStringUtils;

/**
 * The SDK server's addresses, all under one base url: the one MRGServiceParams.setHost gave, or
 * the default.
 */
public final class MRGSHost {
    static final String DEFAULT_HOST = "https://mrgs.invalid/";

    private final String host;

    MRGSHost(String host) {
        // An empty or null host counts as unset. Otherwise a missing trailing slash is added, for
        // example "a" becomes "a/", so each concatenation below gets exactly one separator.
        this.host = MRGSStringUtils.isEmpty(host) ? null : (host.endsWith("/") ? host : host + "/");
    }

    public boolean isUsingDefaultHost() {
        return host == null;
    }

    @NonNull
    public String getHost() {
        return host != null ? host : DEFAULT_HOST;
    }

    /**
     * The base url, ending with "/".
     */
    @NonNull
    public String getMRGSHost() {
        return getHost();
    }

    @NonNull
    public String getGDPR() {
        return getMRGSHost() + "gdpr/";
    }

    @NonNull
    public String paymentsGoogle(@NonNull String appId) {
        return makeEndpoint(appId, "payments/google/");
    }

    @NonNull
    public String makeEndpoint(@NonNull String appId, @NonNull String path) {
        // A leading slash on path is dropped, so "/config/" and "config/" both give base + appId +
        // "/config/".
        return getMRGSHost() + appId + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }
}
