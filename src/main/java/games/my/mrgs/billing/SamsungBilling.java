/*
 * Products are kept in a concurrent map filled by requestProductsInfo, and buyItem and
 * restoreTransaction act only on skus found there. Every outcome reaches the app through the
 * delegate: product lists, failures, cancellations, successes and the end of a restore. deliver is
 * the shared end of both a purchase and each restored item. With autoRestore on, each successful
 * product load starts a restore.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Samsung (Galaxy Store) billing through Samsung IAP's IapHelper, in the operation mode the params
 * give (PRODUCTION without params). A paid "cons" item is consumed before the success is reported;
 * other items stay owned and come back on restore. Store errors go out as MRGSBillingError.samsung.
 */
public final class SamsungBilling extends MRGSBilling {
    private final IapHelper helper;
    /**
     * Keyed by sku; a reload replaces entries with the same sku and nothing is ever removed.
     */
    private final Map<String, BillingProduct> products = new ConcurrentHashMap<>();
    /**
     * May be null; every report checks it first.
     */
    private volatile MRGSBillingDelegate delegate;
    private volatile boolean autoRestore;
    /** The store's last answer to an availability check; false until one came. */
    private volatile boolean available;

    /**
     * A null params object means PRODUCTION.
     */
    public SamsungBilling(@Nullable MRGSSamsungBillingParams params) {
        final MRGSSamsungBillingParams.OperationMode operationMode = params != null ? params.getOperationMode() : MRGSSamsungBillingParams.OperationMode.PRODUCTION;
        MRGSLog.d("SamsungBilling mode: " + operationMode);
        helper = IapHelper.getInstance(MRGService.getAppContext());
        // The params' modes match Samsung's by name: TEST -> OPERATION_MODE_TEST, and so on.
        helper.setOperationMode(HelperDefine.OperationMode.valueOf("OPERATION_MODE_" + operationMode.name()));
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return available;
    }

