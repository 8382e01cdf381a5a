package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;

import java.util.Map;

/**
 * Hands ad revenue to AppsFlyer's metrics. This SDK's AppsFlyer part has no ad-revenue call, so it is only logged.
 */
public final class MRGSAppsflyerMetricsDispatcher {

    private MRGSAppsflyerMetricsDispatcher() {
    }

    public static void dispatchAdRevenue(String monetizationNetwork, String mediationNetwork, String currencyCode,
                                         double revenue, Map<String, String> params) {
        MRGSLog.vp("AppsFlyer ad revenue not dispatched: " + monetizationNetwork + "/" + mediationNetwork + " "
                + revenue + " " + currencyCode + " " + params);
    }
}
