/* Stand-in for the Galaxy Store behind Samsung In-App Purchase (not served by Maven Central): the store side, set up by a run. */
package com.samsung.android.sdk.iap.lib.helper;

import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A catalogue a run sets up and the items owned. A purchase ends cancelled (unpaid) unless a test called pay() first. */
public final class GalaxyStore {
    private static final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** purchase id -> the purchase's JSON */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static int purchases;

    private GalaxyStore() {
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        paid.clear();
    }

    public static synchronized void addProduct(String itemId, String name, double price, String currency) {
        try {
            catalogue.put(itemId, new JSONObject().put("mItemId", itemId).put("mItemName", name).put("mItemPrice", price)
                    .put("mItemPriceString", String.format(java.util.Locale.US, "%.2f %s", price, currency)).put("mCurrencyCode", currency)
                    .put("mItemDesc", name));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The next purchase of this item is paid. */
    public static synchronized void pay(String itemId) {
        paid.add(itemId);
    }

    /** The ids of the items owned (bought and not consumed). */
    public static synchronized Set<String> ownedItems() {
        final Set<String> result = new HashSet<>();
        for (JSONObject json : owned.values()) {
            result.add(json.optString("mItemId"));
        }
        return result;
    }

    static synchronized ArrayList<ProductVo> details(String productIds) {
        final ArrayList<ProductVo> result = new ArrayList<>();
        for (String id : productIds.split(",")) {
            if (catalogue.containsKey(id.trim())) {
                result.add(new ProductVo(catalogue.get(id.trim()).toString()));
            }
        }
        return result;
    }

    static void purchase(String itemId, String passThroughParam, OnPaymentListener l) {
        ErrorVo error = new ErrorVo(HelperDefine.IAP_ERROR_NONE, "");
        PurchaseVo purchase = null;
        synchronized (GalaxyStore.class) {
            if (!catalogue.containsKey(itemId)) {
                error = new ErrorVo(HelperDefine.IAP_ERROR_PRODUCT_DOES_NOT_EXIST, "The product does not exist");
            } else if (ownedItems().contains(itemId)) {
                error = new ErrorVo(HelperDefine.IAP_ERROR_ALREADY_PURCHASED, "The item is already purchased");
            } else if (!paid.remove(itemId)) {
                error = new ErrorVo(HelperDefine.IAP_PAYMENT_IS_CANCELED, "Payment is canceled");
            } else {
                purchases++;
                try {
                    final JSONObject json = new JSONObject(catalogue.get(itemId).toString())
                            .put("mPurchaseId", String.format("SAMSUNG-%06d", purchases)).putOpt("mPassThroughParam", passThroughParam);
                    owned.put(json.getString("mPurchaseId"), json);
                    purchase = new PurchaseVo(json.toString());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // The listener is called right away on the calling thread, after the lock is released,
        // whereas Samsung's in-app purchase library calls it back only after its payment screen
        // has closed.
        l.onPayment(error, purchase);
    }

    static synchronized ArrayList<OwnedProductVo> owned() {
        final ArrayList<OwnedProductVo> result = new ArrayList<>();
        for (JSONObject json : owned.values()) {
            result.add(new OwnedProductVo(json.toString()));
        }
        return result;
    }

    static synchronized ArrayList<ConsumeVo> consume(String purchaseIds) {
        final ArrayList<ConsumeVo> result = new ArrayList<>();
        for (String id : purchaseIds.split(",")) {
            result.add(new ConsumeVo(owned.remove(id.trim()) != null ? 0 : 1));
        }
        return result;
    }
}
