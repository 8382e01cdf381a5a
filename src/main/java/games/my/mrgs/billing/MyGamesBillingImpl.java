/*
 * Runs purchases through MyGamesStoreClient. requestProductsInfo fills the products cache, and
 * buyItem, restoreTransaction and getProductInfo rely on it, so a product must be loaded before it
 * can be bought or restored. New and restored purchases both go through deliver, which chooses
 * between pending, plain success and consume-then-success. Every delegate call is posted to the UI
 * thread through tellDelegate, but isBillingAvailable's callback answers at once on the caller's
 * thread.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.mygames.MyGamesStoreClient;
import games.my.mrgs.billing.internal.mygames.MyGamesProductDetails;
import games.my.mrgs.billing.internal.mygames.MyGamesPurchase;
import games.my.mrgs.billing.internal.mygames.PurchaseParams;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client billing through the MyGames store app. Products keep the type they were requested with;
 * a bought "cons" product is consumed before the success is reported.
 */
public final class MyGamesBillingImpl extends MRGSMyGamesBilling {
    /**
     * Passed to the client as the purchase's request code.
     */
    private static final int PURCHASE_REQUEST_CODE = 0x4d47;
    /**
     * The purchase state that counts as completed; deliver reports every other state as pending.
     */
    private static final int PURCHASED = 0;

    /**
     * Keyed by sku. Entries are only added or replaced, never removed, so a product stays buyable
     * even after a later load that leaves it out.
     */
    private final Map<String, BillingProduct> products = new ConcurrentHashMap<>();
    private MyGamesStoreClient client;
    private MRGSBillingDelegate delegate;
    /**
     * When true, every successful product load is followed by a restore.
     */
    private boolean autoRestore;

