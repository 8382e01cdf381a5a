/*
 * Connects an app's purchase flow to the Huawei in-app purchase client: it loads product details,
 * starts purchases, restores owned purchases, finishes consumable and non-consumable purchases,
 * and reports every outcome to an optional delegate on the UI thread. Store calls are chained
 * through task success and failure listeners. Work requested before the client is ready waits in
 * pendingActions until connectToService's environment check finishes. A completed purchase first
 * has its receipt sent to the server through MRGSTransferManager; requestSuccess and requestFail
 * then consume or check the owned purchase before the result stored in lastPurchaseResult is
 * delivered. During a restore, pendingPurchases counts down as results are dispatched.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.HuaweiProduct;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.ProductTypes;
import games.my.mrgs.billing.internal.RequestCallback;
import games.my.mrgs.billing.internal.TransactionCache;
import games.my.mrgs.billing.internal.TransactionRecord;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;
import games.my.mrgs.billing.internal.huawei.StatusFix;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Store back end for MRGSBilling; its public entry points either act at once when connected or
 * queue a runnable for after connection setup.
 */
public final class HuaweiBilling extends MRGSBilling implements BillingListener, BillingEvents, RequestCallback {

    public static final int DEFAULT_CODE = 0;

    @NonNull
    private final IapClient iapClient;
    @NonNull
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Products cached by sku by the product loader; findProduct reads it, and proceedPurchase
     * writes purchase details into the cached entries themselves.
     */
    @NonNull
    private final ConcurrentHashMap<String, HuaweiProduct> productsBySku = new ConcurrentHashMap<>();
    /**
     * Restore work queue: filled with every owned purchase a restore finds, and emptied one entry
     * per pending, failed or successful dispatch until restore completion is posted.
     */
    @NonNull
    private final ConcurrentLinkedQueue<PurchaseResultInfo> pendingPurchases = new ConcurrentLinkedQueue<>();
    /**
     * Holds transaction-and-user records saved in requestSuccess for non-consumables;
     * proceedPurchase asks it whether an order can be delivered without sending a receipt.
     */
    @NonNull
    private final TransactionCache purchaseTracker = new TransactionCache();
    /**
     * Runnables waiting for connection setup; both setup callbacks post them to the UI thread in
     * insertion order.
     */
    @NonNull
    private final ConcurrentLinkedQueue<Runnable> pendingActions = new ConcurrentLinkedQueue<>();
    /**
     * Last environment check result, kept so receipts can carry its carrier id.
     */
    @Nullable
    private IsEnvReadyResult envReadyResult = null;
    /**
     * Single slot for the most recent purchase request; several failure paths fall back to its
     * product id when no sku is at hand.
     */
    @NonNull
    private Optional<MRGSBankPurchaseRequest> lastPurchaseRequest = Optional.empty();
    /**
     * Single slot for the result built in proceedPurchase while its receipt is checked; consume
     * and acknowledge success deliver whatever it holds at that moment.
     */
    @NonNull
    private Optional<MRGSBankPurchaseResult> lastPurchaseResult = Optional.empty();
    /**
     * Skus whose receipt has been queued for the server and not yet answered; proceedPurchase
     * skips sending a second receipt for a sku listed here.
     */
    @NonNull
    private final List<String> pendingSkus = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Set only by the setup callbacks: true only after an environment check returned code 0.
     */
    private boolean connected;
    /**
     * Guards connectToService so only one environment check runs at a time.
     */
    private boolean connecting;
    /**
     * When true, each successful products response starts a restore.
     */
    private boolean autoRestore;

    /**
     * True from the start of a restore until its queue drains or its query fails; a second
     * restoreTransaction is refused while set.
     */
    private volatile boolean restoring;
    /**
     * Per-sku developer payloads stored when a purchase starts and attached to every result built
     * for that sku.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();

    /**
     * Package-private: built inside the billing package and bound to the application context, not
     * to an activity.
     */
    HuaweiBilling() {
        MRGSLog.d("i" + " init");
        Context applicationContext = MRGService.getAppContext();
        iapClient = Iap.getIapClient(applicationContext);
        // Lets the store report purchases in a pending state, which proceedPurchase forwards to
        // the delegate as pending purchases.
        iapClient.enablePendingPurchase();
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        MRGSLog.d("i" + " autoRestoreTransactions is "
                + ((autoRestore) ? "enabled" : "disabled"));
        this.autoRestore = autoRestore;
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        // An empty payload string is stored in payloadStorage for the sku instead of no payload.
        buyItem(sku, "");
    }

