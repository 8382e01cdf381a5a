// Stand-in for the AppsFlyer SDK's unified deep link callback (com.appsflyer.deeplink.DeepLinkListener).
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult result);
}
