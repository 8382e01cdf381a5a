/*
 * Nothing touches the store until the first call that needs it. runWhenConnected queues that work
 * and starts a connection. onSetupFinished may first run an update or sign-in flow and retry, then
 * calls finishSetup, which posts the queued work to the UI thread. A purchase goes from buyItem
 * through launchPurchaseFlow to onPurchasesUpdated, which hands paid purchases to processPurchases
 * in the background. After the server check, processValidatedPurchase starts a consume or an
 * acknowledge, and the answer comes back through a listener object to finishPurchase.
 * pendingPurchase is the only link between a launched flow and the store's later answer, so it
 * always names the most recent launch.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.gaa.sdk.auth.GaaSignInClient;
import com.gaa.sdk.auth.SignInResult;
import com.gaa.sdk.iap.AcknowledgeParams;
import com.gaa.sdk.iap.ConsumeParams;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.ProductDetailsParams;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseClientStateListener;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.PurchaseFlowParams;
import com.gaa.sdk.iap.PurchasesUpdatedListener;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BaseTransaction;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.GaaBillingProduct;
import games.my.mrgs.billing.internal.GoogleBilling;
import games.my.mrgs.billing.internal.PurchaseRequestContext;
import games.my.mrgs.billing.internal.TransactionRecord;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ONE store billing: GoogleBilling's flow on ONE store's PurchaseClient. Work waits for the
 * connection; a store that answers "update" or "sign in" gets its update flow or sign-in first.
 * A paid purchase is checked by the server (payments/onestore/), then a "cons" product is consumed
 * and any other acknowledged. Store errors go out as MRGSBillingError.OneStoreError.
 */