    /**
     * Returns a new list built from the cache at call time; products loaded later are not added to
     * it.
     */
    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        return new ArrayList<MRGSBillingProduct>(productsBySku.values());
    }

    /**
     * Returns null for an unknown or null sku, which the failure paths pass on as a null product.
     */
    @Nullable
    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        return findProduct(sku).orElse(null);
    }


    /**
     * Reports the current flag only; unlike the callback overload it never starts a connection, so
     * it returns false before the first setup finishes.
     */
    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        MRGSLog.d("isBillingAvailable: " + connected);

        return connected;
    }

    /**
     * Starts the environment check on lifecycle start; connectToService ignores the call when
     * already connected or connecting.
     */
    @Override
    public void onStart() {
        MRGSLog.function();
        connectToService();
    }


    @Override
    public void onStop() {
        MRGSLog.function();
    }

    /**
     * Uses a client bound to the given activity, not the stored application client; the failure
     * listener only logs, so callers get no error back.
     */
    @Override
    public void openSubscriptionManager(@NonNull final Activity activity) {
        StartIapActivityReq startIapActivityReq = new StartIapActivityReq();
        startIapActivityReq.setType(2);
        Iap.getIapClient(activity).startIapActivity(startIapActivityReq)
                .addOnSuccessListener(result -> launchIapActivity(activity, result))
                .addOnFailureListener(HuaweiBilling::onStartIapActivityFailure);
    }

    /**
     * Failure answer for a sku; it releases the pendingSkus entry and reports a failed purchase.
     */
    @Override
    public void requestFail(int errorCode, String message, String sku, MRGSMap transportParams) {
        // A null sku falls back to the product id of the last purchase request.
        if (sku == null) {
            if (lastPurchaseRequest.isPresent()) {
                sku = lastPurchaseRequest.get().getProductId();
            }
        }

        // A known sku releases only its own pendingSkus entry; an unknown or null sku clears them
        // all, so any later purchase may send a receipt again.
        Optional<HuaweiProduct> optionalItem = findProduct(sku);
        if (optionalItem.isPresent()) {
            pendingSkus.remove(sku);
        } else {
            pendingSkus.clear();
        }

        final MRGSError error = MRGSBillingError.MRGSBillingError(errorCode, message);
        reportPurchaseFailure(error, optionalItem.isPresent() ? optionalItem.get() : null);
    }

    /**
     * Loads details for the requested skus and answers through postProductsResponse or
     * postProductsError on the UI thread.
     */
    @Override
    public void requestProductsInfo(final MRGSBankProductsRequest productRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        // An empty request fails at once with InvalidProductIdentifier and never touches the
        // store.
        if (productRequest.isEmpty()) {
            postProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                    "productsRequest with empty products")));
            return;
        }
        final Runnable loadProductsAction = new Runnable() {
            @Override
            public void run() {
                loadProductsInfo(productRequest);
            }
        };

        MRGSLog.d("isBillingAvailable: " + connected);
        // When connected the load runs on the UI thread now; otherwise it waits in pendingActions
        // and runs after setup, whatever its outcome.
        if (connected) {
            MRGSThreadUtil.runOnUiThread(loadProductsAction);
        } else {
            pendingActions.add(loadProductsAction);
            connectToService();
        }
    }

    /**
     * Success answer for a sku's receipt: it releases the pendingSkus entry and finishes the
     * purchase with the store, after which lastPurchaseResult goes to the delegate.
     */
    @Override
    public void requestSuccess(String answer, String sku, MRGSMap transportParams) {
        MRGSLog.function(true);
        MRGSLog.d("i" + " requestSuccess answer: " + answer);
        Optional<HuaweiProduct> optionalItem = findProduct(sku);
        // An unknown sku clears every pendingSkus entry and reports error code 3 with a bare
        // product built from the sku.
        if (!optionalItem.isPresent()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + sku);
            pendingSkus.clear();
            reportPurchaseFailure(error, new BillingProduct(sku));
            return;
        } else {
            pendingSkus.remove(sku);
        }

        HuaweiProduct item = optionalItem.get();
        MRGSLog.function(true);
        // Consumables are looked up among owned purchases and consumed; every other type is
        // recorded, then checked among owned purchases and acknowledged.
        if (item.getType().equals("cons")) {
            queryConsumableInBackground(item);
        } else {
            // Records the order id proceedPurchase stored on the cached item together with the
            // current user, or "" when no user is set; proceedPurchase later checks this cache
            // with hasValidTransaction.
            purchaseTracker.saveTransactions(new TransactionRecord(item.transactionId,
                    MRGSUsers.getInstance().getCurrentUserIdOptional()
                            .orElse("")));
            queryOwnedInBackground(item);
        }
    }

    /**
     * Replays every owned purchase through proceedPurchase, so the delegate gets one pending,
     * failed or successful callback per purchase, then onTransactionsRestoreCompleted.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // Needs loaded products because proceedPurchase resolves restored purchases through
        // productsBySku.
        if (productsBySku.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        } else if (restoring) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        // Set before the asynchronous work is queued so a second call made before it starts is
        // already refused.
        restoring = true;

        final Runnable restoreTransaction = new Runnable() {
            @Override
            public void run() {
                runRestoreInBackground();
            }
        };

        MRGSLog.d("isBillingAvailable: " + connected);
        if (connected) {
            MRGSThreadUtil.runOnUiThread(restoreTransaction);
        } else {
            pendingActions.add(restoreTransaction);
            connectToService();
        }
    }

    /**
     * Null clears the delegate; every dispatch method checks for one and drops its event when none
     * is set.
     */
    @Override
    public void setDelegate(@Nullable MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void startConnection() {
        connectToService();
    }


    /**
     * A null result does nothing, so no activity starts and no error is logged.
     */
    private static void launchIapActivity(Activity activity, @Nullable StartIapActivityResult result) {
        if (result != null) {
            result.startActivity(activity);
        }
    }

    private static void onStartIapActivityFailure(@NonNull Exception e) {
        MRGSLog.d("Huawei startIapActivity onFailure: "  + e.getMessage());
    }

    /**
     * Moves the chain of owned-purchase queries off the calling thread.
     */
    private void runRestoreInBackground() {
        MRGSThreadUtil.invokeInBackground(() -> HuaweiBilling.this.startRestoreQuery());
    }

    /**
     * Checks containsKey first, so a null sku or one never loaded gives an empty Optional without
     * a map lookup on null.
     */
    @NonNull
    private Optional<HuaweiProduct> findProduct(@Nullable String sku) {
        MRGSLog.function();
        HuaweiProduct item;
        if (sku != null && productsBySku.containsKey(sku)) {
            item = productsBySku.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + item);
            return Optional.ofNullable(item);
        }

        MRGSLog.d("getProductInfoInternal item is: null");
        return Optional.empty();
    }

    /**
     * Turns a finished product load into a products response listing both the loaded products and
     * the requested skus the store did not return.
     */
    private final class ProductsLoadCallbackImpl implements ProductInfoLoader.ProductsLoadCallback {

        @NonNull
        private final MRGSBankProductsRequest request;

        public ProductsLoadCallbackImpl(@NonNull MRGSBankProductsRequest request) {
            this.request = request;
        }

        /**
         * Caches each loaded product first, so the delegate can look them up when the response
         * arrives.
         */
        @Override
        public void onLoadingSuccess(@NonNull ArrayList<HuaweiProduct> products) {
            for (HuaweiProduct item : products) {
                HuaweiBilling.this.cacheProduct(item);
            }

            // Report every requested sku that the store did not return
            final List<String> notLoadedSkuList = new LinkedList<String>();
            final Set<String> receivedProducts = new HashSet<String>();
            for (HuaweiProduct loadedSku : products) {
                receivedProducts.add(loadedSku.getSku());
            }
            // Example: a request for a, b and c that returns a and c gives a notLoadedSkuList of
            // [b]; duplicate requested skus are listed once each time they appear.
            for (MRGSPair<String, String> entry : request.getItems()) {
                if (!receivedProducts.contains(entry.first)) {
                    notLoadedSkuList.add(entry.first);
                }
            }
            BankProductsResponse response = BankProductsResponse.newInstance(products, notLoadedSkuList);
            HuaweiBilling.this.postProductsResponse(response);
        }

        /**
         * Any failed batch fails the whole load; products from earlier batches are not reported.
         */
        @Override
        public void onLoadingError(@NonNull Exception e) {
            MRGSError error = MRGSBillingError.HuaweiError(1, e.getMessage());
            HuaweiBilling.this.postProductsError(BankProductsResponse.newInstance(error));
        }
    }

    /**
     * A product with a sku already cached replaces the earlier entry.
     */
    private void cacheProduct(@NonNull HuaweiProduct item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        productsBySku.put(item.getSku(), item);
        MRGSLog.d("size: " + productsBySku.size());
    }

    /**
     * Asks the store for owned purchases of each price type in turn, starting the next query only
     * after the previous one succeeds, and hands the combined list to its callback.
     */
    private static final class RestoreTransactionsHelper implements OnSuccessListener<OwnedPurchasesResult>, OnFailureListener {

        @NonNull
        private final IapClient client;
        /**
         * Price types still to query; queryNextPurchaseType removes the head.
         */
        @NonNull
        private final LinkedList<Integer> queue = new LinkedList<Integer>();
        @NonNull
        private final RestoreTransactionsCallback callback;
        @NonNull
        private final ArrayList<PurchaseResultInfo> results = new ArrayList<PurchaseResultInfo>();

        /**
         * A new helper is built for each restore, so its queue and results start fresh every time.
         */
        RestoreTransactionsHelper(@NonNull IapClient iapClient, @NonNull RestoreTransactionsCallback callback) {
            client = iapClient;
            this.callback = callback;
            // price types: consumable, non-consumable, subscription
            queue.add(0);
            queue.add(1);
            queue.add(2);
        }

        /**
         * With types left it sends one owned-purchases request listening with this object; with
         * the queue empty it reports all collected results, possibly an empty list.
         */
        final void queryNextPurchaseType() {
            final Integer type = queue.poll();
            if (type != null) {
                OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
                ownedPurchasesReq.setPriceType(type);
                Task<OwnedPurchasesResult> task = client.obtainOwnedPurchases(ownedPurchasesReq);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                callback.onRestoreCompleted(results);
            }
        }

        /**
         * A null result or null data list adds nothing but still moves on to the next type.
         */
        @Override
        public void onSuccess(OwnedPurchasesResult result) {
            if (result != null && result.getInAppPurchaseDataList() != null) {
                for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                    final PurchaseResultInfo info = new PurchaseResultInfo();
                    info.setInAppPurchaseData(result.getInAppPurchaseDataList().get(i));
                    // Pairs the i-th purchase data with the i-th signature of the same result.
                    info.setInAppDataSignature(result.getInAppSignature().get(i));
                    results.add(info);
                }
            }
            queryNextPurchaseType();
        }

        /**
         * The first failure ends the chain: remaining types are not queried and collected results
         * are dropped.
         */
        @Override
        public void onFailure(@NonNull Exception e) {
            MRGSLog.error("Error restore transactions. Response message: " + e.getMessage());
            callback.onError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        interface RestoreTransactionsCallback {

            void onRestoreCompleted(ArrayList<PurchaseResultInfo> results);

            void onError(MRGSError error);
        }
    }

    /**
     * Feeds restored purchases into the normal purchase handling and finishes the restore at once
     * when nothing was found.
     */
    private final class RestoreCallbackImpl implements RestoreTransactionsHelper.RestoreTransactionsCallback {

        /**
         * proceedPurchase runs synchronously for each entry on the listener's thread; the dispatch
         * methods remove one entry per delivered result, and the last removal posts completion.
         */
        @Override
        public void onRestoreCompleted(ArrayList<PurchaseResultInfo> results) {
            HuaweiBilling.this.pendingPurchases.addAll(results);
            if (HuaweiBilling.this.pendingPurchases.isEmpty()) {
                MRGSLog.d("restoreTransaction list is empty");
                HuaweiBilling.this.restoring = false;
                HuaweiBilling.this.postRestoreCompleted();
            } else {
                for (PurchaseResultInfo purchase : HuaweiBilling.this.pendingPurchases) {
                    HuaweiBilling.this.proceedPurchase(purchase);
                }
            }
        }

        /**
         * Ends the restore state without telling the delegate, so onTransactionsRestoreCompleted
         * is not called on this path.
         */
        @Override
        public void onError(MRGSError error) {
            HuaweiBilling.this.restoring = false;
            MRGSLog.d("restoreTransaction error" + ", cause: " + error.getErrorText());
        }
    }

    /**
     * Clears leftovers from an earlier restore before the new query chain starts filling the
     * queue.
     */
    private void startRestoreQuery() {
        pendingPurchases.clear();
        RestoreCallbackImpl callback = new RestoreCallbackImpl();
        RestoreTransactionsHelper helper = new RestoreTransactionsHelper(iapClient, callback);
        helper.queryNextPurchaseType();
    }

    /**
     * Loads product details in batches per price type, one store request at a time, and tags each
     * returned product with the type string from the request.
     */
    private static final class ProductInfoLoader implements OnSuccessListener<ProductInfoResult>, OnFailureListener {

        /**
         * Requested type string per sku; onSuccess copies it onto each returned product because
         * the store answer carries no such string.
         */
        @NonNull
        private final TreeMap<String, String> typeBySku = new TreeMap<String, String>();
        @NonNull
        private final IapClient client;
        @NonNull
        private final ArrayList<HuaweiProduct> products;
        @NonNull
        private final ProductsLoadCallback callback;
        /**
         * Pending batches of price type and sku list, sent in insertion order: consumables, then
         * non-consumables, then subscriptions.
         */
        @NonNull
        private final LinkedList<MRGSPair<Integer, List<String>>> batches = new LinkedList<MRGSPair<Integer, List<String>>>();

        // maximum number of product ids per store request
        final static int BATCH_LIMIT = 350;

        /**
         * Sorts requested skus by their type string; a sku with any other type is logged and never
         * requested, so it ends up in the not-loaded list.
         */
        ProductInfoLoader(@NonNull MRGSBankProductsRequest request,
                          @NonNull IapClient client,
                          @NonNull ProductsLoadCallback callback) {
            this.client = client;
            this.callback = callback;
            products = new ArrayList<HuaweiProduct>(request.getItems().size());
            ArrayList<String> consumables = new ArrayList<String>();
            ArrayList<String> nonConsumables = new ArrayList<String>();
            ArrayList<String> subscriptions = new ArrayList<String>();
            for (MRGSPair<String, String> item : request.getItems()) {
                typeBySku.put(item.first, item.second);
                switch (item.second) {
                    case "cons":
                        consumables.add(item.first);
                        break;
                    case "noncons":
                        nonConsumables.add(item.first);
                        break;
                    case "subs":
                        subscriptions.add(item.first);
                        break;
                    default:
                        MRGSLog.vp("i" + " unknown product type: " + item.first);
                        break;
                }

            }
            if (!consumables.isEmpty()) {
                splitIntoBatches(0, consumables);
            }
            if (!nonConsumables.isEmpty()) {
                splitIntoBatches(1, nonConsumables);
            }
            if (!subscriptions.isEmpty()) {
                splitIntoBatches(2, subscriptions);
            }
        }

        /**
         * Example: 800 skus give sublists 0 to 350, 350 to 700 and 700 to 800, so each batch stays
         * within BATCH_LIMIT; the sublists are views of the caller's list.
         */
        private void splitIntoBatches(int priceType,@NonNull ArrayList<String> products) {
            for (int i = 0; i < products.size(); i += BATCH_LIMIT) {
                final int limit = Math.min(i + BATCH_LIMIT, products.size());
                final List<String> skuSubList = products.subList(i, limit);
                batches.add(new MRGSPair<Integer, List<String>>(priceType, skuSubList));
            }
        }

        /**
         * Adds this batch's products to the running list and only then asks for the next batch.
         */
        @Override
        public void onSuccess(ProductInfoResult result) {

            if (result != null) {
                for (ProductInfo info : result.getProductInfoList()) {
                    final HuaweiProduct product = HuaweiProduct.create(info);
                    // Returns null for a product id the request did not contain.
                    final String productType = typeBySku.get(info.getProductId());
                    product.type = productType;
                    products.add(product);
                }
            }
            loadNextBatch();
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            MRGSLog.error("Error loading skuDetails. Response message: " + e.getMessage());
            callback.onLoadingError(e);
        }

        /**
         * Sends the next batch, or reports every product collected across all batches once none
         * are left.
         */
        final void loadNextBatch() {

            final MRGSPair<Integer, List<String>> batch = batches.poll();
            if (batch != null) {
                final ProductInfoReq req = new ProductInfoReq();
                req.setPriceType(batch.first);
                req.setProductIds(batch.second);
                Task<ProductInfoResult> task = client.obtainProductInfo(req);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                callback.onLoadingSuccess(products);
            }
        }

        interface ProductsLoadCallback {

            void onLoadingSuccess(@NonNull ArrayList<HuaweiProduct> products);

            void onLoadingError(@NonNull Exception e);
        }
    }

    /**
     * Starts the batch chain; the response arrives through ProductsLoadCallbackImpl.
     */
    private void loadProductsInfo(@NonNull final MRGSBankProductsRequest request) {

        ProductInfoLoader loader = new ProductInfoLoader(request, iapClient,
                new ProductsLoadCallbackImpl(request));
        loader.loadNextBatch();
    }

    /**
     * Starts the store environment check unless one is already running or succeeded; its callbacks
     * release queued actions.
     */
    private void connectToService() {
        MRGSLog.d("i" + " connectToService: " +
                "connected=" + connected + " connecting=" + connecting);

        // Returns without queuing anything; callers add their own action to pendingActions before
        // calling.
        if (connected || connecting) {
            return;
        }

        connecting = true;
        Task<IsEnvReadyResult> task =
                iapClient.isEnvReady(true);
        task
                .addOnSuccessListener(result -> onBillingSetupFinished(result))
                .addOnFailureListener( e -> onBillingSetupFailed(e));
    }

    /**
     * Marks the connection state from the environment result and runs the queued actions.
     */
    private void onBillingSetupFinished(@NonNull IsEnvReadyResult result) {
        connecting = false;
        // Any return code other than 0 leaves the class disconnected, so a later entry point
        // starts a new check.
        connected = result.getReturnCode() == 0;
        envReadyResult = result;

        if (!connected) {
            Status status = result.getStatus();
            final int code = (status != null) ? status.getStatusCode() : -1;
            String message = (status != null) ? status.getStatusMessage() : "unknown error";
            MRGSLog.d("i" + String.format(" can not connect to billing service cause code=%d and message=%s ",
                    code, message));
        } else {
            MRGSLog.d("i" + " onBillingSetupFinished");
        }

        // Copies then clears the queue before posting, so the actions run after setup in insertion
        // order; they run even when the check failed, and none re-checks the connection.
        LinkedList<Runnable> actions = new LinkedList<Runnable>(pendingActions);
        pendingActions.clear();
        while (!actions.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(actions.poll());
        }
    }

    /**
     * Logs the failure and runs the queued actions as in the success path; the status code checks
     * only change the log text.
     */
    private void onBillingSetupFailed(@NonNull Exception e) {
        MRGSLog.d("i" + " onBillingSetupFailed");
        connecting = false;
        connected = false;
        if (e instanceof IapApiException) {
            Status errStatus = ((IapApiException) e).getStatus();
            if (errStatus.getStatusCode() == 60050) {
                MRGSLog.d("i" + " connection failed, case: " + e);
            } else if (errStatus.getStatusCode() == 60054) {
                MRGSLog.d("i" + " connection failed, case: " +
                        "The current region does not support HUAWEI IAP.");
            } else {
                MRGSLog.d("i" + " connection failed, case: " + e);
            }
        } else {
            MRGSLog.d("i" + " connection failed, case: " + e);
        }

        LinkedList<Runnable> actions = new LinkedList<Runnable>(pendingActions);
        pendingActions.clear();
        while (!actions.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(actions.poll());
        }
    }

    @Override
    public void redeemPromoCode(String code) {

    }

    /**
     * A null request reports a failed purchase with a null product; everything else goes to
     * startPurchase.
     */
    @Override
    public void buyItem(@Nullable final MRGSBankPurchaseRequest req) {
        if (req == null) {
            reportPurchaseFailure(MRGSBillingError
                    .MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                            "MRGSBankPurchaseRequest can not be null"), null);
        } else {
            startPurchase(req);
        }
    }

    /**
     * Checks sku, activity, user and payload size in that order, stopping at the first failure
     * with a failed-purchase report, then stores the payload and creates the purchase intent.
     */
    private void startPurchase(@NonNull MRGSBankPurchaseRequest request) {

        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        lastPurchaseRequest = Optional.of(request);
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        Optional<HuaweiProduct> optionalItem = findProduct(request.getProductId());

        if (!optionalItem.isPresent()) {
            reportPurchaseFailure(MRGSBillingError
                    .MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                            "Invalid SKU: " + request.getProductId()),
                    new BillingProduct(request.getProductId()));
            return;
        }

        final HuaweiProduct item = optionalItem.get();
        if (activity == null) {
            reportPurchaseFailure(MRGSBillingError
                    .MRGSBillingError(MRGSBillingError.InnerError,
                            "[MRGS] BuyItem: activity is null"), item);
            return;
        }

        // A purchase needs a current user; the receipt in proceedPurchase is built with that
        // user's id.
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            reportPurchaseFailure(MRGSBillingError.unknownUser(), item);
            return;
        }

        Optional<String> payload = request.getDeveloperPayload();
        final String developerPayload = payload.orElse(null);
        // The limit counts bytes in the platform default charset (UTF-8 on Android), not
        // characters: 128 two-byte characters make 256 bytes and are rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            reportPurchaseFailure(MRGSBillingError
                            .MRGSBillingError(MRGSBillingError.InnerError,
                                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"),
                    item);
            return;
        }

        // Stored before the store call, so every result built later for this sku, failed or not,
        // carries this payload.
        payloadStorage.putPayload(request.getProductId(), developerPayload);
        final Runnable createPurchaseAction = new Runnable() {
            @Override
            public void run() {
                createPurchaseIntent(item, request, activity);
            }
        };

        MRGSLog.d("isBillingAvailable: " + connected);
        // Connected requests start at once on the UI thread; others wait for setup.
        if (connected) {
            MRGSThreadUtil.runOnUiThread(createPurchaseAction);
        } else {
            pendingActions.add(createPurchaseAction);
            connectToService();
        }
    }

    /**
     * Answers on the calling thread when already connected; otherwise it queues a check that
     * answers after setup with whatever connection state resulted, false included.
     */
    @Override
    public void isBillingAvailable(@NonNull Context context,
                                   @Nullable MRGSBillingAvailableCallback callback) {

        MRGSLog.d("isBillingAvailable: " + connected);

        if (connected) {
            if (callback != null) {
                MRGSLog.d("isBillingAvailable: " + connected);
                callback.onAvailable(connected);
            }
        } else {
            // Queued rather than answered false at once, so the first call also triggers the
            // connection.
            final Runnable checkAvailable = new Runnable() {
                @Override
                public void run() {
                    postAvailabilityCallback(callback);
                }
            };

            MRGSLog.d("isBillingAvailable: " + connected);
            if (connected) {
                MRGSThreadUtil.runOnUiThread(checkAvailable);
            } else {
                pendingActions.add(checkAvailable);
                connectToService();
            }
        }
    }

    /**
     * Posts to the UI thread again, so the callback reads connected after setup has set it.
     */
    private void postAvailabilityCallback(@Nullable final MRGSBillingAvailableCallback callback) {
        MRGSThreadUtil.runOnUiThread(() -> HuaweiBilling.this.notifyAvailability(callback));
    }

    private void notifyAvailability(@Nullable MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            MRGSLog.d("isBillingAvailable: " + connected);
            callback.onAvailable(connected);
        }
    }

    /**
     * Asks the store for a purchase intent for the cached product, using its type string converted
     * to a price type and the request's developer payload.
     */
    private void createPurchaseIntent(@NonNull HuaweiProduct item,
                                      @NonNull MRGSBankPurchaseRequest purchaseRequest,
                                      @NonNull final Activity activity) {
        MRGSLog.vp("i" + " call createPurchaseIntent");
        BillingMetrics.logPurchasingEvent();

        final PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(item.sku);
        req.setPriceType(ProductTypes.parseType(item.type));
        if (purchaseRequest.hasDeveloperPayload()) {
            req.setDeveloperPayload(purchaseRequest.getDeveloperPayload().get());
        }

        final Task<PurchaseIntentResult> task =
                iapClient.createPurchaseIntent(req);
        task
                .addOnSuccessListener(result -> onPurchaseIntentSuccess(item, activity, result))
                .addOnFailureListener(e -> onPurchaseIntentFailure(item, e));
    }

    /**
     * Launches the store's purchase UI through the proxy activity; a null result, a null status or
     * a status without resolution is reported as a failed purchase.
     */
    private void onPurchaseIntentSuccess(HuaweiProduct item, Activity activity,
                                         PurchaseIntentResult result) {
        MRGSLog.d("i" + " createPurchaseIntent, onSuccess");
        if (result == null) {
            MRGSLog.d("i" + " result is null");
            reportPurchaseFailure(MRGSBillingError.HuaweiError(1,
                    "result is null"), item);
            return;
        }

        Status status = result.getStatus();
        if (status == null) {
            MRGSLog.d("i" + " status is null");
            reportPurchaseFailure(MRGSBillingError.HuaweiError(1,
                    "status is null"), item);
            return;
        }

        if (status.hasResolution()) {
            // The proxy activity launches the store UI from the resolution
            Intent intent = new Intent(activity, HuaweiBillingProxyActivity.class);
            intent.putExtra("resolution", new StatusFix(status));
            activity.startActivity(intent);
        } else {
            MRGSLog.d("i" + " resolution intent is null");
            reportPurchaseFailure(MRGSBillingError
                    .HuaweiError(1,
                            "resolution intent is null"), item);
        }
    }

    /**
     * The exception message becomes the error text; no purchase was created, so there is nothing
     * to consume or acknowledge.
     */
    private void onPurchaseIntentFailure(final HuaweiProduct item, Exception e) {
        MRGSLog.d("i" + " createPurchaseIntent, onFiled: " + e);
        MRGSError error = MRGSBillingError.HuaweiError(1,
                e.getMessage());
        reportPurchaseFailure(error, item);
    }

    /**
     * Runs the owned-purchase query for non-consumables off the calling thread.
     */
    private void queryOwnedInBackground(@NonNull HuaweiProduct item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> queryOwnedForAcknowledge(item));
    }

    private void queryConsumableInBackground(@NonNull HuaweiProduct item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> queryOwnedForConsume(item));
    }

    /**
     * Consumes off the calling thread; the result arrives through onConsumeSuccess or
     * onConsumeOwnedPurchaseFailed.
     */
    private void consumeInBackground(@NonNull final InAppPurchaseData purchaseData,
                                     @NonNull final HuaweiProduct item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() ->
                HuaweiBilling.this.consumeOwnedPurchase(purchaseData, item));
    }

    /**
     * Finishes a non-consumable after the server answer: it finds the owned purchase for the sku
     * and delivers lastPurchaseResult only when that purchase's state is 0.
     */
    private void acknowledgeBoughtItem(final HuaweiProduct item, OwnedPurchasesResult result) {
        if (result == null || result.getInAppPurchaseDataList() == null) {
            reportPurchaseFailure(MRGSBillingError
                    .HuaweiError(1,
                            "acknowledgeBoughtItemAsync, failed: result is empty"), item);
            return;
        }
        List<InAppPurchaseData> inAppPurchaseDataList = new ArrayList<InAppPurchaseData>();
        // Entries that fail to parse are logged and skipped, so one bad entry does not stop the
        // search.
        for (String inAppPurchaseData : result.getInAppPurchaseDataList()) {
            try {
                inAppPurchaseDataList.add(new InAppPurchaseData(inAppPurchaseData));
            } catch (Exception e) {
                MRGSLog.d("i" + " acknowledgeBoughtItemAsync, parse purchaseData failed: " + e);
            }
        }
        // Takes the first parsed purchase whose product id equals the sku.
        Optional<InAppPurchaseData> itemOptional = MRGSCollections
                .find(inAppPurchaseDataList, item.sku, (purchaseData, sku) ->
                        isSameProduct(purchaseData, sku));
        // No owned purchase for the sku ends the flow with no delegate callback at all.
        if (!itemOptional.isPresent()) {
            return;
        }
        InAppPurchaseData inAppPurchaseData = itemOptional.get();
        // State 0 is the only one delivered as success; any other state becomes the error code of
        // the failure report.
        if (inAppPurchaseData.getPurchaseState() == 0) {
            deliverPurchaseResult(lastPurchaseResult);
        } else {
            final MRGSError error = MRGSBillingError.HuaweiError(inAppPurchaseData.getPurchaseState(),
                    "onAcknowledgePurchaseResponse, state: " + inAppPurchaseData.getPurchaseState());
            reportPurchaseFailure(error, item);
        }
    }

    private void onAcknowledgeFailure(Exception e, final HuaweiProduct item) {
        reportPurchaseFailure(MRGSBillingError.HuaweiError(1,
                "acknowledgeBoughtItemAsync, failed: " + e), item);
    }

    private void processPurchase(final PurchaseResultInfo rawPurchase) {
        proceedPurchase(rawPurchase);
    }

    /**
     * Parses and handles the purchase off the calling thread.
     */
    private void processPurchaseInBackground(@NonNull final PurchaseResultInfo rawPurchase) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() ->
                HuaweiBilling.this.processPurchase(rawPurchase));
    }

    /**
     * Turns one raw store purchase into a delegate callback or a receipt check by purchase state:
     * pending states go straight to the delegate, state 0 is delivered or sent to the server, and
     * others fail.
     */
    private void proceedPurchase(@NonNull PurchaseResultInfo rawPurchase) {
        MRGSLog.function();

        String errorMessage;
        final InAppPurchaseData data;
        // Unparseable data fails against the last request's sku, or "" when there was none, which
        // getProductInfo turns into a null product.
        try {
            data = new InAppPurchaseData(rawPurchase.getInAppPurchaseData());
        } catch (Exception e) {
            MRGSLog.d("i" + " proceedPurchase failed: " + e);
            String sku = lastPurchaseRequest.isPresent() ?
                    lastPurchaseRequest.get().getProductId() : "";
            reportPurchaseFailure(MRGSBillingError.MRGSBillingError(3, "" + e),
                    getProductInfo(sku));
            return;
        }

        switch (data.getPurchaseState()) {
            // Integer.MIN_VALUE and 3 are reported to the delegate as pending purchases
            case Integer.MIN_VALUE:
            case 3:
                final BankTransaction transaction = new BankTransaction();
                transaction.setTransactionId(data.getOrderID());
                transaction.setSignature(rawPurchase.getInAppDataSignature());
                final String sku = data.getProductId();
                Optional<HuaweiProduct> optionalItem = findProduct(sku);
                MRGSBillingProduct item;
                if (optionalItem.isPresent()) {
                    item = optionalItem.get();
                } else {
                    item = new BillingProduct(sku);
                }
                // A sku with no stored payload gets "" in the result.
                final String payload = payloadStorage.getPayload(sku).orElse("");
                final BankPurchaseResult result = new BankPurchaseResult(sku, item,
                        transaction, payload);
                postPendingPurchase(result);
                return;
            // Purchased state: the cached item is updated with order id, raw data and token, and a
            // result is built; an unknown product is reported as an error with code 3.
            case 0:
                MRGSLog.function();
                final String productId = data.getProductId();
                Optional<HuaweiProduct> optionalItem2 = findProduct(productId);
                if (optionalItem2.isPresent()) {
                    final HuaweiProduct item2 = optionalItem2.get();
                    item2.transactionId = data.getOrderID();
                    item2.rawPurchaseInfo = rawPurchase.getInAppPurchaseData();
                    item2.purchaseToken = data.getPurchaseToken();
                    final String purchaseData = rawPurchase.getInAppPurchaseData();
                    final String dataSignature = rawPurchase.getInAppDataSignature();
                    final String payload2 = payloadStorage.getPayload(productId).orElse("");
                    MRGSLog.vp("purchaseData = " + purchaseData);
                    MRGSLog.vp("dataSignature = " + dataSignature);
                    MRGSLog.vp("payload = " + payload2);
                    final BankTransaction bankTransaction = new BankTransaction();
                    bankTransaction.setTransactionId(data.getOrderID());
                    bankTransaction.setRawPurchaseResult(purchaseData);
                    bankTransaction.setSignature(dataSignature);

                    final Optional<MRGSBankPurchaseResult> result2 = Optional.of(new
                            BankPurchaseResult(item2.getSku(), item2,
                            bankTransaction, payload2));
                    // An order already recorded for the current user is delivered at once;
                    // otherwise the result waits in lastPurchaseResult for the server answer.
                    if (purchaseTracker.hasValidTransaction(bankTransaction.getTransactionId(),
                            MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""))) {
                        deliverPurchaseResult(result2);
                    } else {
                        // Overwrites any earlier waiting result, so only the latest purchase is
                        // delivered after consume or acknowledge.
                        lastPurchaseResult = result2;
                        // Sends one receipt per sku at a time; while a sku is in pendingSkus,
                        // repeat purchases of it only update lastPurchaseResult.
                        if (!pendingSkus.contains(data.getProductId())) {
                            MRGSMap jsonData = new MRGSMap()
                                    .addObject("signature", rawPurchase.getInAppDataSignature())
                                    .addObject("data", rawPurchase.getInAppPurchaseData());
                            String transactionReceipt = MRGSJson.stringWithMap(jsonData);
                            final long microsPrice = item2.getProductInfo().getMicrosPrice();
                            final String currencyCode = item2.getProductInfo().getCurrency();
                            final MRGSRequest.BankCheckReceipt params = new MRGSRequest.BankCheckReceipt(false);
                            // Example: 990000 micros with currency "USD" gives a price of 0.99
                            // USD; with no micros or currency the cached item's own price is used
                            // instead.
                            if (microsPrice > 0 && !MRGSStringUtils.isEmpty(currencyCode)) {
                                params.setPrice(microsPrice * 1e-6, currencyCode);
                            } else {
                                params.setPrice(item2.price);
                            }
                            params.setProductDescription(item2.description).setProductTitle(item2.title)
                                    .setProductSku(item2.sku)
                                    .setTransactionReceipt(transactionReceipt).setTransactionId(data.getOrderID())
                                    .setDeveloperPayload(payload2)
                                    .setBilling("huawei");
                            // The carrier id from the last environment check is added only when
                            // one was reported.
                            if (envReadyResult != null && MRGSStringUtils.isNotEmpty(envReadyResult.getCarrierId())) {
                                params.setCarrierId(envReadyResult.getCarrierId());
                            }
                            // Consumable receipts prefer the user id PayloadStorage returns for
                            // the sku, then the current user, then ""; other types always use the
                            // current user.
                            if (item2.type.equals("cons")) {
                                params.setUserId(payloadStorage.retrieveUserFromPayload(item2.getSku())
                                        .orElse(MRGSUsers.getInstance().getCurrentUserIdOptional()
                                                .orElse("")));
                            } else {
                                params.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
                            }
                            params.setProductType(item2.type);
                            params.setHuaweiPurchaseInfo(item2.sku, data.getOrderID(), item2.type,
                                    (int) microsPrice, item2.getCurrency());
                            MRGSLog.vp("billing params2Send = " + params.build());
                            // Marked before queuing the receipt so a repeat of this sku does not
                            // send a second one before the answer clears it.
                            pendingSkus.add(item2.getSku());
                            MRGSTransferManager.addToSendingBuffer(params);
                            MRGSLog.d("Product info was send");
                        }
                    }
                } else {
                    errorMessage = "[MRGS] purchaseComplete. Ошибка при покупке item is null";
                    final MRGSError error = MRGSBillingError.MRGSBillingError(3, errorMessage);
                    reportPurchaseFailure(error, getProductInfo(productId));
                }
                return;
            // Any other state falls through to a failure with code 0 whose text names the state.
            default:
                errorMessage = "proceedPurchase state: " + data.getPurchaseState();
                break;
        }

        final MRGSError error = MRGSBillingError.MRGSBillingError(0, errorMessage);
        reportPurchaseFailure(error, getProductInfo(data.getProductId()));
    }

    /**
     * Queries owned purchases of the item's price type; the matching one is consumed in
     * consumeBoughtItem.
     */
    private void queryOwnedForConsume(final HuaweiProduct item) {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(ProductTypes.parseType(item.type));
        Task<OwnedPurchasesResult> task =
                iapClient.obtainOwnedPurchases(req);
        task
                .addOnSuccessListener(result -> consumeBoughtItem(item, result))
                .addOnFailureListener(e -> onConsumeItemFailure(item, e));
    }

    private void onConsumeItemFailure(final HuaweiProduct item, Exception e) {
        final MRGSError error = MRGSBillingError.HuaweiError(1,
                "consumeBoughtItemAsync(item), failed: " + e);
        reportPurchaseFailure(error, item);
    }

    /**
     * Queries owned purchases of the item's price type; acknowledgeBoughtItem checks the matching
     * one.
     */
    private void queryOwnedForAcknowledge(final HuaweiProduct item) {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(ProductTypes.parseType(item.type));
        Task<OwnedPurchasesResult> task = iapClient.obtainOwnedPurchases(req);
        task
                .addOnSuccessListener(result -> acknowledgeBoughtItem(item, result))
                .addOnFailureListener(e -> onAcknowledgeFailure(e, item));
    }

    /**
     * Finds the owned purchase for the item's sku and consumes it; a missing or unparseable entry
     * is reported as a failed purchase.
     */
    private void consumeBoughtItem(HuaweiProduct item, OwnedPurchasesResult result) {
        if (result == null || result.getInAppPurchaseDataList() == null) {
            reportPurchaseFailure(MRGSBillingError.HuaweiError(1,
                    "consumeBoughtItemAsync(item), failed: result is empty"), item);
            return;
        }

        InAppPurchaseData inAppPurchaseData = null;
        for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
            // Matches by position: the i-th entry of the item list is taken to describe the i-th
            // purchase data string.
            if (item.sku.equals(result.getItemList().get(i))) {
                try {
                    inAppPurchaseData = new InAppPurchaseData(result
                            .getInAppPurchaseDataList().get(i));
                } catch (Exception e) {
                    MRGSLog.d("i" + " consumeBoughtItemAsync(item), parse purchaseData failed: " + e);
                }
                // Stops at the first matching sku even when its data failed to parse, which leaves
                // the data null and leads to the error below.
                break;
            }
        }

        if (inAppPurchaseData != null) {
            consumeInBackground(inAppPurchaseData, item);
        } else {
            final MRGSError error = MRGSBillingError.HuaweiError(1,
                    "inAppPurchaseData, inAppPurchaseData is null ");
            reportPurchaseFailure(error, item);
        }
    }

    /**
     * Consumption is keyed by the purchase token taken from the owned purchase data.
     */
    private void consumeOwnedPurchase(@NonNull InAppPurchaseData inAppPurchaseData,
                                      HuaweiProduct item) {
        final ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(inAppPurchaseData.getPurchaseToken());
        Task<ConsumeOwnedPurchaseResult> task =
                iapClient.consumeOwnedPurchase(req);
        task
                .addOnSuccessListener(result -> onConsumeSuccess(result))
                .addOnFailureListener(e -> onConsumeOwnedPurchaseFailed(item, e));
    }

    /**
     * Delivers whatever lastPurchaseResult holds now; the consume result itself is only logged.
     */
    private void onConsumeSuccess(ConsumeOwnedPurchaseResult result) {
        Log.i("i", "consumeOwnedPurchase success");
        deliverPurchaseResult(lastPurchaseResult);
    }

    /**
     * An empty result does nothing; otherwise the delegate is called on the UI thread.
     */
    private void deliverPurchaseResult(@NonNull Optional<MRGSBankPurchaseResult> result) {
        if (!result.isPresent()) {
            return;
        }
        final MRGSBankPurchaseResult finalResult = result.get();
        MRGSThreadUtil.runOnUiThread(() -> HuaweiBilling.this.dispatchSuccessfulPurchase(finalResult));
    }

    /**
     * Store API errors keep their status code in the reported error; other exceptions are reported
     * with code 1.
     */
    private void onConsumeOwnedPurchaseFailed(final HuaweiProduct item, Exception e) {
        MRGSLog.vp("i" + " consumeOwnedPurchase failed: " + e.getMessage());
        if (e instanceof IapApiException) {
            int errorCode = ((IapApiException) e).getStatusCode();
            MRGSLog.vp("i" + " consumeOwnedPurchase fail, returnCode: " + errorCode);
            final MRGSError error = MRGSBillingError.HuaweiError(errorCode, e.getMessage());
            reportPurchaseFailure(error, item);
        } else {
            final MRGSError error = MRGSBillingError.HuaweiError(1,
                    e.getMessage());
            reportPurchaseFailure(error, item);
        }
    }

    private void postPendingPurchase(final BankPurchaseResult result) {

        MRGSThreadUtil.runOnUiThread(() ->
                HuaweiBilling.this.dispatchPendingPurchase(result));
    }

    /**
     * Also counts down a running restore; the last counted entry ends it and posts completion.
     */
    private void dispatchPendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceivePendingPurchase(result);
        }
        if (restoring) {
            pendingPurchases.poll();
            if (pendingPurchases.isEmpty()) {
                restoring = false;
                postRestoreCompleted();
            }
        }
    }

    /**
     * Posts to the UI thread, where dispatchFailedPurchase both notifies the delegate and counts
     * down a running restore.
     */
    private void postFailedPurchase(final BankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() ->
                HuaweiBilling.this.dispatchFailedPurchase(result));
    }

    private void dispatchFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveFailedPurchase(result);
        }
        if (restoring) {
            pendingPurchases.poll();
            if (pendingPurchases.isEmpty()) {
                restoring = false;
                postRestoreCompleted();
            }
        }
    }

    private void postCancelledPurchase(final BankPurchaseResult finalResult) {
        MRGSThreadUtil.runOnUiThread(() ->
                HuaweiBilling.this.dispatchCancelledPurchase(finalResult));
    }

    /**
     * Unlike the pending, failed and successful dispatchers this one leaves pendingPurchases
     * untouched.
     */
    private void dispatchCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveCancelledPurchase(result);
        }
    }

    /**
     * Also counts down a running restore in the same way as the pending and failed dispatchers.
     */
    private void dispatchSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveSuccessfulPurchase(result);
        }
        if (restoring) {
            pendingPurchases.poll();
            if (pendingPurchases.isEmpty()) {
                restoring = false;
                postRestoreCompleted();
            }
        }
    }

    /**
     * Posts to the UI thread, where the response reaches the delegate and may start an automatic
     * restore.
     */
    private void postProductsResponse(BankProductsResponse result) {
        MRGSThreadUtil.runOnUiThread(() ->
                HuaweiBilling.this.dispatchProductsResponse(result));
    }

    private void dispatchProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveProductsResponse(response);
        }
        // Each successful load starts a restore while autoRestore is on; restoreTransaction
        // refuses one that is already running.
        if (autoRestore) {
            restoreTransaction();
        }
    }

    private void postProductsError(BankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() ->
                HuaweiBilling.this.dispatchProductsError(response));
    }

    private void dispatchProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveProductsError(response);
        }
    }

    /**
     * Both restore endings, an empty restore and the last counted dispatch, finish through here.
     */
    private void postRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread(() -> HuaweiBilling.this.notifyRestoreCompleted());
    }

    private void notifyRestoreCompleted() {
        if (delegate.isPresent()) {
            delegate.get().onTransactionsRestoreCompleted();
        }
    }

    /**
     * Logs the error, sends its text to the server and posts a failed result for the product, or
     * with sku "" when the product is null.
     */
    private void reportPurchaseFailure(@NonNull MRGSError error,
                                       @Nullable MRGSBillingProduct item) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), item);
        MRGSPayLog.instance().sendToServer(error.getErrorText());
        final String sku = (item != null) ? item.getSku() : "";
        final BankTransaction transaction = BankTransactionFactory.fromProduct(item);
        // A null product looks up the payload with a null sku.
        Optional<String> payload = payloadStorage.getPayload(item != null ? item.getSku() : null);
        postFailedPurchase(new BankPurchaseResult(sku, item, transaction, error,
                payload.orElse("")));
    }

    /**
     * Entry point for the store's purchase outcome: code 0 with data is processed in the
     * background, code 60000 is reported as a cancellation and every other code as a failure.
     */
    @Override
    public void onPurchaseResult(int responseCode, PurchaseResultInfo rawPurchase) {
        MRGSLog.function();
        if (responseCode == 0 && rawPurchase != null) {
            BillingMetrics.logPurchasedEvent();
            processPurchaseInBackground(rawPurchase);
        } else if (responseCode == 60000) {
            BillingMetrics.logCanceledEvent();
            MRGSLog.function();

            MRGSBillingProduct item = null;
            if (lastPurchaseRequest.isPresent()) {
                item = new BillingProduct(lastPurchaseRequest.get().getProductId());
            }

            final String sku = (item != null) ? item.getSku() : "";
            final MRGSError error = MRGSBillingError
                    .MRGSBillingError(MRGSBillingError.UnknownError,
                    "User canceled purchase");
            // Falls back to "" when no request exists or it has no payload.
            Optional<String> payload = lastPurchaseRequest.isPresent() ? lastPurchaseRequest.get()
                    .getDeveloperPayload() : Optional.of("");
            if (payload == null || !payload.isPresent()) {
                payload = Optional.of("");
            }
            postCancelledPurchase(new BankPurchaseResult(sku, item, error,
                    payload.get()));
        } else {
            // The failure uses the response code as its error code and the raw purchase's error
            // text, or "unknown" when there is no data.
            BillingMetrics.logFailedEvent();
            final String errorMessage = "" + ((rawPurchase != null) ? rawPurchase.getErrMsg()
                    : "unknown");

            MRGSLog.function();
            MRGSLog.error("proceedPurchasesError: " + errorMessage);

            String sku = lastPurchaseRequest.isPresent() ? lastPurchaseRequest.get().getProductId()
                    : "";
            Optional<HuaweiProduct> optionalItem = findProduct(sku);
            MRGSBillingProduct item = optionalItem.isPresent() ? optionalItem.get() : null;
            final MRGSError error = MRGSBillingError
                    .HuaweiError(responseCode, errorMessage);
            reportPurchaseFailure(error, item);
        }
    }

    @Override
    public String getBillingName() {
        // Same name the receipt in proceedPurchase sets as its billing field.
        return "huawei";
    }

    /**
     * Exact, case-sensitive match between the purchase's product id and the sku.
     */
    private static boolean isSameProduct(@NonNull InAppPurchaseData data, @NonNull String sku) {
        return data.getProductId().equals(sku);
    }
}
