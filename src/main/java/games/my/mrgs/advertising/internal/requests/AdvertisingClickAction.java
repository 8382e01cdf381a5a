/*
 * Builds the request that reports a campaign click. The static factory fills a POST map with the
 * campaign, sub id and user agent, and the optional setters add price, server payload and
 * ironSource values to that same map. build then places the map under a GET map whose action is
 * advertisingClick.
 */
package games.my.mrgs.advertising.internal.requests;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

/** Reports a click on a campaign (its store link was opened). */
public final class AdvertisingClickAction extends MRGSRequest {
    /**
     * Collects the factory and setter values that build places under the POST key.
     */
    private final MRGSMap post = new MRGSMap();

    private AdvertisingClickAction() {
    }

    public static AdvertisingClickAction createRequest(String campaignId, String subId, String userAgent) {
        final AdvertisingClickAction action = new AdvertisingClickAction();
        action.post.put("campaignId", campaignId);
        action.post.put("subId", subId);
        action.post.put("userAgent", userAgent);
        return action;
    }

    public void setPrice(String price) {
        post.put("price", price);
    }

    public void setServerPayload(String serverPayload) {
        post.put("serverPayload", serverPayload);
    }

    public void ironSource(double price, String tag) {
        post.put("ironSourcePrice", price);
        post.put("ironSourceTag", tag);
    }

    @NonNull
    @Override
    public MRGSMap build() {
        final MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "advertisingClick"));
        request.put("POST", post);
        return request;
    }
}
