/*
 * Implements the billing backend on top of the Facebook cloud-gaming InAppPurchaseLibrary, and
 * reports every outcome to an optional delegate on the UI thread. The catalog is fetched and
 * cached by SKU, and a purchase is validated locally and then sent to the library. Each purchase
 * is then either answered from a local store of known transactions or sent as a receipt-check
 * request through the transfer manager. The server's answer comes back through requestSuccess or
 * requestFail; success re-reads the unconsumed purchases, consumes the matching one and posts the
 * stored result. Restore reuses this path for every owned purchase and uses a queue as a countdown
 * to detect completion.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.JsonProduct;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.CloudPurchase;
import games.my.mrgs.billing.internal.RequestCallback;
import games.my.mrgs.billing.internal.TransactionCache;
import games.my.mrgs.billing.internal.TransactionRecord;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Doubles as the RequestCallback for receipt checks, so requestSuccess and requestFail are driven
 * by the server answers to the requests queued in processPurchase.
 */
final class FacebookCloudBilling extends MRGSBilling implements RequestCallback {
    private final @NonNull Context context;
    /**
     * Empty until setDelegate is called; every deliver method checks presence, so results produced
     * before then are dropped.
     */
    private @NonNull Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * Cache of catalog products keyed by SKU; processPurchase also writes transaction data into
     * these same instances.
     */
    private final ConcurrentHashMap<String, JsonProduct> loadedProducts = new ConcurrentHashMap<>();
    /**
     * Filled only by startRestore; each delivered success or failure removes one entry, so its
     * size is the number of restore results still awaiting delivery.
     */
    private final ConcurrentLinkedQueue<CloudPurchase> pendingPurchases = new ConcurrentLinkedQueue<>();
    private final TransactionCache consumedStore = new TransactionCache();
    /**
     * Callers waiting for the single in-flight onReady request; drained and cleared together by
     * onReadyResponse.
     */
    private final ArrayList<BiConsumer<Boolean, String>> callbacks = new ArrayList<>();
    /**
     * SKUs whose receipt check has been queued and not yet answered; processPurchase skips a SKU
     * found here, and requestSuccess or requestFail removes it.
     */
    private final List<String> pendingSkus = Collections.synchronizedList(new ArrayList<String>());
    private final PayloadStorage payloadStorage = new PayloadStorage();

    /**
     * Holds only the most recent purchase request; requestFail falls back to its product id when
     * the server answer carries no SKU.
     */
    private Optional<MRGSBankPurchaseRequest> pendingRequest = Optional.empty();
    /**
     * Single slot for the result of the latest processed purchase. It is posted after consumption,
     * so a later purchase overwrites an earlier one still waiting for its receipt check.
     */
    private Optional<MRGSBankPurchaseResult> pendingResult = Optional.empty();
    private boolean autoRestore;
    private volatile boolean restoring;
    /**
     * True while an onReady request is outstanding; further readiness requests are only queued
     * onto callbacks.
     */
    private volatile boolean initializing = false;

