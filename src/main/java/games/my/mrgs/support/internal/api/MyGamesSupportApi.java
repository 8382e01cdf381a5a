/*
 * Builds support service addresses from the host that the running MRGService holds.
 */
package games.my.mrgs.support.internal.api;

import android.net.Uri;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;

/**
 * Addresses of the support service, which lives on the SDK server.
 */
public final class MyGamesSupportApi {
    private MyGamesSupportApi() {
    }

    /**
     * Login endpoint: POST {userId, deviceId, theme, credentials} → {"code": one-time auth code}.
     */
    @NonNull
    public static String auth(@NonNull String appId) {
        // The app id goes into the endpoint path through the host's makeEndpoint.
        return host().makeEndpoint(appId, "support/auth/");
    }

    /**
     * The widget page opened with an auth code; the page path is the page's own route.
     */
    @NonNull
    public static Uri category(@NonNull String authCode, @NonNull String pagePath, String osName, String osVersion) {
        // The query holds the one-time code and the OS name and version. The page route goes into
        // the fragment unencoded, so TICKETS produces
        // ...support/widget/?code=...&os=...&os_version=...#/tickets.
        return Uri.parse(host().getMRGSHost() + "support/widget/").buildUpon()
                .appendQueryParameter("code", authCode)
                .appendQueryParameter("os", osName)
                .appendQueryParameter("os_version", osVersion)
                .encodedFragment("/" + pagePath)
                .build();
    }

    @NonNull
    private static MRGSHost host() {
        // The cast needs the running MRGService to be an MRGServiceImpl; any other type throws
        // ClassCastException.
        return ((MRGServiceImpl) MRGService.getInstance()).getHost();
    }
}
