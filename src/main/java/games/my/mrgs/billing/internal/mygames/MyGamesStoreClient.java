/*
 * Wraps the store app's billing service: each call forwards to StoreBillingService, which answers
 * with a result code and JSON text, and the client turns that into MyGamesProductDetails or
 * MyGamesPurchase objects, or an MRGSError, for a Collector.ResultCallback. Products and purchases
 * are parsed all or nothing, and a user cancel is mapped to the client's own CANCELLED code.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.internal.Collector;

import games.my.store.StoreBillingService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

/**
 * Talks to the MyGames store app and reads its JSON answers into MyGamesProductDetails and MyGamesPurchase.
 * A cancelled purchase fails with CANCELLED.
 */
public final class MyGamesStoreClient {
    /**
     * Error code used in place of the store's own cancel code, so callers can test for a cancel
     * against this constant.
     */
    public static final int CANCELLED = 1;

    private final Context context;

    public MyGamesStoreClient(@NonNull Context context) {
        // The application context is kept, so a client does not hold on to an activity passed in.
        this.context = context.getApplicationContext();
    }

    public boolean isAvailable() {
        return StoreBillingService.isInstalled(context);
    }

    public void queryProducts(@NonNull Collection<String> productIds, @NonNull Collector.ResultCallback<List<MyGamesProductDetails>> callback) {
        StoreBillingService.getProducts(context, productIds.toArray(new String[0]), (code, json) -> {
            try {
                if (code != StoreBillingService.OK) {
                    // A non-OK code is thrown into the catch below, so it reaches onFailed with
                    // the same message prefix as a parse error.
                    throw new IllegalStateException("getProducts answered " + code);
                }
                final JSONArray array = new JSONArray(json);
                final List<MyGamesProductDetails> products = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // An entry without productId throws in the MyGamesProductDetails constructor,
                    // which fails the whole query rather than skipping that product.
                    products.add(new MyGamesProductDetails(array.getJSONObject(i).toString()));
                }
                callback.onSuccess(products);
            } catch (Exception e) {
                callback.onFailed(error(code, "Couldn't load products: " + e.getMessage()));
            }
        });
    }

    public void purchase(@NonNull Activity activity, @NonNull String productId, @NonNull PurchaseParams params,
                         @NonNull Collector.ResultCallback<MyGamesPurchase> callback) {
        // Unlike the queries, purchase needs an activity; the request code and payload come from
        // params.
        StoreBillingService.purchase(activity, productId, params.getRequestCode(), params.getPayload(),
                (code, json) -> deliverPurchase(code, json, callback));
    }

    public void queryPurchases(@NonNull Collector.ResultCallback<List<MyGamesPurchase>> callback) {
        StoreBillingService.getPurchases(context, (code, json) -> {
            try {
                // Here success is decided by whether json parses as an array; the code is used
                // only to build the error.
                final JSONArray array = new JSONArray(json);
                final List<MyGamesPurchase> purchases = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    purchases.add(new MyGamesPurchase(array.getJSONObject(i).toString()));
                }
                callback.onSuccess(purchases);
            } catch (Exception e) {
                callback.onFailed(error(code, "Couldn't load purchases: " + e.getMessage()));
            }
        });
    }

    public void consume(@NonNull MyGamesPurchase purchase, @NonNull Collector.ResultCallback<MyGamesPurchase> callback) {
        StoreBillingService.consume(context, purchase.getOrderId(), (code, json) -> {
            if (code == StoreBillingService.OK) {
                // The purchase passed in is handed back, not one built from the answer json.
                callback.onSuccess(purchase);
            } else {
                callback.onFailed(error(code, "Couldn't consume " + purchase.getOrderId()));
            }
        });
    }

    private static void deliverPurchase(int code, String json, Collector.ResultCallback<MyGamesPurchase> callback) {
        // Cancel is checked before anything else, so a cancelled purchase never reaches JSON
        // parsing.
        if (code == StoreBillingService.CANCELED) {
            callback.onFailed(error(CANCELLED, "User canceled purchase"));
            return;
        }
        try {
            if (code != StoreBillingService.OK) {
                // The store's json text becomes the exception message, so the error reads
                // "Purchase failed: " followed by it.
                throw new IllegalStateException(json);
            }
            callback.onSuccess(new MyGamesPurchase(json));
        } catch (Exception e) {
            callback.onFailed(error(code, "Purchase failed: " + e.getMessage()));
        }
    }

    private static MRGSError error(int code, String message) {
        return MRGSBillingError.MyGamesBillingError(code, message);
    }
}
