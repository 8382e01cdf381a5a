package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.gaa.sdk.iap.StoreInfoListener;

/**
 * Holds only the OneStoreBilling instance, fixed at construction.
 */
public final class OneStoreBillingStoreInfoListener implements StoreInfoListener {
    public final OneStoreBilling billing;

    public OneStoreBillingStoreInfoListener(@NonNull OneStoreBilling billing) {
        this.billing = billing;
    }
}
