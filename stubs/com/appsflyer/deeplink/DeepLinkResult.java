// Stand-in for the AppsFlyer SDK's deep link result (com.appsflyer.deeplink.DeepLinkResult): the link a run sets up.
package com.appsflyer.deeplink;

public class DeepLinkResult {
    private final String deepLinkValue;

    public DeepLinkResult(String deepLinkValue) {
        this.deepLinkValue = deepLinkValue;
    }

    @Override
    public String toString() {
        return "DeepLinkResult{deepLinkValue='" + deepLinkValue + "'}";
    }
}