    FacebookCloudBilling(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void requestFail(int errorCode, String errorText, String sku, MRGSMap addInfo) {
        // A failure without a SKU is attributed to the last requested product; if there was no
        // request, sku stays null and findProduct returns empty.
        if(sku == null) {
            if(pendingRequest.isPresent()) {
                sku = pendingRequest.get().getProductId();
            }
        }
        final Optional<JsonProduct> jsonProductOptional = findProduct(sku);
        // For a known SKU, only that SKU's pending check is released. For an unknown or null one
        // the whole set is cleared, so no later purchase stays blocked by a stale entry.
        if (jsonProductOptional.isPresent()) {
            pendingSkus.remove(sku);
        } else {
            pendingSkus.clear();
        }
        failPurchase(MRGSBillingError.MRGSBillingError(errorCode, errorText), jsonProductOptional.isPresent() ? jsonProductOptional.get() : null);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
    }

    @Override
    public void autoRestoreTransactions(boolean enable) {
        MRGSLog.d("f" + " autoRestoreTransactions is " + (enable ? "enabled" : "disabled"));
        // Read after each successful product load, where it triggers restoreTransaction.
        autoRestore = enable;
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.d("Not supported yet for facebook-cloud billing");
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, final MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        // With a null callback nothing is requested from the library at all.
        if(callback != null) {
            // The library's error text is discarded here; the callback only receives the boolean.
            ensureLibraryReady(context, (available, errorText) -> invokeAvailabilityCallback(callback, available, errorText));
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Synchronous check of the classpath only: true means the Facebook library class can be
        // loaded, not that the service is ready.
        try {
            Class.forName("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void requestProductsInfo(MRGSBankProductsRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        // An empty request fails straight away with InvalidProductIdentifier and never touches the
        // library.
        if (request.isEmpty()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "productsRequest with empty products");
            postProductsError(BankProductsResponse.newInstance(error));
            return;
        }

        ensureLibraryReady(context, (available, errorText) -> onProductsLoaded(request, available, errorText));
    }

    @Override
    public void buyItem(String sku, String payload) {
        MRGSLog.function();
        if (sku == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null"), null);
            return;
        }
        startPurchase(new MRGSBankPurchaseRequest(sku, payload));
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        // Uses an empty, non-null payload, which startPurchase stores and length-checks like any
        // other payload.
        this.buyItem(sku, "");
    }

    @Override
    public void buyItem(MRGSBankPurchaseRequest productRequest) {
        if (productRequest == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }

        startPurchase(productRequest);
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // Restore needs the catalog, because purchases are matched to products by SKU; before any
        // product load it is a silent no-op.
        if (loadedProducts.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (restoring) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        // Set before the asynchronous availability check, so a second call made while the check is
        // running is rejected by the guard above.
        restoring = true;

        // Method reference to startRestore as the availability callback; every exit of the restore
        // path resets restoring.
        isBillingAvailable(context, this::startRestore);
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a new list each call, so callers can modify it without affecting the cache.
        return new ArrayList<MRGSBillingProduct>(loadedProducts.values());
    }

    @Override
    public String getBillingName() {
        return "facebook-cloud";
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        Optional<JsonProduct> product = findProduct(productId);
        // Unknown or null ids give null rather than an empty Optional.
        return product.orElse(null);
    }

    private static void invokeAvailabilityCallback(MRGSBillingAvailableCallback callback, Boolean available, String errorText) {
        callback.onAvailable(available);
    }

    @NonNull
    private Optional<JsonProduct> findProduct(String sku) {
        MRGSLog.function();
        final JsonProduct product;
        // A null SKU is treated as unknown instead of reaching the ConcurrentHashMap lookup, which
        // would reject a null key.
        if (sku != null && loadedProducts.containsKey(sku)) {
            product = loadedProducts.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + product);
            return Optional.ofNullable(product);
        }
        MRGSLog.d("getProductInfoInternal item is: null");
        return Optional.empty();
    }

    private void ensureLibraryReady(@NonNull Context context, BiConsumer<Boolean, String> callback) {
        if(callback == null) {
            return;
        }
        // The callback is queued before the initializing check, so a caller arriving while a
        // request is in flight is still answered by that request's response.
        synchronized(callbacks) {
            callbacks.add(callback);
        }
        if(initializing) {
            return;
        }
        // Only the first caller starts InAppPurchaseLibrary.onReady; onReadyResponse clears this
        // flag so a later call issues a fresh request.
        initializing = true;

        InAppPurchaseLibrary.onReady(context, response -> onReadyResponse(response));
    }

    private void onReadyResponse(GraphResponse response) {
        MRGSLog.d("f" + " isBillingAvailable response: " + response);
        ArrayList<BiConsumer<Boolean, String>> callbacks;
        boolean ready = false;
        synchronized(this.callbacks) {
            // Callbacks are copied and cleared under the lock and invoked outside it, so a
            // callback that calls ensureLibraryReady again queues for a new request instead of
            // mutating the list being iterated.
            callbacks = new ArrayList<BiConsumer<Boolean, String>>(this.callbacks);
            this.callbacks.clear();
            initializing = false;
        }
        // On an error every waiter gets false plus the response text, and the failure is also
        // reported through the pay log; a throw from that reporting is only logged.
        if (response.getError() != null) {
            for(BiConsumer<Boolean, String> cbk : callbacks) {
                cbk.accept(false, response.toString());
            }
            try {
                MRGSPayLog.log("isBillingAvailable", "InAppPurchaseLibrary.onReady: " + response);
                MRGSPayLog.instance().sendToServer("InAppPurchaseLibrary");
            } catch (Throwable t) {
                MRGSLog.error(t.toString());
            }
            return;
        }
        JSONObject data = response.getJSONObject();
        // Readiness means a non-null, empty JSON object: {} gives true, while {"k":1} or a missing
        // object gives false with no error text.
        if(data != null && data.length() == 0) {
            ready = true;
        }
        for(BiConsumer<Boolean, String> cbk : callbacks) {
            cbk.accept(ready, null);
        }
    }

    private void onProductsLoaded(MRGSBankProductsRequest productsRequest, Boolean available, String errorText) {
        if (!available) {
            String message = errorText != null ? errorText : "requestProductsInfoWithRequest failed, case service unavailable";
            MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, message);
            postProductsError(BankProductsResponse.newInstance(error));
            return;
        }

        // Receives every parsable catalog entry, including SKUs the request did not ask for, and
        // all of them are cached.
        new ProductCollector(context, productsRequest).collect(new Collector.ResultCallback<List<JsonProduct>>() {
            @Override
            public void onSuccess(@NonNull List<JsonProduct> items) {
                for (JsonProduct item: items) {
                    FacebookCloudBilling.this.addProduct(item);
                }

                // Invalid products are the requested SKUs missing from the result: for a request
                // of a and b and a catalog of a and c, both a and c are cached and b is reported
                // invalid.
                List<String> invalidProducts = new LinkedList<>();

                Set<String> successProducts = new HashSet<>();
                for (JsonProduct item: items) {
                    successProducts.add(item.getSku());
                }
                for (MRGSPair<String, String> item: productsRequest.getItems()) {
                    if (!successProducts.contains(item.first)) {
                        invalidProducts.add(item.first);
                    }
                }

                final BankProductsResponse bankProductsResponse = BankProductsResponse.newInstance(items, invalidProducts);
                postProductsResponse(bankProductsResponse);
            }

            @Override
            public void onFailed(@NonNull MRGSError error) {
                postProductsError(BankProductsResponse.newInstance(error));
            }
        });
    }

    private void addProduct(JsonProduct jsonProduct) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + jsonProduct.getSku() + "; item: " + jsonProduct);
        loadedProducts.put(jsonProduct.getSku(), jsonProduct);
        MRGSLog.d("size: " + loadedProducts.size());
    }

