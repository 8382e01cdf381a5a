/*
 * Logs each showcase metric at debug level, then queues it in MRGSTransferManager's sending buffer
 * instead of sending it here.
 */
package games.my.mrgs.showcase.internal.metrics;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Reports showcase files that failed their hash check to the server.
 */
public final class AdsMetrics {
    private AdsMetrics() {
    }

    /** A downloaded file did not match its hash. */
    public static void hashCheckingError(String campaignId) {
        send("hashCheckingError", campaignId);
    }

    /** A cached file no longer matched the server's hash, so it is loaded again. */
    public static void localHashCheckingError(String campaignId) {
        send("localHashCheckingError", campaignId);
    }

    private static void send(String metric, String campaignId) {
        MRGSLog.d("MRGSShowcase metric " + metric + ", campaign: " + campaignId);
        // The GET part carries the action and the POST part carries the metric name and campaign
        // id, both as nested maps in one buffered request.
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "showcaseMetrics"));
        request.put("POST", new MRGSMap("metric", metric).addObject("campaignId", campaignId));
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
