/*
 * Forwards the One Store store-info callback, the result plus the store code string, to
 * OneStoreBilling.onStoreInfoResponse without reading either value; no state is kept beyond the
 * billing reference.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.gaa.sdk.iap.StoreInfoListener;
import com.gaa.sdk.iap.IapResult;

public final class OneStoreBillingStoreInfoListener implements StoreInfoListener {
    public final OneStoreBilling billing;

    public OneStoreBillingStoreInfoListener(@NonNull OneStoreBilling billing) {
        this.billing = billing;
    }

    @Override
    public void onStoreInfoResponse(IapResult iapResult, String storeCode) {
        billing.onStoreInfoResponse(iapResult, storeCode);
    }
}
