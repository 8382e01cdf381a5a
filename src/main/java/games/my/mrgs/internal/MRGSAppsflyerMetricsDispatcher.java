/*
 * Reaches the analytics module's AppsFlyer object only through reflection, calling static
 * getInstance, then getAppsFlyer, then sendAdRevenue, so this class needs no compile-time link to
 * that module. Failures are logged and never thrown to the caller.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;

import java.util.Map;

/**
 * Hands ad revenue to AppsFlyer's metrics, through the analytics module when it is in the build.
 */
public final class MRGSAppsflyerMetricsDispatcher {

    private MRGSAppsflyerMetricsDispatcher() {
    }

    public static void dispatchAdRevenue(String monetizationNetwork, String mediationNetwork, String currencyCode,
                                         double revenue, Map<String, String> params) {
        try {
            Object analytics = MRGSReflection.invokeStaticMethodWithResult("games.my.mrgs.analytics.MRGSAnalytics", "getInstance");
            Object appsFlyer = MRGSReflection.invokeDynamicMethod(analytics, "getAppsFlyer");
            // getMethod matches parameter types exactly, so this array must list primitive double
            // and Map as sendAdRevenue declares them; revenue is boxed for the varargs call and
            // unboxed by invoke.
            MRGSReflection.invokeDynamicMethod(appsFlyer, "sendAdRevenue",
                    new Class<?>[]{String.class, String.class, String.class, double.class, Map.class},
                    monetizationNetwork, mediationNetwork, currencyCode, revenue, params);
        } catch (ClassNotFoundException e) {
            MRGSLog.vp("AppsFlyer ad revenue not dispatched: analytics is not in the build");
        } catch (ReflectiveOperationException | RuntimeException e) {
            MRGSLog.error("AppsFlyer ad revenue not dispatched", e);
        }
    }
}