    private void fetchPurchases(JsonProduct item) {
        // Runs after a successful receipt check, via queryPurchases; the response is matched
        // against this item's SKU.
        InAppPurchaseLibrary.getPurchases(context, response -> onPurchasesResponse(item, response));
    }

    private void onPurchasesResponse(JsonProduct item, GraphResponse response) {
        if (response == null) {
            MRGSError err = MRGSBillingError.facebookError(
                    1,
                    "InAppPurchaseLibrary.consumePurchase, failed: response is null");
            failPurchase(err, item);
            return;
        }
        FacebookRequestError error = response.getError();
        if (error != null) {
            MRGSLog.d("f" + " InAppPurchaseLibrary.consumePurchase, failed: " + error);
            MRGSError err = MRGSBillingError.facebookError(
                    error.getErrorCode(),
                    error.getErrorMessage());
            failPurchase(err, item);
            return;
        }
        JSONArray unconsumed = response.getJSONArray();
        CloudPurchase purchase = null;
        if (unconsumed != null) {
            // Takes the first parsable entry whose SKU matches. Entries that fail to parse are
            // skipped, and purchase is reset on each mismatch, so no match leaves it null.
            for (int i = 0; i < unconsumed.length(); ++i) {
                try {
                    purchase = CloudPurchase.fromJson(unconsumed.getJSONObject(i));
                    if (item.getSku().equals(purchase.getSku())) {
                        break;
                    } else {
                        purchase = null;
                    }

                } catch (Throwable throwable) {
                    MRGSLog.d("f" + " couldn't parse unconsumed purchase: " + throwable);
                }
            }
        } else {
            MRGSError err = MRGSBillingError.facebookError(
                    1,
                    "InAppPurchaseLibrary.getPurchases didn't have unconsumed purchases");
            failPurchase(err, item);
            return;
        }
        if (purchase == null) {
            MRGSError err = MRGSBillingError.facebookError(
                    1,
                    "InAppPurchaseLibrary.getPurchases didn't contain expected purchase");
            failPurchase(err, item);
            return;
        }
        // An already consumed match needs no consume call: non-"cons" products are recorded in
        // consumedStore under the payment id and current user, and the pending result is posted.
        if(purchase.isConsumed()) {
            if(!item.type.equals("cons")) {
                final String txid = purchase.getPaymentId();
                final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                consumedStore.saveTransactions(new TransactionRecord(txid, userId));
            }
            postPurchaseResult(pendingResult);
        } else {
            // An unconsumed match is consumed off the calling thread, and the result is posted
            // only after the consume succeeds.
            consumeInBackground(item, purchase);
        }
    }