public final class OneStoreBilling extends GoogleBilling<GaaBillingProduct, OneStoreBilling.OneStoreTransaction>
        implements PurchasesUpdatedListener, PurchaseClientStateListener {
    /**
     * Built once in the constructor with this instance as the purchases listener, so every flow
     * result arrives at onPurchasesUpdated; all store calls go through it.
     */
    private final PurchaseClient client;
    /**
     * Work waiting for the connection; a concurrent queue because actions are added by callers and
     * drained by the setup callback, possibly on different threads.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingActions = new ConcurrentLinkedQueue<>();
    /**
     * Set only by finishSetup and cleared by onServiceDisconnected; isReady also asks the client
     * itself.
     */
    private volatile boolean connected;
    /**
     * True from the first startConnection until finishSetup, covering update and sign-in retries,
     * so that only one connection attempt runs at a time.
     */
    private volatile boolean connecting;
    /**
     * Updated only by a successful store-info answer and sent in every validation request with
     * whatever value it holds at that moment.
     */
    private volatile String storeCode = "";
    /** The purchase last launched: names the product when the store answers without purchases. */
    private volatile PurchaseRequestContext<GaaBillingProduct> pendingPurchase;

    /**
     * No connection is started here; the first call to runWhenConnected does that.
     */
    public OneStoreBilling() {
        client = PurchaseClient.newBuilder(MRGService.getAppContext()).setListener(this).build();
    }

    @Override
    public String getBillingName() {
        return "onestore";
    }

    //region connection

    private boolean isReady() {
        // Both must hold: the flag records our own setup outcome, and the client reports its own
        // state.
        return connected && client.isReady();
    }

    /**
     * When ready, the action is posted to the UI thread at once. Otherwise it is queued, and a
     * connection is started only if none is in progress. For example, three loadProducts calls
     * made before any connection give one startConnection and three queued actions, which run in
     * order when setup ends.
     */
    private void runWhenConnected(Runnable action) {
        if (isReady()) {
            MRGSThreadUtil.runOnUiThread(action);
            return;
        }
        pendingActions.add(action);
        if (!connecting) {
            connecting = true;
            client.startConnection(this);
        }
    }

    /** RESULT_NEED_UPDATE and RESULT_NEED_LOGIN are fixed through the current activity, then the connection is retried. */
    @Override
    public void onSetupFinished(IapResult result) {
        MRGSLog.d("OneStoreBilling onSetupFinished: " + result);
        // Both fixing flows need an activity; without one, the result goes straight to finishSetup
        // with its own success flag.
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity != null && result.getResponseCode() == PurchaseClient.ResponseCode.RESULT_NEED_UPDATE) {
            // connecting stays true during the flow, so new work is only queued until
            // onUpdateOrInstallResponse decides.
            client.launchUpdateOrInstallFlow(activity, new OneStoreBillingIapResultListener(this));
        } else if (activity != null && result.getResponseCode() == PurchaseClient.ResponseCode.RESULT_NEED_LOGIN) {
            // The sign-in outcome comes back through OneStoreBillingAuthListener to
            // onSignInResponse.
            GaaSignInClient.getSignedInClient(activity).launchSignInFlow(activity, new OneStoreBillingAuthListener(this));
        } else {
            finishSetup(result.isSuccess());
        }
    }

    /**
     * Package-private so the listener objects in this package can report back.
     */
    void onUpdateOrInstallResponse(IapResult result) {
        retryConnection(result.isSuccess());
    }

    void onSignInResponse(SignInResult result) {
        retryConnection(result.isSuccessful());
    }

    /**
     * A fixed problem starts a fresh connection whose result comes back to onSetupFinished, so the
     * update or sign-in check can run again. An unfixed one ends setup as failed.
     */
    private void retryConnection(boolean fixed) {
        if (fixed) {
            client.startConnection(this);
        } else {
            finishSetup(false);
        }
    }

    /** Queued work runs either way: on a failed setup the client answers each call with its error. */
    private void finishSetup(boolean ok) {
        // Clearing connecting first lets a later runWhenConnected start a new attempt after a
        // failure or a disconnect.
        connecting = false;
        connected = ok;
        if (ok) {
            // The store-info query runs alongside the queued work; queued actions do not wait for
            // storeCode.
            client.getStoreInfoAsync(new OneStoreBillingStoreInfoListener(this));
        }
        Runnable action;
        // Draining with poll also runs any action added while the loop is running.
        while ((action = pendingActions.poll()) != null) {
            MRGSThreadUtil.runOnUiThread(action);
        }
    }

    /**
     * A failed query or a null code keeps the previous value.
     */
    void onStoreInfoResponse(IapResult result, String storeCode) {
        if (result.isSuccess() && storeCode != null) {
            this.storeCode = storeCode;
        }
    }

    @Override
    public void onServiceDisconnected() {
        // Only the flag drops; connecting is already false, so the next runWhenConnected starts a
        // new connection.
        connected = false;
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Reports the current state only and never starts a connection.
        return isReady();
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback) {
        // Queued like any other work, so the callback reports the setup outcome, and the first
        // call triggers the connection.
        runWhenConnected(() -> callback.onAvailable(isReady()));
    }

    //endregion

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.d("OneStoreBilling: openSubscriptionManager is not supported");
    }

    @Override
    public void redeemPromoCode(String code) {
        MRGSLog.d("OneStoreBilling: redeemPromoCode is not supported");
    }

    @Override
    public void loadProducts(@NonNull Set<MRGSPair<String, String>> products) {
        // The collector queries in-app products first, then subscriptions; on success, every
        // requested sku missing from the result is reported as failed.
        runWhenConnected(() -> new ProductDetailsCollector(client, products).collect(new Collector.ResultCallback<List<GaaBillingProduct>>() {
            @Override
            public void onSuccess(@NonNull List<GaaBillingProduct> result) {
                // For example, a request for a, b and c that returns a and c gives failed = [b].
                final LinkedList<String> failed = new LinkedList<>();
                for (MRGSPair<String, String> item : products) {
                    if (findIn(result, item.first) == null) {
                        failed.add(item.first);
                    }
                }
                onProductsLoaded(result, failed);
            }

            @Override
            public void onFailed(@NonNull MRGSError error) {
                // Products already collected from an earlier query are not reported when a later
                // query fails.
                reportProductsFailure(error);
            }
        }));
    }

    /**
     * Linear search by exact sku; returns the first match, or null.
     */
    private static GaaBillingProduct findIn(List<GaaBillingProduct> products, String sku) {
        for (GaaBillingProduct product : products) {
            if (product.getSku().equals(sku)) {
                return product;
            }
        }
        return null;
    }

    //region purchase

    @Override
    public void buyItem(@NonNull Activity activity, @NonNull PurchaseRequestContext<GaaBillingProduct> context) {
        // The product is read now; the launch itself waits for the connection.
        final GaaBillingProduct product = context.getProduct();
        runWhenConnected(() -> {
            final PurchaseFlowParams params = PurchaseFlowParams.newBuilder().setProductId(product.getSku())
                    .setProductType(product.getProductDetailType()).setDeveloperPayload(context.getDeveloperPayload()).build();
            BillingMetrics.logPurchasingEvent();
            // Set just before the launch so that the asynchronous answer can be tied to this
            // product. It is never cleared, so a later answer without a new launch still refers to
            // this context.
            pendingPurchase = context;
            final IapResult result = client.launchPurchaseFlow(activity, params);
            // A launch the client rejects is reported at once; no answer will come to
            // onPurchasesUpdated for it.
            if (!result.isSuccess()) {
                onPurchaseFailed(MRGSBillingError.OneStoreError(result.getResponseCode(), "launchPurchaseFlow: " + result.getMessage()), product, null);
            }
        });
    }

    /** An owned product is not sold twice: its unfinished purchase is looked up and finished instead. */
    @Override
    public void onPurchasesUpdated(IapResult result, List<PurchaseData> purchases) {
        // Read once; before any launch, a placeholder product named "unknown" is used in reports.
        final PurchaseRequestContext<GaaBillingProduct> context = pendingPurchase;
        final MRGSBillingProduct product = context != null ? context.getProduct() : new BillingProduct("unknown");
        // A success with a null list falls through to the failure branch below.
        if (result.isSuccess() && purchases != null) {
            BillingMetrics.logPurchasedEvent();
            // Validation runs off the calling thread.
            MRGSThreadUtil.invokeInBackground(() -> processPurchases(purchases));
        } else if (result.getResponseCode() == PurchaseClient.ResponseCode.RESULT_USER_CANCELED) {
            BillingMetrics.logCanceledEvent();
            onPurchaseCancelled(product, null);
        } else if (result.getResponseCode() == PurchaseClient.ResponseCode.RESULT_ITEM_ALREADY_OWNED && context != null) {
            // The owned purchases of the launched product's type are queried and the answer goes
            // to onOwnedPurchasesResponse. Without a launched context, this code is reported as a
            // plain failure instead.
            client.queryPurchasesAsync(context.getProduct().getProductDetailType(), new OneStoreBillingOwnedPurchasesListener(this));
        } else {
            BillingMetrics.logFailedEvent();
            onPurchaseFailed(MRGSBillingError.OneStoreError(result.getResponseCode(), "onPurchasesUpdated: " + result.getMessage()), product, null);
        }
    }

    void onOwnedPurchasesResponse(IapResult result, List<PurchaseData> purchases) {
        // A failed query counts as no purchases. Only purchases of the launched sku are kept:
        // owned [x, y] with y launched gives [y].
        final PurchaseRequestContext<GaaBillingProduct> context = pendingPurchase;
        final List<PurchaseData> owned = new ArrayList<>();
        for (PurchaseData data : result.isSuccess() ? purchases : new ArrayList<PurchaseData>()) {
            if (data.getProductId().equals(context.getProduct().getSku())) {
                owned.add(data);
            }
        }
        if (owned.isEmpty()) {
            // Reported under the already-owned code, carrying the owned-purchases query's message.
            onPurchaseFailed(MRGSBillingError.OneStoreError(PurchaseClient.ResponseCode.RESULT_ITEM_ALREADY_OWNED,
                    "The item is owned, but its purchase was not found: " + result.getMessage()), context.getProduct(), null);
        } else {
            MRGSThreadUtil.invokeInBackground(() -> processPurchases(owned));
        }
    }

    /**
     * Each purchase is handled on its own. One whose product was never loaded fails with
     * unknownProduct and a product built from its id, while the others go to validatePurchase.
     */
    private void processPurchases(List<PurchaseData> purchases) {
        for (PurchaseData data : purchases) {
            final OneStoreTransaction transaction = new OneStoreTransaction(data);
            final GaaBillingProduct product = findProduct(data.getProductId());
            if (product == null) {
                onPurchaseFailed(MRGSBillingError.unknownProduct(data.getProductId()), new BillingProduct(data.getProductId()), transaction);
            } else {
                validatePurchase(product, transaction);
            }
        }
    }

    @NonNull
    @Override
    public HttpRequest createValidationRequest(@NonNull GaaBillingProduct product, @NonNull OneStoreTransaction transaction) throws Exception {
        // Price comes from the micros string: "1990000" times 1e-6 gives 1.99. A non-numeric
        // string makes parseDouble throw, which leaves through this method's throws clause.
        final JSONObject productParams = new JSONObject().put("productId", product.getSku()).put("title", product.getTitle())
                .put("price", Double.parseDouble(product.getPriceMicros()) * 1e-06).put("currency", product.getCurrency());
        final JSONObject params = new JSONObject()
                .put("productParams", new JSONArray().put(productParams))
                .put("device", new JSONObject().put("deviceId", DeviceUtils.getDeviceIdBlocking()).put("country", MRGSDevice.getInstance().getCountry()))
                .put("user", new JSONObject().put("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")))
                .put("createTime", transaction.data.getPurchaseTime() / 1000)
                .put("transactionId", transaction.getTransactionId())
                .put("developerPayload", transaction.getDeveloperPayload())
                .put("transactionReceipt", new JSONObject().put("signature", transaction.getSignature()).put("data", transaction.getRawPurchaseResult()).toString())
                .put("isSubscription", "subs".equals(product.getType()))
                .put("storeCode", storeCode);
        final String appId = MRGSApplication.getInstance().getAppId();
        // The endpoint is built from the app id and the path "payments/onestore/" on the service
        // host.
        return new HttpRequest.Builder()
                .url(((MRGServiceImpl) MRGService.getInstance()).getHost().makeEndpoint(appId, "payments/onestore/"))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, params.toString()))
                .build();
    }

    @Override
    public void processValidatedPurchase(@NonNull GaaBillingProduct product, @NonNull OneStoreTransaction transaction) {
        // A "cons" product is always consumed; another product completes directly if it is already
        // acknowledged, or is acknowledged first. The store answers through listener objects to
        // onConsumeResponse or onAcknowledgeResponse.
        if ("cons".equals(product.getType())) {
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseData(transaction.data).build(), new OneStoreBillingConsumeListener(this, product));
        } else if (transaction.data.isAcknowledged()) {
            completePurchase(product, transaction);
        } else {
            // The user id is captured now, so the log names the user the purchase was validated
            // for, even if the current user changes before the answer.
            final TransactionRecord record = new TransactionRecord(transaction.getTransactionId(), MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            client.acknowledgeAsync(AcknowledgeParams.newBuilder().setPurchaseData(transaction.data).build(),
                    new OneStoreBillingAcknowledgeListener(this, product, record));
        }
    }

    void onConsumeResponse(GaaBillingProduct product, IapResult result, PurchaseData data) {
        // The transaction is rebuilt from the data the store returns; the message names its order
        // id.
        finishPurchase(product, result, new OneStoreTransaction(data), "consumeAsync of " + data.getOrderId());
    }

    /** The record names the transaction and the user it was validated for. */
    void onAcknowledgeResponse(GaaBillingProduct product, TransactionRecord record, IapResult result, PurchaseData data) {
        finishPurchase(product, result, new OneStoreTransaction(data),
                "acknowledgeAsync of " + record.getTransactionId() + " (user " + record.getUserId() + ")");
    }

    /**
     * Shared end of consume and acknowledge. Both failures log the consuming-failed metric and
     * read, for example, "consumeAsync of X failed: " followed by the store message.
     */
    private void finishPurchase(GaaBillingProduct product, IapResult result, OneStoreTransaction transaction, String what) {
        if (result.isSuccess()) {
            completePurchase(product, transaction);
        } else {
            BillingMetrics.logConsumingFailedEvent();
            onPurchaseFailed(MRGSBillingError.OneStoreError(result.getResponseCode(), what + " failed: " + result.getMessage()), product, transaction);
        }
    }

    //endregion

    //region restore

    /** In-app purchases first (OneStoreBillingRestoreInAppListener, nothing collected yet), then subscriptions (OneStoreBillingRestoreSubsListener, with the in-app ones). */
    @Override
    public void startRestore() {
        // The empty Optional marks the first, in-app stage for onRestoreResponse.
        runWhenConnected(() -> client.queryPurchasesAsync(PurchaseClient.ProductType.INAPP,
                new OneStoreBillingRestoreInAppListener(this, Optional.empty())));
    }

    /**
     * An empty collected means the in-app stage: its purchases are carried into a subscription
     * query. A present one ends the restore with both lists. A failed query is only logged, and
     * the other stage still runs: in-app [a] with a failed subscription query restores [a].
     */
    void onRestoreResponse(Optional<List<PurchaseData>> collected, IapResult result, List<PurchaseData> purchases) {
        // Copied, so the list carried by the listener is never modified.
        final List<PurchaseData> all = new ArrayList<>(collected.orElse(new ArrayList<>()));
        if (result.isSuccess()) {
            all.addAll(purchases);
        } else {
            MRGSLog.d("OneStoreBilling restore query failed: " + result);
        }
        if (!collected.isPresent()) {
            client.queryPurchasesAsync(PurchaseClient.ProductType.SUBS, new OneStoreBillingRestoreSubsListener(this, Optional.of(all)));
            return;
        }
        final List<OneStoreTransaction> transactions = new ArrayList<>();
        for (PurchaseData data : all) {
            transactions.add(new OneStoreTransaction(data));
        }
        // All transactions are restored together in the background.
        MRGSThreadUtil.invokeInBackground(() -> restorePurchases(transactions));
    }

    //endregion

    /**
     * Queries the requested products, in-app ones first and then subscriptions; each product keeps
     * the type it was requested with.
     */
    public static final class ProductDetailsCollector implements Collector<List<GaaBillingProduct>> {
        private final PurchaseClient client;
        /**
         * Maps each requested sku to the type it was requested with.
         */
        private final Map<String, String> types = new HashMap<>();
        /**
         * Pending queries as pairs of store type and sku list; each one is removed as it is sent.
         */
        private final LinkedList<MRGSPair<String, List<String>>> queries = new LinkedList<>();
        /**
         * Grows with each successful query and is handed whole to onSuccess.
         */
        private final List<GaaBillingProduct> products = new ArrayList<>();

        /**
         * The type "subs" goes to the subscription query and every other type to in-app; an empty
         * group adds no query. With no items, collect succeeds at once with an empty list.
         */
        ProductDetailsCollector(PurchaseClient client, Set<MRGSPair<String, String>> items) {
            this.client = client;
            final List<String> inApp = new ArrayList<>();
            final List<String> subs = new ArrayList<>();
            for (MRGSPair<String, String> item : items) {
                types.put(item.first, item.second);
                ("subs".equals(item.second) ? subs : inApp).add(item.first);
            }
            if (!inApp.isEmpty()) {
                queries.add(new MRGSPair<>(PurchaseClient.ProductType.INAPP, inApp));
            }
            if (!subs.isEmpty()) {
                queries.add(new MRGSPair<>(PurchaseClient.ProductType.SUBS, subs));
            }
        }

        @Override
        public void collect(@NonNull ResultCallback<List<GaaBillingProduct>> callback) {
            // Each successful response calls collect again, so queries run one after another; the
            // queue empties as it goes, so one collector serves a single collection.
            final MRGSPair<String, List<String>> query = queries.poll();
            if (query == null) {
                callback.onSuccess(products);
                return;
            }
            client.queryProductDetailsAsync(ProductDetailsParams.newBuilder().setProductIdList(query.second).setProductType(query.first).build(),
                    new OneStoreBillingProductDetailsListener(callback, this));
        }

        /** The first failed query ends the collection with its error. */
        void onProductDetailsResponse(ResultCallback<List<GaaBillingProduct>> callback, IapResult result, List<ProductDetail> details) {
            if (!result.isSuccess()) {
                callback.onFailed(MRGSBillingError.OneStoreError(result.getResponseCode(), "queryProductDetailsAsync: " + result.getMessage()));
                return;
            }
            for (ProductDetail detail : details) {
                // The type comes from the request; an id the store returns that was not requested
                // gets a null type.
                products.add(new GaaBillingProduct(detail, types.get(detail.getProductId())));
            }
            collect(callback);
        }
    }

    /** A ONE store purchase; its order id is the transaction id. */
    public static final class OneStoreTransaction extends BaseTransaction {
        /**
         * The store's own purchase data, passed back as-is to consume and acknowledge.
         */
        final PurchaseData data;

        OneStoreTransaction(PurchaseData data) {
            this.data = data;
        }

        @NonNull
        @Override
        public String getProductId() {
            return data.getProductId();
        }

        @Override
        public String getTransactionId() {
            return data.getOrderId();
        }

        @NonNull
        @Override
        public String getRawPurchaseResult() {
            return data.getOriginalJson();
        }

        @NonNull
        @Override
        public String getSignature() {
            return data.getSignature();
        }

        @Override
        public String getDeveloperPayload() {
            return data.getDeveloperPayload();
        }

        @NonNull
        @Override
        public TransactionStatus getStatus() {
            // Every state other than PURCHASED maps to FAILED.
            return data.getPurchaseState() == PurchaseData.PurchaseState.PURCHASED ? TransactionStatus.PURCHASED : TransactionStatus.FAILED;
        }

        @Override
        public int getFailureCode() {
            // The raw purchase state is returned, whatever it is, including for purchased items.
            return data.getPurchaseState();
        }

        @NonNull
        @Override
        public String toString() {
            return "OneStoreTransaction(" + data + ")";
        }
    }
}
