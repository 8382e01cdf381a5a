// Stand-in for Huawei IAP (com.huawei.hms:iap): the store side behind IapClient, set up by a run.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.stub.StoreReceipts;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The store: a product catalogue a run sets up and the purchases owned, signed as StoreReceipts does.
 * Every pay screen ends cancelled (60000, unpaid) unless a test called pay() for that product first.
 */
public final class AppGallery {
    public static final String ACTION_PAY = "com.huawei.hms.iap.PAY";
    public static final String ACTION_SUBSCRIPTIONS = "com.huawei.hms.iap.SUBSCRIPTIONS";
    private static final Map<String, ProductInfo> catalogue = new LinkedHashMap<>();
    /** purchase token -> the purchase's JSON */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static boolean signedIn = true;
    private static int orders;

    private AppGallery() {
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        paid.clear();
        signedIn = true;
    }

    /** priceType: 0 consumable, 1 non-consumable, 2 subscription. */
    public static synchronized void addProduct(String productId, int priceType, String name, long microsPrice, String currency) {
        catalogue.put(productId, new ProductInfo(productId, priceType, name, microsPrice, currency));
    }

    /** The next pay screen of this product is paid. */
    public static synchronized void pay(String productId) {
        paid.add(productId);
    }

    public static synchronized void setSignedIn(boolean signedIn) {
        AppGallery.signedIn = signedIn;
    }

    /** The pay screen: the player pays (if pay() was called) or cancels; its answer for onActivityResult. */
    public static synchronized Intent checkout(Intent payScreen) {
        final String productId = payScreen.getStringExtra("productId");
        if (!paid.remove(productId)) {
            return new Intent().putExtra("returnCode", 60000).putExtra("errMsg", "Order has been canceled!");
        }
        orders++;
        final JSONObject json = new JSONObject();
        try {
            json.put("orderId", "HW" + System.nanoTime() + "." + orders).put("productId", productId)
                    .put("kind", payScreen.getIntExtra("priceType", 0)).put("purchaseState", 0)
                    .put("purchaseToken", "hwtoken-" + orders + "-" + productId).put("purchaseTime", System.currentTimeMillis())
                    .put("developerPayload", payScreen.getStringExtra("developerPayload"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        owned.put(json.optString("purchaseToken"), json);
        return new Intent().putExtra("returnCode", 0).putExtra("inAppPurchaseData", json.toString())
                .putExtra("inAppPurchaseDataSignature", StoreReceipts.sign("huawei", json.toString()));
    }

    static synchronized boolean isSignedIn() {
        return signedIn;
    }

    static synchronized List<ProductInfo> products(int priceType, List<String> ids) {
        final List<ProductInfo> result = new ArrayList<>();
        for (String id : ids) {
            final ProductInfo info = catalogue.get(id);
            if (info != null && info.getPriceType() == priceType) {
                result.add(info);
            }
        }
        return result;
    }

    static synchronized Intent payScreen(PurchaseIntentReq req) throws IapApiException {
        final ProductInfo info = catalogue.get(req.getProductId());
        if (info == null || info.getPriceType() != req.getPriceType()) {
            throw new IapApiException(new Status(60003, "product invalid", null));
        }
        for (JSONObject json : owned.values()) {
            // Only non-consumables and subscriptions count as already owned here; the real store
            // also refuses a consumable that was bought and not yet consumed.
            if (req.getPriceType() != 0 && json.optString("productId").equals(req.getProductId())) {
                throw new IapApiException(new Status(60051, "product already owned", null));
            }
        }
        return new Intent(ACTION_PAY).putExtra("productId", req.getProductId()).putExtra("priceType", req.getPriceType())
                .putExtra("developerPayload", req.getDeveloperPayload());
    }

    static synchronized OwnedPurchasesResult owned(int priceType) {
        final List<String> items = new ArrayList<>();
        final List<String> data = new ArrayList<>();
        final List<String> signatures = new ArrayList<>();
        for (JSONObject json : owned.values()) {
            if (json.optInt("kind") == priceType) {
                items.add(json.optString("productId"));
                data.add(json.toString());
                signatures.add(StoreReceipts.sign("huawei", json.toString()));
            }
        }
        return new OwnedPurchasesResult(items, data, signatures);
    }

    static synchronized boolean consume(String purchaseToken) {
        final JSONObject json = owned.get(purchaseToken);
        return json != null && json.optInt("kind") == 0 && owned.remove(purchaseToken) != null;
    }
}