    private void postProductsError(BankProductsResponse bankProductsResponse) {
        // Delegate calls are marshalled to the UI thread, whatever thread the library or collector
        // answered on.
        MRGSThreadUtil.runOnUiThread(() -> deliverProductsError(bankProductsResponse));
    }

    private void postProductsResponse(BankProductsResponse bankProductsResponse) {
        MRGSThreadUtil.runOnUiThread(() -> deliverProductsResponse(bankProductsResponse));
    }

    private void deliverProductsError(MRGSBankProductsResponse response) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveProductsError(response);
        }
    }

    private void deliverProductsResponse(MRGSBankProductsResponse response) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveProductsResponse(response);
        }

        // Product load and restore are chained, so with autoRestore enabled every successful
        // catalog load also starts a restore, which the restoring guard deduplicates.
        if (autoRestore) {
            restoreTransaction();
        }
    }

    private void startRestore(boolean available) {
        if (!available) {
            restoring = false;
            MRGSLog.d("restoreTransaction failed, case service unavailable");
            return;
        }

        // Clears leftovers from an earlier restore before the countdown is refilled.
        pendingPurchases.clear();

        // Receives a read-only view of the live cache rather than a copy, so products added during
        // collection are visible to it.
        new OwnedPurchasesCollector(context, Collections.unmodifiableMap(loadedProducts))
                .collect(new Collector.ResultCallback<List<CloudPurchase>>() {
                    @Override
                    public void onSuccess(@NonNull List<CloudPurchase> items) {
                        pendingPurchases.addAll(items);

                        // With nothing owned, restore completes at once; otherwise completion is
                        // signalled by deliverSuccessfulPurchase or deliverFailedPurchase once the
                        // queue drains.
                        if (pendingPurchases.isEmpty()) {
                            MRGSLog.d("restoreTransaction list is empty");
                            restoring = false;
                            notifyRestoreCompleted();
                        } else {
                            // Each owned purchase goes through the same path as a fresh one, so it
                            // may be posted directly from consumedStore or wait for a receipt
                            // check.
                            for (CloudPurchase purchase: pendingPurchases) {
                                FacebookCloudBilling.this.processPurchase(purchase);
                            }
                        }
                    }

                    @Override
                    public void onFailed(@NonNull MRGSError error) {
                        restoring = false;
                        MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
                    }
                });
    }

    private void startPurchase(@NonNull MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        // Recorded before validation, so requestFail can fall back to this SKU even if the
        // purchase fails below.
        pendingRequest = Optional.of(request);

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        final Optional<JsonProduct> productInfo = findProduct(request.getProductId());

        if (!productInfo.isPresent()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + request.getProductId());
            // An unknown SKU is reported with a placeholder BillingProduct so the failure still
            // carries the requested id.
            failPurchase(error, new BillingProduct(request.getProductId()));
            return;
        }

        final JsonProduct item = productInfo.get();

        if (activity == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InnerError, "[MRGS] BuyItem: activity is null");
            failPurchase(error, item);
            return;
        }

        // A purchase needs a signed-in MRGS user, because the user id is attached to the receipt
        // check and to consumed-transaction records.
        boolean isUserValid = MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent();
        if (!isUserValid) {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.PurchasesAreUnavailableForUser,
                    "[MRGS] BuyItem: current user is unknown! Payment is not available!");
            failPurchase(error, item);
            return;
        }

        final String payload = request.getDeveloperPayload().orElse(null);
        if (payload != null) {
            // The limit is in bytes of the default charset, not characters: 200 two-byte
            // characters make 400 bytes and are rejected.
            final int payloadLength = payload.getBytes().length;
            if (payloadLength > 255) {
                MRGSError error = MRGSBillingError.MRGSBillingError(
                        MRGSBillingError.InnerError, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)");
                failPurchase(error, item);
                return;
            }
        }
        // Stored per SKU, so failPurchase can return the payload and, for "cons" products,
        // processPurchase can recover the recipient stored with it; a null payload is stored as
        // well.
        payloadStorage.putPayload(request.getProductId(), payload);

        ensureLibraryReady(
                context,
                (available, errorText) -> onBillingAvailableForPurchase(item, request, available, errorText));
    }

    private void onBillingAvailableForPurchase(JsonProduct item, MRGSBankPurchaseRequest request, Boolean available, String errorText) {
        if (!available) {
            String message = errorText != null ? errorText : "buyItem failed, case service unavailable";
            MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, message);
            failPurchase(error, item);
            return;
        }
        final String sku = item.getSku();
        final String payload = request.getDeveloperPayload().orElse(null);

        BillingMetrics.logPurchasingEvent();
        // The developer payload is passed to the library unchanged, and the purchase comes back
        // with it in CloudPurchase.
        InAppPurchaseLibrary.purchase(context, sku, payload, response -> onPurchaseResponse(item, response));
    }

    private void onPurchaseResponse(JsonProduct item, GraphResponse response) {
        MRGSLog.d("f" + " InAppPurchaseLibrary.purchase, onCompleted");
        MRGSLog.function();
        if (response == null) {
            MRGSLog.d("f" + " Purchase response is null");
            failPurchase(MRGSBillingError.facebookError(1, "Purchase response is null"), item);
            return;
        }

        FacebookRequestError error = response.getError();
        if (error != null) {
            // The code treats this Facebook error code as a user cancellation: it goes to the
            // cancel callback instead of failPurchase and is logged as a cancel metric.
            if(error.getErrorCode() == 2581004) {
                BillingMetrics.logCanceledEvent();
                MRGSLog.function();

                MRGSError err = MRGSBillingError.facebookError(error.getErrorCode(), "User canceled purchase");
                BankPurchaseResult purchaseResult = new BankPurchaseResult(item.getSku(), item, err, item.developerPayload);
                postCancelledPurchase(purchaseResult);
            } else {
                MRGSLog.d("f" + " InAppPurchaseLibrary.purchase, failed: " + error);
                BillingMetrics.logFailedEvent();
                MRGSError err = MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage());
                failPurchase(err, item);
            }
            return;
        }
        // Purchase response can be null
        JSONObject jPurchase = response.getJSONObject();
        if (jPurchase == null) {
            MRGSLog.d("f" + " InAppPurchaseLibrary.purchase, jPurchase is null");
            failPurchase(MRGSBillingError.facebookError(0, "purchase response is null"), item);
            return;
        }
        BillingMetrics.logPurchasedEvent();

        // A successful purchase is only parsed here; crediting waits for the receipt check queued
        // by processPurchase.
        CloudPurchase purchase = CloudPurchase.fromJson(jPurchase);
        processPurchase(purchase);

    }

    private void consumeInBackground(@NonNull JsonProduct item, @NonNull CloudPurchase purchase) {
        MRGSLog.function();

        // The consume call is issued from a background thread.
        MRGSThreadUtil.invokeInBackground(() -> FacebookCloudBilling.this.consumePurchase(item, purchase));
    }

    private void consumePurchase(JsonProduct item, CloudPurchase purchase) {
        // Uses the token that processPurchase wrote into the shared JsonProduct, so
        // processPurchase must have run for this item first.
        InAppPurchaseLibrary.consumePurchase(
                context,
                item.purchaseToken,
                response -> onConsumeResponse(item, purchase, response));
    }

    private void onConsumeResponse(JsonProduct item, CloudPurchase purchase, GraphResponse response) {
        if (response == null) {
            failPurchase(MRGSBillingError.facebookError(1,
                    "InAppPurchaseLibrary.consumePurchase, failed: response is null"), item);
            return;
        }
        FacebookRequestError error = response.getError();
        if (error != null) {
            MRGSLog.d("f" + " InAppPurchaseLibrary.consumePurchase, failed: " + error);
            MRGSError err = MRGSBillingError.facebookError(
                    error.getErrorCode(),
                    error.getErrorMessage());
            failPurchase(err, item);
            return;
        }
        // Only non-"cons" products are remembered as consumed, under the payment id and current
        // user, so later restores of them skip the server check.
        if(!item.type.equals("cons")) {
            final String txid = purchase.getPaymentId();
            final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            consumedStore.saveTransactions(new TransactionRecord(txid, userId));
        }
        // Posts the shared pending result, not one built from this purchase; an empty slot makes
        // this a no-op.
        postPurchaseResult(pendingResult);
    }

    private void processPurchase(@NonNull CloudPurchase purchase2) {

        MRGSLog.function();
        MRGSLog.function();
        final String sku = purchase2.getSku();
        final Optional<JsonProduct> billingProduct = findProduct(sku);
        if (billingProduct.isPresent()) {
            JsonProduct item = billingProduct.get();
            // Writes transaction details into the cached product instance, which later consume and
            // fail paths read.
            item.transactionId = purchase2.getPaymentId();
            item.rawPurchaseInfo = purchase2.getOriginalPurchase().toString();
            item.purchaseToken = purchase2.getPurchaseToken();
            final String dataSignature = purchase2.getSignedRequest();
            final String payload = purchase2.getDeveloperPayload();
            MRGSLog.vp("dataSignature = " + dataSignature);
            MRGSLog.vp("payload = " + payload);

            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(purchase2.getPaymentId());
            transaction.setRawPurchaseResult(purchase2.getOriginalPurchase().toString());
            transaction.setSignature(dataSignature);
            Optional<MRGSBankPurchaseResult> result = Optional.of(new BankPurchaseResult(
                    item.getSku(),
                    item,
                    transaction,
                    payload
            ));
            {
                final String txid = transaction.getTransactionId();
                final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                // A transaction already recorded for this payment id and user is reported as
                // successful at once, with no server check, no consume and no change to
                // pendingResult.
                if (consumedStore.hasValidTransaction(txid, userId)) {
                    postPurchaseResult(result);
                    return;
                }
            }
            // Set before the duplicate check below, so a repeated purchase of a SKU still under
            // check replaces the result that will be posted.
            pendingResult = result;

            // A receipt check for this SKU is already in flight; its answer will drive
            // consumption, so no second request is queued.
            if (pendingSkus.contains(item.getSku())) {
                return;
            }
            MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(false);

            // add price data
            String priceAmountMicros = purchase2.getPrice();
            // Price is attached only when present: "4.99" is parsed to 4.99 and sent with the
            // purchase currency; an empty or null string sends no price.
            if(MRGSStringUtils.isNotEmpty(priceAmountMicros)) {
                double fullPrice = Double.parseDouble(priceAmountMicros);
                request.setPrice(fullPrice, purchase2.getCurrency());
            }

            // add product data
            request.setProductDescription(item.getDescription())
                    .setProductTitle(item.getTitle())
                    .setProductSku(item.getSku())
            ;

            request.setTransactionReceipt(purchase2.getSignedRequest())
                    .setTransactionId(purchase2.getPaymentId())
                    .setDeveloperPayload(payload)
                    .setBilling("facebook-cloud");

            if (item.type.equals("cons")) {
                // the recipient stored with the payload takes precedence over the current user
                final String userId = payloadStorage.retrieveUserFromPayload(purchase2.getSku())
                        .orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
                request.setUserId(userId);
            } else {
                // Non-"cons" products are always checked for the current user, or an empty id when
                // none is signed in.
                final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                request.setUserId(userId);
            }

            request.setProductType(item.getType());

            MRGSLog.vp("billing params2Send = " + request.build());

            // Marked pending just before queueing, so the SKU stays blocked until requestSuccess
            // or requestFail releases it.
            pendingSkus.add(purchase2.getSku());
            // The server's answer arrives later through requestSuccess or requestFail on this
            // object.
            MRGSTransferManager.addToSendingBuffer(request);

            MRGSLog.d("Product info was send");
        } else {
            // A purchase for a SKU missing from the cache fails here; getProductInfo then returns
            // null, so the failure carries no product.
            MRGSError error = MRGSBillingError.MRGSBillingError(3,
                    "[MRGS] purchaseComplete failed, case product item is null");
            final MRGSBillingProduct product = getProductInfo(sku);
            failPurchase(error, product);
        }
    }

    private void failPurchase(
            MRGSError error,
            MRGSBillingProduct item
    ) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), item);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        // A null item gives an empty SKU in the result and a null-key payload lookup, and a
        // missing payload is reported as an empty string.
        final String itemSku = item != null ? item.getSku() : "";
        final BankTransaction transaction = BankTransactionFactory.fromProduct(item);
        final Optional<String> payload = payloadStorage.getPayload(item != null ? item.getSku() : null);
        MRGSBankPurchaseResult fail = new BankPurchaseResult(itemSku, item, transaction, error, payload.orElse(""));
        postFailedPurchase(fail);
    }

    private void notifyRestoreCompleted() {

        MRGSThreadUtil.runOnUiThread(this::deliverRestoreCompleted);
    }

    private void deliverRestoreCompleted() {
        if (delegate.isPresent()) {
            delegate.get().onTransactionsRestoreCompleted();
        }

    }

    private void postPurchaseResult(@NonNull  Optional<MRGSBankPurchaseResult> result) {
        // An empty slot means no processed purchase was waiting, and nothing is posted.
        if(!result.isPresent()) {
            return;
        }
        final MRGSBankPurchaseResult r = result.get();

        MRGSThreadUtil.runOnUiThread(() -> deliverSuccessfulPurchase(r));
    }

    private void postCancelledPurchase(BankPurchaseResult bankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread(() -> deliverCancelledPurchase(bankPurchaseResult));
    }

    private void deliverCancelledPurchase(MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveCancelledPurchase(result);
        }
    }

    private void postFailedPurchase(MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> deliverFailedPurchase(result));
    }

    private void deliverFailedPurchase(MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveFailedPurchase(result);
        }
        // During a restore, each failure also counts as one finished purchase, so the restore
        // still completes when some purchases fail.
        if (restoring) {
            // Removes the head whatever purchase finished, so the queue works only as a counter of
            // outstanding results.
            pendingPurchases.poll();
            if (pendingPurchases.isEmpty()) {
                restoring = false;
                notifyRestoreCompleted();
            }
        }
    }

    private void deliverSuccessfulPurchase(MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveSuccessfulPurchase(result);
        }
        // Success counts down the restore queue the same way as failure; an empty queue ends the
        // restore and notifies the delegate once.
        if (restoring) {
            pendingPurchases.poll();
            if (pendingPurchases.isEmpty()) {
                restoring = false;
                notifyRestoreCompleted();
            }
        }
    }

    private void queryPurchases(@NonNull JsonProduct product) {
        MRGSLog.function();
        // Fetching purchases runs on a background thread, and onPurchasesResponse handles the
        // library's answer.
        MRGSThreadUtil.invokeInBackground(() -> FacebookCloudBilling.this.fetchPurchases(product));
    }

    /**
     * Fetches the whole Facebook catalog in one request and labels each entry with the product
     * type from the request.
     */
    static final class ProductCollector implements Collector<List<JsonProduct>>  {
        private final Context context;
        private final ArrayList<JsonProduct> products;
        /**
         * Maps each requested SKU to its type; catalog entries for SKUs that were not requested
         * get a null type.
         */
        private final TreeMap<String, String> skuTypes = new TreeMap<String, String>();

        private Collector.ResultCallback<List<JsonProduct>> resultCallback;

        public ProductCollector(@NonNull Context context, @NonNull MRGSBankProductsRequest productsRequest) {
            this.context = context;
            this.products = new ArrayList<>(productsRequest.getItems().size());
            for (MRGSPair<String, String> op : productsRequest.getItems()) {
                skuTypes.put(op.first, op.second);
            }
        }

        @Override
        final public void collect(@NonNull Collector.ResultCallback<List<JsonProduct>> callback) {
            // The callback must be stored before the query starts, because onCatalogResponse
            // reports through it.
            resultCallback = callback;
            queryCatalog();
        }

        final void queryCatalog() {
            InAppPurchaseLibrary.getCatalog(context, response -> onCatalogResponse(response));
        }

        private void onCatalogResponse(GraphResponse response) {
            if (response.getError() != null) {
                FacebookRequestError error = response.getError();
                MRGSLog.error("MRGSFacebookCloudBilling.ProductCollector error loading skuDetails. Response message: " + error);
                resultCallback.onFailed(MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage()));
                return;
            }
            JSONArray catalog = response.getJSONArray();
            if (catalog != null) {
                for (int i = 0; i < catalog.length(); i++) {
                    try {
                        // Entries that fail to parse are logged and skipped, so one bad entry does
                        // not fail the whole load.
                        JsonProduct item = JsonProduct.fromJson(catalog.getJSONObject(i));
                        item.setType(skuTypes.get(item.getSku()));
                        products.add(item);
                    } catch (Throwable throwable) {
                        MRGSLog.error("MRGSFacebookCloudBilling.ProductCollector error parse skuDetails: " + throwable);
                    }
                }
            }
            // Reports success even when the catalog array is missing, in which case the list is
            // empty.
            resultCallback.onSuccess(products);
        }
    }

    /**
     * Lists the purchases the library reports as owned and tags each one with the type of its
     * cached product.
     */
    static final class OwnedPurchasesCollector implements Collector<List<CloudPurchase>> {
        private @NonNull final Context context;
        private @NonNull final Map<String, JsonProduct> productsBySku;
        private Collector.ResultCallback<List<CloudPurchase>> resultCallback;

        public OwnedPurchasesCollector(
                @NonNull Context context,
                @NonNull Map<String, JsonProduct> productsBySku
        ) {
            this.context = context;
            this.productsBySku = productsBySku;
        }

        @Override
        final public void collect(@NonNull ResultCallback<List<CloudPurchase>> callback) {
            resultCallback = callback;
            queryPurchases();
        }

        private void queryPurchases() {
            InAppPurchaseLibrary.getPurchases(context, response -> onPurchasesResponse(response));
        }

        private void onPurchasesResponse(GraphResponse response) {
            if (response.getError() != null) {
                FacebookRequestError error = response.getError();
                MRGSLog.error("MRGSFacebookCloudBilling.OwnedPurchasesCollector error loading transactions. Response message: " + error);
                resultCallback.onFailed(MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage()));
                return;
            }
            JSONArray purchases = response.getJSONArray();
            if (purchases != null) {
                ArrayList<CloudPurchase> items = new ArrayList<>();
                for (int i = 0; i < purchases.length(); i++) {
                    try {
                        CloudPurchase item = CloudPurchase.fromJson(purchases.getJSONObject(i));
                        // Purchases whose SKU has no cached product make the type lookup throw,
                        // and the handler below logs and skips them like parse failures.
                        JsonProduct product = productsBySku.get(item.getSku());
                        item.setType(product.getType());
                        items.add(item);
                    } catch (Throwable throwable) {
                        MRGSLog.error("MRGSFacebookCloudBilling.OwnedPurchasesCollector error parse skuDetails: " + throwable);
                    }
                }
                resultCallback.onSuccess(items);
            } else {
                // A missing purchases array counts as owning nothing, so startRestore completes
                // the restore at once.
                resultCallback.onSuccess(new ArrayList<>());
            }
        }
    }

    @Override
    public void requestSuccess(String answer, String sku, MRGSMap addInfo) {
        MRGSLog.function(true);
        MRGSLog.d("f" + " requestSuccess answer: " + answer);
        final Optional<JsonProduct> jsonProduct = findProduct(sku);
        // An answer for an unknown SKU clears every pending check and fails with a placeholder
        // product carrying that SKU.
        if (!jsonProduct.isPresent()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    3, "Unknown sku: " + sku);
            pendingSkus.clear();
            failPurchase(error, new BillingProduct(sku));
            return;
        }

        // Releases the SKU so a later purchase of it can queue a new receipt check.
        pendingSkus.remove(sku);

        JsonProduct item = jsonProduct.get();
        MRGSLog.function(true);
        // Confirmation leads to consumption: the library's unconsumed purchases are read and
        // matched to this item in onPurchasesResponse.
        queryPurchases(item);
    }
}
