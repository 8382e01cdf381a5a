/* Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, served only by ONE store's own repository): only the members the SDK calls. */
package com.gaa.sdk.iap;

import org.json.JSONObject;

/** A catalogue entry as the store sends it (JSON). */
public final class ProductDetail {
    private final JSONObject json;

    public ProductDetail(String originalJson) throws org.json.JSONException {
        json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return json.toString();
    }

    public String getProductId() {
        return json.optString("productId");
    }

    /** PurchaseClient.ProductType: "inapp" or "subscription". */
    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    /** The price as a plain number, e.g. "1200". */
    public String getPrice() {
        return json.optString("price");
    }

    public String getPriceCurrencyCode() {
        return json.optString("priceCurrencyCode");
    }

    public String getPriceAmountMicros() {
        return json.optString("priceAmountMicros");
    }
}
