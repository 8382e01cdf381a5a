/*
 * Stands between the game and whichever store billing is chosen. getInstance hands out this
 * object, the module later calls setBase, and every MRGSBilling call goes on to the current base.
 * Lifecycle, connection, receipt-check and pay-screen calls reach the base only if it implements
 * BillingEvents, RequestCallback or BillingListener; otherwise they are dropped without notice.
 * The delegate is kept here, so one set before setBase still reaches the real billing.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.internal.RequestCallback;

import java.util.List;

/**
 * The billing the game holds. It forwards every call to the store billing the module sets; until
 * then that is UninitializedBilling. The game's delegate is kept and handed to each new base.
 */
final class BillingWrapper extends MRGSBilling implements BillingListener {
    /**
     * Volatile, so a base set on one thread is seen by calls made on another.
     */
    private volatile MRGSBilling base = new UninitializedBilling();
    private volatile boolean initialised;
    /**
     * Kept so that setBase can hand the game's delegate to each base that replaces the one before.
     */
    private MRGSBillingDelegate delegate;

    /**
     * Swaps the base before marking the wrapper initialised, then passes on the stored delegate. A
     * null delegate is not passed on, so the new base keeps whatever delegate it already had.
     */
    void setBase(@NonNull MRGSBilling billing) {
        base = billing;
        initialised = true;
        if (delegate != null) {
            billing.setDelegate(delegate);
        }
    }

    boolean isInitialised() {
        return initialised;
    }

    void startConnection() {
        if (base instanceof BillingEvents) {
            ((BillingEvents) base).startConnection();
        }
    }

    void onStart() {
        if (base instanceof BillingEvents) {
            ((BillingEvents) base).onStart();
        }
    }

    void onStop() {
        if (base instanceof BillingEvents) {
            ((BillingEvents) base).onStop();
        }
    }

    /**
     * A server answer to a receipt check; sku is the answer's "sq", or null after a network failure.
     */
    void requestFail(int code, String message, String sku, MRGSMap context) {
        // Receipt-check answers matter only to a base that implements RequestCallback; for any
        // other base they are thrown away.
        if (base instanceof RequestCallback) {
            ((RequestCallback) base).requestFail(code, message, sku, context);
        }
    }

    void requestSuccess(String response, String sq, MRGSMap context) {
        if (base instanceof RequestCallback) {
            ((RequestCallback) base).requestSuccess(response, sq, context);
        }
    }

    /** The Huawei pay screen's answer. */
    @Override
    public void onPurchaseResult(int responseCode, PurchaseResultInfo rawPurchase) {
        if (base instanceof BillingListener) {
            ((BillingListener) base).onPurchaseResult(responseCode, rawPurchase);
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return base.isBillingAvailable(context);
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback) {
        base.isBillingAvailable(context, callback);
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        base.openSubscriptionManager(activity);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        // Stores the delegate before forwarding it, so a later setBase repeats it on the new base.
        this.delegate = delegate;
        base.setDelegate(delegate);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        base.requestProductsInfo(request);
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return base.getLoadedProducts();
    }

    @Override
    public void buyItem(String itemIdentifier) {
        base.buyItem(itemIdentifier);
    }

    @Override
    public void buyItem(String itemIdentifier, String developerPayload) {
        // Forwarded as-is rather than left to MRGSBilling's default, so a base's own override of
        // this overload is the one used.
        base.buyItem(itemIdentifier, developerPayload);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        base.buyItem(request);
    }

    @Override
    public void redeemPromoCode(String code) {
        base.redeemPromoCode(code);
    }

    @Override
    public void restoreTransaction() {
        base.restoreTransaction();
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        base.autoRestoreTransactions(autoRestore);
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        return base.getProductInfo(productId);
    }

    @Override
    public String getBillingName() {
        return base.getBillingName();
    }
}
