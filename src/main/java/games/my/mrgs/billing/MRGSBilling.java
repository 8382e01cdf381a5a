/*
 * Declares what every store billing must offer and gives the game one shared entry point.
 * getInstance builds a single BillingWrapper lazily, using double-checked locking, and that
 * wrapper passes each call on to the store billing set later. The two-argument buyItem is the only
 * concrete method: it wraps the id and payload in a purchase request and calls the abstract
 * request overload.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The game's billing API. getInstance() gives the one billing the SDK start chose for the store.
 */
public abstract class MRGSBilling {

    public interface MRGSBillingAvailableCallback {
        void onAvailable(boolean available);
    }

    @NonNull
    public static MRGSBilling getInstance() {
        // Reads the volatile field once into a local, so the fast path costs a single volatile
        // read. The second check under the lock stops two threads from each creating a wrapper.
        BillingWrapper localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSBilling.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new BillingWrapper();
                }
            }
        }
        return localInstance;
    }

    public abstract boolean isBillingAvailable(Context context);

    public abstract void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback);

    public abstract void openSubscriptionManager(@NonNull Activity activity);

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request);

    @NonNull
    public abstract List<MRGSBillingProduct> getLoadedProducts();

    public abstract void buyItem(String itemIdentifier);

    public void buyItem(String itemIdentifier, String developerPayload) {
        // A null payload passes through as null, and the request then reports that it has none.
        buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest(itemIdentifier, developerPayload));
    }

    public abstract void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request);

    public abstract void redeemPromoCode(String code);

    public abstract void restoreTransaction();

    public abstract void autoRestoreTransactions(boolean autoRestore);

    public abstract MRGSBillingProduct getProductInfo(String productId);

    public abstract String getBillingName();

    /**
     * Volatile, so a fully built wrapper is visible to threads that skip the lock.
     */
    private static volatile BillingWrapper instance;
}
