/*
 * Builds one request map and hands it to the transfer manager's buffer: the action goes under GET
 * and the four metric fields under POST.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Queues one metric for the server.
 */
public final class MRGSMetrics {
    private MRGSMetrics() {
    }

    public static void addMetric(int metricId, int value, int level, int objectId) {
        MRGSMap metric = new MRGSMap()
                .addObject("id", metricId)
                .addObject("value", value)
                .addObject("level", level)
                .addObject("objectId", objectId);
        // The same GET/POST shape that the other queued requests use.
        MRGSMap params = new MRGSMap("GET", new MRGSMap("action", "addMetric"));
        params.put("POST", new MRGSMap("metric", metric));
        MRGSTransferManager.addToSendingBuffer(params);
    }
}
