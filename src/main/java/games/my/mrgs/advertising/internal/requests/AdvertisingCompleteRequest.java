/*
 * Builds the request that reports a campaign as shown. One of two factories fills a POST map, and
 * chained setters add to it. createRequest adds the sub id and user agent to the base campaign,
 * skipped and payload values, while createVideoRequest leaves both out. Every chained setter
 * funnels through with, which stores one key and returns the same object. build places the map
 * under POST beside a GET map whose action is advertisingComplete.
 */
package games.my.mrgs.advertising.internal.requests;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

/** Reports that a campaign was shown (for a video: how far it was watched). */
public final class AdvertisingCompleteRequest extends MRGSRequest {
    private final MRGSMap post = new MRGSMap();

    /**
     * Private so that callers must go through a factory; it sets the three values that both kinds
     * of request share.
     */
    private AdvertisingCompleteRequest(String campaignId, boolean skipped, String payload) {
        post.put("campaignId", campaignId);
        post.put("skipped", skipped);
        post.put("payload", payload);
    }

    public static AdvertisingCompleteRequest createRequest(String campaignId, String subId, boolean skipped, String payload, String userAgent) {
        final AdvertisingCompleteRequest request = new AdvertisingCompleteRequest(campaignId, skipped, payload);
        request.post.put("subId", subId);
        // Reuses the chained user-agent setter, so this factory and a later withUserAgent call
        // write the same key.
        return request.withUserAgent(userAgent);
    }

    public static AdvertisingCompleteRequest createVideoRequest(String campaignId, boolean skipped, String payload) {
        return new AdvertisingCompleteRequest(campaignId, skipped, payload);
    }

    public AdvertisingCompleteRequest setWatchedTill(long watchedTillMs) {
        return with("watchedTill", watchedTillMs);
    }

    public AdvertisingCompleteRequest sentByTimer(boolean byTimer) {
        return with("sentByTimer", byTimer);
    }

    public AdvertisingCompleteRequest queueAddingDate(long timeMs) {
        return with("queueAddingDate", timeMs);
    }

    public AdvertisingCompleteRequest startWatchTime(long timeMs) {
        return with("startWatchTime", timeMs);
    }

    public AdvertisingCompleteRequest numberOfPauses(int pauses) {
        return with("numberOfPauses", pauses);
    }

    public AdvertisingCompleteRequest price(String price) {
        return with("price", price);
    }

    public AdvertisingCompleteRequest serverPayload(String serverPayload) {
        return with("serverPayload", serverPayload);
    }

    public AdvertisingCompleteRequest withUserAgent(String userAgent) {
        return with("userAgent", userAgent);
    }

    /**
     * The price is put directly and the tag goes through with, so the chain continues from this
     * call.
     */
    public AdvertisingCompleteRequest ironSource(double price, String tag) {
        post.put("ironSourcePrice", price);
        return with("ironSourceTag", tag);
    }

    private AdvertisingCompleteRequest with(String key, Object value) {
        post.put(key, value);
        return this;
    }

    @NonNull
    @Override
    public MRGSMap build() {
        final MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "advertisingComplete"));
        request.put("POST", post);
        return request;
    }
}
