/*
 * Wraps one purchase JSON object from the cloud store and reads its fields on demand rather than
 * copying them, so every getter reflects the wrapped object as it stands. Missing string fields
 * come back as "" through optString, and price and currency both look inside the nested
 * purchasePrice object. The type is not in the JSON; a caller sets it afterwards and it appears
 * only in toString.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * A Facebook cloud purchase (productID, paymentID, purchaseToken, signedRequest, developerPayload,
 * isConsumed, purchasePrice {amount, currency}).
 */
public final class CloudPurchase {
    /**
     * The same object the caller passed to fromJson; getOriginalPurchase hands it back unchanged,
     * so edits made through either side are seen by both.
     */
    @NonNull
    private final JSONObject json;
    private String type;

    private CloudPurchase(@NonNull JSONObject json) {
        this.json = json;
    }

    @NonNull
    public static CloudPurchase fromJson(@NonNull JSONObject json) {
        return new CloudPurchase(json);
    }

    public String getSku() {
        return json.optString("productID");
    }

    public boolean isConsumed() {
        // A missing or non-boolean isConsumed reads as false.
        return json.optBoolean("isConsumed");
    }

    public String getPaymentId() {
        return json.optString("paymentID");
    }

    @NonNull
    public JSONObject getOriginalPurchase() {
        return json;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getSignedRequest() {
        return json.optString("signedRequest");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    /** The decimal amount paid, e.g. "0.99"; "" when not given. */
    public String getPrice() {
        JSONObject price = json.optJSONObject("purchasePrice");
        return price != null ? price.optString("amount") : "";
    }

    public String getCurrency() {
        JSONObject price = json.optJSONObject("purchasePrice");
        // Like getPrice, an absent purchasePrice object yields "" rather than null.
        return price != null ? price.optString("currency") : "";
    }

    public void setType(String type) {
        this.type = type;
    }

    @NonNull
    @Override
    public String toString() {
        return "CloudPurchase{type=" + type + ", " + json + "}";
    }
}
