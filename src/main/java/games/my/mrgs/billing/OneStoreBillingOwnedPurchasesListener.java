/*
 * Forwards the answer to the owned-purchases query that OneStoreBilling starts after an
 * already-owned result back to onOwnedPurchasesResponse. Filtering by the launched product happens
 * there.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.gaa.sdk.iap.QueryPurchasesListener;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseData;

import java.util.List;

/**
 * Holds only the billing instance, with no Optional, unlike the restore listeners.
 */
public final class OneStoreBillingOwnedPurchasesListener implements QueryPurchasesListener {
    public final OneStoreBilling billing;

    public OneStoreBillingOwnedPurchasesListener(@NonNull OneStoreBilling billing) {
        this.billing = billing;
    }

    @Override
    public void onPurchasesResponse(IapResult iapResult, List<PurchaseData> purchaseData) {
        // Both arguments pass through unchanged, including a failed result and its list.
        billing.onOwnedPurchasesResponse(iapResult, purchaseData);
    }
}
