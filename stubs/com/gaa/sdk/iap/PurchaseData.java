/* Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, served only by ONE store's own repository): only the members the SDK calls. */
package com.gaa.sdk.iap;

import org.json.JSONObject;

/** A purchase as the store signed it: its JSON and the signature of that JSON. */
public final class PurchaseData {
    public static final class PurchaseState {
        public static final int PURCHASED = 0;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public PurchaseData(String originalJson, String signature) throws org.json.JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        json = new JSONObject(originalJson);
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload", null);
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return json.optInt("acknowledgeState") == 1;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseData: " + originalJson;
    }
}
