/* Stand-in for Google Play Billing (com.android.billingclient.api, served only by Google's own Maven): the store side behind BillingClient, set up by a run. */
package com.android.billingclient.api;

import games.my.mrgs.stub.StoreReceipts;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The store: a product catalogue a run sets up and the purchases owned, signed as StoreReceipts says.
 * Every purchase flow ends cancelled (unpaid) unless a test called pay() for that product first.
 */
public final class PlayStore {
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    /** purchase token -> the purchase's JSON */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static int orders;
    /** The store's own thread: every answer comes on it, off the UI thread. */
    private static final ExecutorService thread = Executors.newSingleThreadExecutor();

    private PlayStore() {
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        paid.clear();
    }

    /** productType is BillingClient.ProductType.INAPP or SUBS. */
    public static synchronized void addProduct(String productId, String productType, String title, long priceMicros, String currency) {
        catalogue.put(productId, new ProductDetails(productId, productType, title, new ProductDetails.PricingPhase(priceMicros, currency)));
    }

    /** The next purchase flow of this product is paid. */
    public static synchronized void pay(String productId) {
        paid.add(productId);
    }

    /** An owned purchase not yet acknowledged, as one bought earlier whose app stopped before finishing it. */
    public static synchronized Purchase own(String productId) {
        // Unlike Google Play, which refunds and revokes a purchase left unacknowledged for three
        // days, a purchase made here stays owned until consume() removes its token.
        return newPurchase(productId);
    }

    /** The owned purchases of one product type. */
    public static synchronized List<Purchase> owned(String productType) {
        final List<Purchase> result = new ArrayList<>();
        for (JSONObject json : owned.values()) {
            final ProductDetails details = catalogue.get(json.optString("productId"));
            if (details != null && details.productType.equals(productType)) {
                result.add(toPurchase(json));
            }
        }
        return result;
    }

    static void post(Runnable runnable) {
        thread.execute(runnable);
    }

    static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    static void purchase(BillingFlowParams params, PurchasesUpdatedListener listener) {
        final String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        final String oldToken = params.subscriptionUpdateParams != null ? params.subscriptionUpdateParams.oldPurchaseToken : null;
        final BillingResult result;
        List<Purchase> purchases = null;
        synchronized (PlayStore.class) {
            if (oldToken != null && !owned.containsKey(oldToken)) {
                result = result(BillingClient.BillingResponseCode.ERROR, "The subscription to replace is not owned");
            } else if (!paid.remove(productId)) {
                result = result(BillingClient.BillingResponseCode.USER_CANCELED, "");
            } else {
                if (oldToken != null) {
                    owned.remove(oldToken);
                }
                // Unlike Google Play, which answers ITEM_NOT_OWNED's sibling ITEM_ALREADY_OWNED
                // when an in-app product bought earlier is not yet consumed, a paid flow here adds
                // one more owned purchase with a new token.
                purchases = new ArrayList<>();
                purchases.add(newPurchase(productId));
                result = result(BillingClient.BillingResponseCode.OK, "");
            }
        }
        listener.onPurchasesUpdated(result, purchases);
    }

    static synchronized BillingResult acknowledge(String token) {
        final JSONObject json = owned.get(token);
        // Google Play answers ITEM_NOT_OWNED for a token the user does not own; this stub answers
        // ERROR with the message "Item not owned", and so does consume() below.
        if (json == null) {
            return result(BillingClient.BillingResponseCode.ERROR, "Item not owned");
        }
        try {
            json.put("acknowledged", true);
        } catch (Exception ignored) {
        }
        return result(BillingClient.BillingResponseCode.OK, "");
    }

    static synchronized BillingResult consume(String token) {
        return owned.remove(token) != null ? result(BillingClient.BillingResponseCode.OK, "")
                : result(BillingClient.BillingResponseCode.ERROR, "Item not owned");
    }

    static synchronized List<ProductDetails> details(List<QueryProductDetailsParams.Product> products) {
        final List<ProductDetails> result = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : products) {
            final ProductDetails details = catalogue.get(product.productId);
            if (details != null && details.productType.equals(product.productType)) {
                result.add(details);
            }
        }
        return result;
    }

    private static Purchase newPurchase(String productId) {
        orders++;
        final JSONObject json = new JSONObject();
        try {
            json.put("orderId", String.format("GPA.0000-0000-0000-%05d", orders))
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", "token-" + orders + "-" + productId)
                    .put("quantity", 1)
                    .put("acknowledged", false);
        } catch (Exception ignored) {
        }
        owned.put(json.optString("purchaseToken"), json);
        return toPurchase(json);
    }

    private static Purchase toPurchase(JSONObject json) {
        try {
            return new Purchase(json.toString(), StoreReceipts.sign("google", json.toString()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
