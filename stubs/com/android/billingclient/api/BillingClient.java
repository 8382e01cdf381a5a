/* Stand-in for Google Play Billing (com.android.billingclient.api, served only by Google's own Maven): only the members the SDK calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The client of the stand-in store (PlayStore). Query answers come on the store's own thread, not
 * the UI thread (the SDK does blocking work in its purchase query callbacks); a purchase flow ends
 * on the UI thread, once the purchase screen would have closed.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int OK = 0;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchases) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores context, which Play Billing's builder needs to bind to the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Ready at once and always OK; the real client connects asynchronously and can call
        // onBillingServiceDisconnected, which never happens here.
        ready = true;
        PlayStore.post(() -> stateListener.onBillingSetupFinished(PlayStore.result(BillingResponseCode.OK, "")));
    }

    /**
     * Shows nothing: the stand-in store answers the flow at once through the purchases listener,
     * paid only when a test called PlayStore.pay for the product.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return PlayStore.result(BillingResponseCode.ERROR, "Client is not ready");
        }
        new Handler(Looper.getMainLooper()).post(() -> PlayStore.purchase(params, listener));
        return PlayStore.result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        final BillingResult result = PlayStore.acknowledge(params.purchaseToken);
        PlayStore.post(() -> l.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        final BillingResult result = PlayStore.consume(params.purchaseToken);
        PlayStore.post(() -> l.onConsumeResponse(result, params.purchaseToken));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        PlayStore.post(() -> l.onProductDetailsResponse(PlayStore.result(BillingResponseCode.OK, ""), PlayStore.details(params.products)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        PlayStore.post(() -> l.onQueryPurchasesResponse(PlayStore.result(BillingResponseCode.OK, ""), PlayStore.owned(params.productType)));
    }
}
