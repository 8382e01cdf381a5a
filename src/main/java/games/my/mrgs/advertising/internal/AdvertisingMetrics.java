/*
 * Each failure is logged at debug level and queued as an advertisingMetrics request whose POST
 * holds the metric name and the campaign id.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

/** Reports cross-promo failures (app closed or crashed during a show, content not loadable). */
public final class AdvertisingMetrics {
    private AdvertisingMetrics() {
    }

    public static void appWasClosed(String campaignId) {
        send("appWasClosed", campaignId);
    }

    public static void appCrashed(String campaignId) {
        send("appCrashed", campaignId);
    }

    public static void contentLoadingError(String campaignId) {
        send("contentLoadingError", campaignId);
    }

    private static void send(String metric, String campaignId) {
        MRGSLog.d("MRGSAdvertising metric " + metric + ", campaign: " + campaignId);
        final MRGSMap post = new MRGSMap();
        post.put("metric", metric);
        post.put("campaignId", campaignId);
        final MRGSMap request = new MRGSMap();
        // All three metrics share one action; the metric field in POST tells them apart.
        request.put("GET", new MRGSMap("action", "advertisingMetrics"));
        request.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
