// Stand-in for Facebook Gaming's cloud payments (behind InAppPurchaseLibrary): the store side, set
// up by a run.
package com.facebook.gamingservices.cloudgaming;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import games.my.mrgs.stub.StoreReceipts;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The payments: a product catalogue a run sets up and the purchases not yet consumed, each with a
 * signed request (signature.base64url(payload), signed as StoreReceipts does). Every purchase fails
 * (unpaid) unless a test called pay() for that product first.
 */
public final class CloudPayments {
    private static final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** purchase token -> the purchase */
    private static final Map<String, JSONObject> unconsumed = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static int payments;

    private CloudPayments() {
    }

    public static synchronized void reset() {
        catalogue.clear();
        unconsumed.clear();
        paid.clear();
    }

    public static synchronized void addProduct(String productId, String title, String priceAmount, String currency) {
        try {
            catalogue.put(productId, new JSONObject().put("productID", productId).put("title", title)
                    .put("description", title).put("price", priceAmount + " " + currency)
                    .put("priceAmount", priceAmount).put("priceCurrencyCode", currency));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next purchase of this product is paid. */
    public static synchronized void pay(String productId) {
        paid.add(productId);
    }

    /** A paid purchase not yet consumed, as one bought earlier whose game stopped before finishing it. */
    public static synchronized void own(String productId) {
        paid.add(productId);
        purchase(productId, "");
    }

    static synchronized JSONArray catalog() {
        return new JSONArray(catalogue.values());
    }

    static synchronized JSONArray purchases() {
        return new JSONArray(unconsumed.values());
    }

    static synchronized GraphResponse purchase(String productId, String developerPayload) {
        final JSONObject product = catalogue.get(productId);
        if (product == null) {
            return error(1, "INVALID_PARAM", "Unknown product " + productId);
        }
        if (!paid.remove(productId)) {
            return error(1, "PAYMENTS_OPERATION_FAILURE", "The payment was declined");
        }
        payments++;
        try {
            final JSONObject payload = new JSONObject().put("algorithm", "HMAC-SHA256")
                    .put("paymentID", "fb" + System.nanoTime() + "." + payments).put("productID", productId)
                    .put("purchaseTime", System.currentTimeMillis() / 1000)
                    .put("purchaseToken", "fbtoken-" + payments + "-" + productId).put("developerPayload", developerPayload);
            // Facebook's signed requests put a base64url HMAC-SHA256 of the encoded payload, keyed
            // with the app secret, before the dot; here the part before the dot is whatever
            // StoreReceipts.sign gives for the raw payload JSON, while the part after it is that
            // JSON base64url-encoded without padding.
            final String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
            final JSONObject purchase = new JSONObject(payload.toString()).put("isConsumed", false)
                    .put("signedRequest", StoreReceipts.sign("facebook-cloud", payload.toString()) + "." + encoded)
                    .put("purchasePrice", new JSONObject().put("amount", product.getString("priceAmount"))
                            .put("currency", product.getString("priceCurrencyCode")));
            purchase.remove("algorithm");
            unconsumed.put(purchase.getString("purchaseToken"), purchase);
            return new GraphResponse(purchase, null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized GraphResponse consume(String purchaseToken) {
        if (unconsumed.remove(purchaseToken) == null) {
            return error(1, "INVALID_PARAM", "No unconsumed purchase " + purchaseToken);
        }
        try {
            return new GraphResponse(new JSONObject().put("success", true), null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static GraphResponse error(int code, String type, String message) {
        return new GraphResponse(null, null, new FacebookRequestError(code, type, message));
    }
}