    /** The store is available when its owned-list query answers without an error. */
    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback) {
        // Owned items are ignored; only the error code matters here.
        helper.getOwnedList(HelperDefine.PRODUCT_TYPE_ALL, (error, owned) -> {
            // Stored for the synchronous variant; any error code means unavailable.
            available = error.getErrorCode() == HelperDefine.IAP_ERROR_NONE;
            if (callback != null) {
                callback.onAvailable(available);
            }
        });
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.d("SamsungBilling: openSubscriptionManager is not supported");
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        // An empty request is reported as a products error on the UI thread.
        if (request == null || request.isEmpty()) {
            productsError(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "productsRequest with empty products"));
            return;
        }
        // LinkedHashMap keeps the request order and drops duplicate ids.
        final Map<String, String> types = new LinkedHashMap<>();
        for (MRGSPair<String, String> item : request.getItems()) {
            types.put(item.first, item.second);
        }
        // Ids are joined with commas: a and b give "a,b".
        helper.getProductsDetails(String.join(",", types.keySet()), (error, list) -> {
            if (error.getErrorCode() != HelperDefine.IAP_ERROR_NONE) {
                productsError(MRGSBillingError.samsung(error.getErrorCode(), error.getErrorString()));
                return;
            }
            final List<BillingProduct> loaded = new ArrayList<>();
            // Success reports are made directly from the helper's callback, without a thread
            // switch.
            for (ProductVo vo : list) {
                final BillingProduct product = new BillingProduct(vo.getItemId());
                // Removing the id leaves in types only the skus the store did not return:
                // requested a and b, returned a, gives failed [b].
                product.type = types.remove(vo.getItemId());
                product.title = vo.getItemName();
                product.description = vo.getItemDesc();
                product.price = vo.getItemPriceString();
                // Rounding avoids float error: 4.99 times 1e6 could come out as 4989999.999… and
                // is rounded to 4990000.
                product.priceMicros = String.valueOf(Math.round(vo.getItemPrice() * 1e6));
                product.currency = vo.getCurrencyCode();
                products.put(product.sku, product);
                loaded.add(product);
            }
            final BankProductsResponse response = BankProductsResponse.newInstance(loaded, new ArrayList<>(types.keySet()));
            if (delegate != null) {
                delegate.onReceiveProductsResponse(response);
            }
            // A restore starts only after a successful load, so the products it needs are present.
            if (autoRestore) {
                restoreTransaction();
            }
        });
    }

    /**
     * Posted to the UI thread and dropped if no delegate is set.
     */
    private void productsError(MRGSError error) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate != null) {
                delegate.onReceiveProductsError(BankProductsResponse.newInstance(error));
            }
        });
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        // A snapshot copy; later loads do not change the returned list.
        return new ArrayList<>(products.values());
    }

    @Override
    public void buyItem(String sku) {
        // Forwards with no payload.
        buyItem(sku, null);
    }

    /** Checks, in order: a product id, a loaded product, a current user. */
    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        final String sku = request != null ? request.getProductId() : null;
        // An absent developer payload becomes null.
        final String payload = request != null ? request.getDeveloperPayload().orElse(null) : null;
        // Looked up only with a non-null sku, because ConcurrentHashMap rejects null keys.
        final BillingProduct product = sku != null ? products.get(sku) : null;
        if (MRGSStringUtils.isEmpty(sku)) {
            failed(sku, null, MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku/ProductId can not be null or empty."), payload);
        } else if (product == null) {
            failed(sku, null, MRGSBillingError.unknownProduct(sku), payload);
        } else if (MRGSStringUtils.isEmpty(MRGSUsers.getInstance().getCurrentUserId())) {
            failed(sku, product, MRGSBillingError.unknownUser(), payload);
        } else {
            helper.startPayment(sku, payload, (error, purchase) -> {
                // A cancellation is kept apart from other errors and goes to
                // onReceiveCancelledPurchase, still carrying the Samsung error.
                if (error.getErrorCode() == HelperDefine.IAP_PAYMENT_IS_CANCELED) {
                    if (delegate != null) {
                        delegate.onReceiveCancelledPurchase(new BankPurchaseResult(sku, product, MRGSBillingError.samsung(error.getErrorCode(), error.getErrorString()), payload));
                    }
                } else if (error.getErrorCode() != HelperDefine.IAP_ERROR_NONE) {
                    failed(sku, product, MRGSBillingError.samsung(error.getErrorCode(), error.getErrorString()), payload);
                } else {
                    // The payload reported is the purchase's own pass-through value, not the
                    // request's.
                    deliver(product, purchase.getPurchaseId(), purchase.getJsonString(), purchase.getPassThroughParam(), null);
                }
            });
        }
    }

    /**
     * Posted to the UI thread; product is null when the sku is empty or unknown.
     */
    private void failed(String sku, MRGSBillingProduct product, MRGSError error, String payload) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate != null) {
                delegate.onReceiveFailedPurchase(new BankPurchaseResult(sku, product, error, payload));
            }
        });
    }

    /** Reports a paid item as bought, consuming a "cons" one first; then runs done (if any). */
    private void deliver(BillingProduct product, String purchaseId, String json, String payload, Runnable done) {
        // The transaction carries only the purchase id and the raw JSON.
        final BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(purchaseId);
        transaction.setRawPurchaseResult(json);
        final Runnable success = () -> {
            if (delegate != null) {
                delegate.onReceiveSuccessfulPurchase(new BankPurchaseResult(product.getSku(), product, transaction, payload));
            }
            if (done != null) {
                done.run();
            }
        };
        // A non-"cons" item is reported without consuming, so it stays owned and comes back on the
        // next restore.
        if (!"cons".equals(product.getType())) {
            success.run();
            return;
        }
        helper.consumePurchasedItems(purchaseId, (error, list) -> {
            // Success needs no helper error and a zero status on the first entry; only the first
            // is read because one purchase id is consumed.
            if (error.getErrorCode() == HelperDefine.IAP_ERROR_NONE && list.get(0).getStatusCode() == 0) {
                success.run();
                return;
            }
            // A helper error takes precedence; otherwise the item's status code becomes the error
            // code.
            final MRGSError failure = error.getErrorCode() != HelperDefine.IAP_ERROR_NONE
                    ? MRGSBillingError.samsung(error.getErrorCode(), error.getErrorString())
                    : MRGSBillingError.samsung(list.get(0).getStatusCode(), "consumePurchasedItems failed for " + purchaseId);
            if (delegate != null) {
                delegate.onReceiveFailedPurchase(new BankPurchaseResult(product.getSku(), product, transaction, failure, payload));
            }
            // done runs on failure too, so a restore count still reaches zero.
            if (done != null) {
                done.run();
            }
        });
    }

    @Override
    public void redeemPromoCode(String code) {
        MRGSLog.d("SamsungBilling: redeemPromoCode is not supported");
    }

    /**
     * Re-delivers every owned item of a loaded product (a "cons" one is consumed on the way), then
     * reports the restore complete; a store error only ends the restore.
     */
    @Override
    public void restoreTransaction() {
        helper.getOwnedList(HelperDefine.PRODUCT_TYPE_ALL, (error, owned) -> {
            final List<OwnedProductVo> items = new ArrayList<>();
            // On error, items stays empty and the restore still completes.
            if (error.getErrorCode() != HelperDefine.IAP_ERROR_NONE) {
                MRGSLog.error("SamsungBilling restore failed: " + error.getErrorString());
            } else {
                for (OwnedProductVo vo : owned) {
                    // Owned items of products that are not loaded are skipped, so a restore before
                    // any product load delivers nothing and only completes.
                    if (products.containsKey(vo.getItemId())) {
                        items.add(vo);
                    }
                }
            }
            // One more than the item count; the extra unit is released after the loop, so
            // completion cannot fire before every delivery has started. With 2 items the count
            // starts at 3, and two deliveries plus the final release bring it to 0 once.
            final AtomicInteger left = new AtomicInteger(items.size() + 1);
            final Runnable done = () -> {
                // Only the call that reaches zero reports completion.
                if (left.decrementAndGet() == 0 && delegate != null) {
                    delegate.onTransactionsRestoreCompleted();
                }
            };
            for (OwnedProductVo vo : items) {
                deliver(products.get(vo.getItemId()), vo.getPurchaseId(), vo.getJsonString(), vo.getPassThroughParam(), done);
            }
            done.run();
        });
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        // Read only after a successful product load.
        this.autoRestore = autoRestore;
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        // Guarded because the concurrent map rejects null keys.
        return productId != null ? products.get(productId) : null;
    }

    @Override
    public String getBillingName() {
        return "samsung";
    }
}
