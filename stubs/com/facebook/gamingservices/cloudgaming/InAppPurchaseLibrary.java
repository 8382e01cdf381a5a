// Stand-in for Facebook Gaming's InAppPurchaseLibrary (com.facebook:facebook-gamingservices), in the
// forms the SDK calls it (product id, payload and token as arguments): requests to the cloud's
// payments (CloudPayments), answered on the main thread.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.GraphResponse;

import org.json.JSONObject;

public final class InAppPurchaseLibrary {
    private InAppPurchaseLibrary() {
    }

    /** An empty object: the payments are ready. */
    public static void onReady(Context context, DaemonRequest.Callback callback) {
        answer(callback, new GraphResponse(new JSONObject(), null, null));
    }

    public static void getCatalog(Context context, DaemonRequest.Callback callback) {
        answer(callback, new GraphResponse(null, CloudPayments.catalog(), null));
    }

    public static void getPurchases(Context context, DaemonRequest.Callback callback) {
        answer(callback, new GraphResponse(null, CloudPayments.purchases(), null));
    }

    public static void purchase(Context context, String productId, String developerPayload, DaemonRequest.Callback callback) {
        answer(callback, CloudPayments.purchase(productId, developerPayload));
    }

    public static void consumePurchase(Context context, String purchaseToken, DaemonRequest.Callback callback) {
        answer(callback, CloudPayments.consume(purchaseToken));
    }

    private static void answer(DaemonRequest.Callback callback, GraphResponse response) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }
}
