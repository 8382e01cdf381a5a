/*
 * Builds the AppsFlyer module configuration, preferring a typed params object and otherwise
 * reading the "AppsFlyer" JSON block, and recognises the subscription purchase token.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;

import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerUtils {

    public static boolean isSubscriptions(String token) {
        return "subs".equals(token);
    }

    @Nullable
    public static MRGSAppsFlyerParams findParams(@NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> params,
                                                  @NonNull Map<String, JSONObject> jsonParams) {
        // A typed entry wins even if its value is null; the JSON block is then not consulted.
        if (params.containsKey(MRGSAppsFlyerParams.class)) {
            return (MRGSAppsFlyerParams) params.get(MRGSAppsFlyerParams.class);
        } else {
            return fromJson(jsonParams.get("AppsFlyer"));
        }
    }

    @SuppressWarnings("deprecation")
    @Nullable
    private static MRGSAppsFlyerParams fromJson(JSONObject json) throws IllegalArgumentException {
        // A missing block, or an enable flag that is not true, yields null.
        if (json != null && json.optBoolean("enable", false)) {
            final MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init(json.optString("app_key"));
            params.setAppInviteOneLink(json.optString("appInviteOneLinkID"));
            params.setDebuggable(json.optBoolean("debug", false));
            params.setForwardMetricsEnabled(json.optBoolean("forwardMetrics", false));
            // The JSON flag is inverted: payments are forwarded unless dontForwardReportedPayments
            // is true.
            params.setForwardPaymentsEnabled(!json.optBoolean("dontForwardReportedPayments", false));
            params.setUseDeviceIdAsUserId(json.optBoolean("useDeviceIdAsUserId", false));
            params.setWaitForCustomerUserIdEnabled(json.optBoolean("userIdWaitEnabled", false));
            // Unified deep linking defaults to on; the other flags default to off, and waitForTCF
            // defaults to 0, which skips the consent wait.
            params.setUnifiedDeepLinkingEnabled(json.optBoolean("unifiedDeepLinkingEnabled", true));
            params.setWaitForTCF(json.optInt("waitForTCF", 0));
            return params;
        } else {
            return null;
        }
    }
}
