/* Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, served only by ONE store's own repository): only the members the SDK calls. */
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.List;

/** The client of the stand-in store (OneStore). Every answer comes on the main thread. */
public final class PurchaseClient {
    public static final class ResponseCode {
        public static final int RESULT_OK = 0;
        public static final int RESULT_USER_CANCELED = 1;
        public static final int RESULT_SERVICE_UNAVAILABLE = 2;
        public static final int RESULT_ITEM_ALREADY_OWNED = 7;
        public static final int RESULT_ITEM_NOT_OWNED = 8;
        public static final int RESULT_NEED_LOGIN = 10;
        public static final int RESULT_NEED_UPDATE = 11;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subscription";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new PurchaseClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private PurchaseClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the real builder uses it to reach the ONE store service app.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /** The store app must be up to date and signed in; otherwise it answers which of the two to fix. */
    public void startConnection(PurchaseClientStateListener stateListener) {
        // Answers at once from OneStore's flags, sets ready before posting, and never calls
        // onServiceDisconnected; the real client binds to the store service and can report a lost
        // connection.
        final IapResult result = OneStore.connect();
        ready = result.isSuccess();
        OneStore.post(() -> stateListener.onSetupFinished(result));
    }

    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener l) {
        // Shows nothing and answers RESULT_OK at once, where the real flow opens the store's
        // update or install screen.
        OneStore.post(() -> l.onResponse(OneStore.update()));
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener l) {
        final IapResult result = check();
        OneStore.post(() -> l.onProductDetailsResponse(result, result.isSuccess()
                ? OneStore.details(params.productIdList, params.productType) : Collections.emptyList()));
    }

    /** Shows nothing: the store answers through the purchases listener, paid only when a test called OneStore.pay. */
    public IapResult launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        final IapResult result = check();
        if (result.isSuccess()) {
            OneStore.post(() -> OneStore.purchase(params, listener));
        }
        return result;
    }

    public void acknowledgeAsync(AcknowledgeParams params, AcknowledgeListener l) {
        final IapResult result = ready ? OneStore.acknowledge(params.purchaseData) : check();
        OneStore.post(() -> l.onAcknowledgeResponse(result, params.purchaseData));
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener l) {
        final IapResult result = ready ? OneStore.consume(params.purchaseData) : check();
        OneStore.post(() -> l.onConsumeResponse(result, params.purchaseData));
    }

    public void queryPurchasesAsync(String productType, QueryPurchasesListener l) {
        final IapResult result = check();
        final List<PurchaseData> owned = result.isSuccess() ? OneStore.owned(productType) : Collections.emptyList();
        OneStore.post(() -> l.onPurchasesResponse(result, owned));
    }

    public void getStoreInfoAsync(StoreInfoListener l) {
        final IapResult result = check();
        OneStore.post(() -> l.onStoreInfoResponse(result, result.isSuccess() ? OneStore.STORE_CODE : null));
    }

    private IapResult check() {
        return ready ? OneStore.result(ResponseCode.RESULT_OK, "") : OneStore.result(ResponseCode.RESULT_SERVICE_UNAVAILABLE, "Not connected to the store");
    }
}