    @Override
    public boolean isBillingAvailable(Context context) {
        return client().isAvailable();
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback) {
        // A null callback is ignored, and the answer comes synchronously rather than through
        // tellDelegate.
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.d("MRGSMyGamesBilling has no subscriptions to manage");
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        // A null or empty request is refused before any store call, with an
        // InvalidProductIdentifier error sent to onReceiveProductsError.
        if (request == null || request.isEmpty()) {
            tellDelegate(d -> d.onReceiveProductsError(BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "productsRequest with empty products"))));
            return;
        }
        // Maps each sku to its requested type; a sku added twice with different types keeps the
        // type met last.
        final Map<String, String> types = new HashMap<>();
        for (MRGSPair<String, String> item : request.getItems()) {
            types.put(item.first, item.second);
        }
        // Only the skus go to the store; the types stay here and are matched back by id.
        client().queryProducts(types.keySet(), new Collector.ResultCallback<List<MyGamesProductDetails>>() {
            @Override
            public void onSuccess(@NonNull List<MyGamesProductDetails> result) {
                final List<BillingProduct> loaded = new ArrayList<>();
                for (MyGamesProductDetails details : result) {
                    // Removing each returned id from types leaves exactly the ids the store did
                    // not know. E.g. a request for gold, vip and old with a result of gold and vip
                    // leaves [old] as invalid. An id the store returns that the request did not
                    // name, or returns a second time, gets a null type.
                    final BillingProduct product = toProduct(details, types.remove(details.getProductId()));
                    products.put(product.sku, product);
                    loaded.add(product);
                }
                final BankProductsResponse response = BankProductsResponse.newInstance(loaded, new ArrayList<>(types.keySet()));
                tellDelegate(d -> d.onReceiveProductsResponse(response));
                // Runs after the cache is filled, so the restored purchases find the products that
                // were just loaded.
                if (autoRestore) {
                    restoreTransaction();
                }
            }

            @Override
            public void onFailed(@NonNull MRGSError error) {
                tellDelegate(d -> d.onReceiveProductsError(BankProductsResponse.newInstance(error)));
            }
        });
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return new ArrayList<>(products.values());
    }

    @Override
    public void buyItem(String itemIdentifier) {
        buyItem(itemIdentifier, null);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        final String sku = request != null ? request.getProductId() : null;
        // A missing payload becomes "", so results here never carry null as the payload.
        final String payload = request != null ? request.getDeveloperPayload().orElse("") : "";
        final BillingProduct product = sku != null ? products.get(sku) : null;
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        // A missing product comes before a missing activity, so an unloaded sku reports
        // unknownProduct even when there is no activity. String.valueOf gives "null" for a null
        // sku.
        if (product == null || activity == null) {
            final MRGSError error = product == null ? MRGSBillingError.unknownProduct(String.valueOf(sku))
                    : MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError, "Couldn't start purchasing, cause: activity is null.");
            tellDelegate(d -> d.onReceiveFailedPurchase(new BankPurchaseResult(sku, product, error, payload)));
            return;
        }
        final PurchaseParams params = PurchaseParams.newBuilder().setRequestCode(PURCHASE_REQUEST_CODE).setPayload(payload).build();
        client().purchase(activity, sku, params, new Collector.ResultCallback<MyGamesPurchase>() {
            @Override
            public void onSuccess(@NonNull MyGamesPurchase purchase) {
                deliver(product, purchase, payload);
            }

            @Override
            public void onFailed(@NonNull MRGSError error) {
                final BankPurchaseResult result = new BankPurchaseResult(sku, product, error, payload);
                // Only the client's CANCELLED code goes to onReceiveCancelledPurchase; every other
                // error counts as a failure.
                if (error.getErrorCode() == MyGamesStoreClient.CANCELLED) {
                    tellDelegate(d -> d.onReceiveCancelledPurchase(result));
                } else {
                    tellDelegate(d -> d.onReceiveFailedPurchase(result));
                }
            }
        });
    }

    @Override
    public void redeemPromoCode(String code) {
        MRGSLog.d("MRGSMyGamesBilling doesn't redeem promo codes");
    }

    /**
     * Re-delivers every purchase the store still holds (not consumed) for a loaded product.
     */
    @Override
    public void restoreTransaction() {
        // Purchases whose product is not in the cache are skipped without notice. Completion is
        // signalled on failure as well, so the game always gets onTransactionsRestoreCompleted.
        client().queryPurchases(new Collector.ResultCallback<List<MyGamesPurchase>>() {
            @Override
            public void onSuccess(@NonNull List<MyGamesPurchase> result) {
                for (MyGamesPurchase purchase : result) {
                    final BillingProduct product = products.get(purchase.getProductId());
                    if (product != null) {
                        // Restored purchases carry "" as the payload, since the payload of the
                        // first request is not kept.
                        deliver(product, purchase, "");
                    }
                }
                tellDelegate(MRGSBillingDelegate::onTransactionsRestoreCompleted);
            }

            @Override
            public void onFailed(@NonNull MRGSError error) {
                MRGSLog.error("MRGSMyGamesBilling restore failed: " + error);
                tellDelegate(MRGSBillingDelegate::onTransactionsRestoreCompleted);
            }
        });
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        this.autoRestore = autoRestore;
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        // A null id returns null before reaching the map, because ConcurrentHashMap rejects null
        // keys.
        return productId != null ? products.get(productId) : null;
    }

    @Override
    public String getBillingName() {
        return BILLING_MY_GAMES;
    }

    /**
     * Builds the transaction from the order id and the raw JSON, then picks one outcome. A state
     * other than PURCHASED goes to pending, and a product that is not "cons" succeeds at once. A
     * "cons" product is consumed first, so its success is reported only after the consume
     * succeeds. A product with a null type counts as not "cons".
     */
    private void deliver(BillingProduct product, MyGamesPurchase purchase, String payload) {
        final BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(purchase.getOrderId());
        transaction.setRawPurchaseResult(purchase.getJsonString());
        final BankPurchaseResult result = new BankPurchaseResult(product.sku, product, transaction, payload);
        if (purchase.getPurchaseState() != PURCHASED) {
            tellDelegate(d -> d.onReceivePendingPurchase(result));
        } else if (!"cons".equals(product.type)) {
            tellDelegate(d -> d.onReceiveSuccessfulPurchase(result));
        } else {
            client().consume(purchase, new Collector.ResultCallback<MyGamesPurchase>() {
                @Override
                public void onSuccess(@NonNull MyGamesPurchase consumed) {
                    tellDelegate(d -> d.onReceiveSuccessfulPurchase(result));
                }

                @Override
                public void onFailed(@NonNull MRGSError error) {
                    // A failed consume is reported as a failed purchase that still carries the
                    // transaction.
                    tellDelegate(d -> d.onReceiveFailedPurchase(new BankPurchaseResult(product.sku, product, transaction, error, payload)));
                }
            });
        }
    }

    private static BillingProduct toProduct(MyGamesProductDetails details, String type) {
        final BillingProduct product = new BillingProduct(details.getProductId());
        // The type comes from the request, not from the store details.
        product.type = type;
        product.title = details.getTitle();
        product.description = details.getDescription();
        product.price = details.getLocalizedPrice();
        // The long micros amount is stored as text, e.g. 990000 becomes "990000". Original price
        // micros stay null and fall back to this value.
        product.priceMicros = String.valueOf(details.getPriceAmountMicros());
        product.currency = details.getPriceCurrencyCode();
        return product;
    }

    /**
     * Built at first use with the application context.
     */
    private MyGamesStoreClient client() {
        if (client == null) {
            client = new MyGamesStoreClient(MRGService.getAppContext());
        }
        return client;
    }

    /** Calls the delegate, if any, on the UI thread. */
    private void tellDelegate(Consumer<MRGSBillingDelegate> call) {
        // The delegate is read when the posted task runs. A delegate swapped in meanwhile gets the
        // call, and if there is none the call is dropped.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate != null) {
                call.accept(delegate);
            }
        });
    }
}
