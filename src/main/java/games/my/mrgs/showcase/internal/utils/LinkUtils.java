/*
 * Checks whether a link is a full network url.
 */
package games.my.mrgs.showcase.internal.utils;

import android.webkit.URLUtil;

/**
 * Tells absolute links from paths on the MRGS host.
 */
public final class LinkUtils {
    private LinkUtils() {
    }

    /** True for an http(s) url that can be opened as it is. */
    public static boolean validateLink(String link) {
        return URLUtil.isNetworkUrl(link);
    }
}
