/* Stand-in for the ONE store app behind the IAP SDK (com.gaa.sdk, served only by ONE store's own repository): the store side, set up by a run. */
package com.gaa.sdk.iap;

import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.stub.StoreReceipts;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The store: a catalogue a run sets up, the purchases owned (signed as StoreReceipts says for
 * "onestore"), the player's sign-in and the app's version. Every purchase flow ends cancelled
 * (unpaid) unless a test called pay() for that product first.
 */
public final class OneStore {
    public static final String STORE_CODE = "MKT_ONE";
    private static final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** purchase token -> the purchase's JSON */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static boolean signedIn = true;
    private static boolean outdated;
    private static int orders;

    private OneStore() {
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        paid.clear();
        signedIn = true;
        outdated = false;
    }

    /** productType is PurchaseClient.ProductType.INAPP or SUBS; price is a plain number such as "1200". */
    public static synchronized void addProduct(String productId, String productType, String title, String price, String currency) {
        try {
            catalogue.put(productId, new JSONObject().put("productId", productId).put("type", productType).put("title", title)
                    .put("price", price).put("priceCurrencyCode", currency)
                    .put("priceAmountMicros", String.valueOf(Math.round(Double.parseDouble(price) * 1e6))));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The next purchase flow of this product is paid. */
    public static synchronized void pay(String productId) {
        paid.add(productId);
    }

    /** An owned purchase not yet acknowledged or consumed, as one whose app stopped before finishing it. */
    public static synchronized PurchaseData own(String productId) {
        return newPurchase(productId, null);
    }

    /** The player signed out of the store app, and it is an old version that must be updated first. */
    public static synchronized void signOutAndOutdate() {
        signedIn = false;
        outdated = true;
    }

    /** The player signs in (GaaSignInClient). */
    public static synchronized void signIn() {
        signedIn = true;
    }

    /** The owned purchases of one product type. */
    public static synchronized List<PurchaseData> owned(String productType) {
        final List<PurchaseData> result = new ArrayList<>();
        for (JSONObject json : owned.values()) {
            final JSONObject product = catalogue.get(json.optString("productId"));
            if (product != null && product.optString("type").equals(productType)) {
                result.add(toPurchase(json));
            }
        }
        return result;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static IapResult result(int code, String message) {
        return new IapResult(code, message);
    }

    static synchronized IapResult connect() {
        if (outdated) {
            return result(PurchaseClient.ResponseCode.RESULT_NEED_UPDATE, "The store app must be updated");
        }
        return signedIn ? result(PurchaseClient.ResponseCode.RESULT_OK, "")
                : result(PurchaseClient.ResponseCode.RESULT_NEED_LOGIN, "The player is not signed in to the store");
    }

    static synchronized IapResult update() {
        outdated = false;
        return result(PurchaseClient.ResponseCode.RESULT_OK, "");
    }

    static synchronized List<ProductDetail> details(List<String> productIds, String productType) {
        final List<ProductDetail> result = new ArrayList<>();
        for (String id : productIds) {
            final JSONObject json = catalogue.get(id);
            if (json != null && json.optString("type").equals(productType)) {
                try {
                    result.add(new ProductDetail(json.toString()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return result;
    }

    static void purchase(PurchaseFlowParams params, PurchasesUpdatedListener listener) {
        final IapResult result;
        List<PurchaseData> purchases = null;
        synchronized (OneStore.class) {
            boolean isOwned = false;
            for (JSONObject json : owned.values()) {
                isOwned |= json.optString("productId").equals(params.productId);
            }
            if (!catalogue.containsKey(params.productId)) {
                result = result(4, "Item unavailable");
            } else if (isOwned) {
                result = result(PurchaseClient.ResponseCode.RESULT_ITEM_ALREADY_OWNED, "Item already owned");
            } else if (!paid.remove(params.productId)) {
                result = result(PurchaseClient.ResponseCode.RESULT_USER_CANCELED, "User canceled");
            } else {
                purchases = new ArrayList<>();
                purchases.add(newPurchase(params.productId, params.developerPayload));
                result = result(PurchaseClient.ResponseCode.RESULT_OK, "");
            }
        }
        listener.onPurchasesUpdated(result, purchases);
    }

    static synchronized IapResult acknowledge(PurchaseData data) {
        final JSONObject json = owned.get(data.getPurchaseToken());
        if (json == null) {
            return result(PurchaseClient.ResponseCode.RESULT_ITEM_NOT_OWNED, "Item not owned");
        }
        try {
            json.put("acknowledgeState", 1);
        } catch (Exception ignored) {
        }
        return result(PurchaseClient.ResponseCode.RESULT_OK, "");
    }

    static synchronized IapResult consume(PurchaseData data) {
        return owned.remove(data.getPurchaseToken()) != null ? result(PurchaseClient.ResponseCode.RESULT_OK, "")
                : result(PurchaseClient.ResponseCode.RESULT_ITEM_NOT_OWNED, "Item not owned");
    }

    private static PurchaseData newPurchase(String productId, String developerPayload) {
        orders++;
        final JSONObject json = new JSONObject();
        try {
            json.put("orderId", String.format("ONESTORE-%06d", orders)).put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", PurchaseData.PurchaseState.PURCHASED)
                    .put("purchaseToken", "token-" + orders + "-" + productId).put("acknowledgeState", 0)
                    .putOpt("developerPayload", developerPayload);
        } catch (Exception ignored) {
        }
        owned.put(json.optString("purchaseToken"), json);
        return toPurchase(json);
    }

    private static PurchaseData toPurchase(JSONObject json) {
        try {
            return new PurchaseData(json.toString(), StoreReceipts.sign("onestore", json.toString()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
