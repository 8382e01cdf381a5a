/*
 * Stand-in for the MyGames store app's billing service (the maker's own store app, which isn't
 * here). Its shape follows what the SDK's MyGames billing reads: products and purchases as JSON
 * strings, a purchase started with a request code and a payload. Answers come on the main thread.
 */
package games.my.store;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A product catalogue a run sets up and the purchases owned. Every purchase ends cancelled
 * (unpaid) unless a test called pay() for that product first.
 */
public final class StoreBillingService {
    public static final int OK = 0;
    public static final int CANCELED = 1;
    public static final int ERROR = 2;

    public interface Callback {
        void onResult(int code, String json);
    }

    private static final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** order id -> purchase JSON */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static int orders;

    private StoreBillingService() {
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        paid.clear();
    }

    public static synchronized void addProduct(String productId, String title, double price, String currency) throws Exception {
        catalogue.put(productId, new JSONObject().put("productId", productId).put("title", title)
                .put("description", title).put("priceAmount", price).put("priceCurrency", currency)
                .put("localizedPrice", String.format(java.util.Locale.US, "%.2f %s", price, currency))
                .put("linkToMarket", "https://example.com/store/item/" + productId));
    }

    /** The next purchase of this product is paid. */
    public static synchronized void pay(String productId) {
        paid.add(productId);
    }

    public static boolean isInstalled(Context context) {
        return true;
    }

    /** A JSON array of the catalogue entries among productIds; unknown ids are left out. */
    public static synchronized void getProducts(Context context, String[] productIds, Callback callback) {
        final JSONArray result = new JSONArray();
        for (String id : productIds) {
            if (catalogue.containsKey(id)) {
                result.put(catalogue.get(id));
            }
        }
        answer(callback, OK, result.toString());
    }

    public static synchronized void purchase(Activity activity, String productId, int requestCode, String payload, Callback callback) {
        if (!catalogue.containsKey(productId)) {
            answer(callback, ERROR, "{\"error\":\"unknown product\"}");
        } else if (!paid.remove(productId)) {
            answer(callback, CANCELED, "{}");
        } else {
            try {
                final String orderId = "MG-" + (++orders);
                final JSONObject purchase = new JSONObject().put("orderId", orderId).put("productId", productId)
                        .put("purchaseState", 0).put("payload", payload).put("requestCode", requestCode);
                owned.put(orderId, purchase);
                answer(callback, OK, purchase.toString());
            } catch (Exception e) {
                answer(callback, ERROR, "{}");
            }
        }
    }

    /** A JSON array of the purchases owned and not consumed. */
    public static synchronized void getPurchases(Context context, Callback callback) {
        answer(callback, OK, new JSONArray(owned.values()).toString());
    }

    public static synchronized void consume(Context context, String orderId, Callback callback) {
        answer(callback, owned.remove(orderId) != null ? OK : ERROR, "{}");
    }

    private static void answer(Callback callback, int code, String json) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(code, json));
    }
}
