/*
 * Carries the in-app stage of a OneStoreBilling restore. The query's answer goes back to
 * onRestoreResponse together with the Optional given at construction, which decides whether a
 * subscription query follows.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gaa.sdk.iap.QueryPurchasesListener;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseData;

import games.my.mrgs.utils.optional.Optional;

import java.util.List;

/**
 * Pairs the billing instance with an Optional that may be null.
 */
public final class OneStoreBillingRestoreInAppListener implements QueryPurchasesListener {
    public final OneStoreBilling billing;
    /**
     * A raw Optional. An empty one marks the first stage, so onRestoreResponse queries
     * subscriptions next instead of finishing.
     */
    public final Optional collected;

    public OneStoreBillingRestoreInAppListener(@NonNull OneStoreBilling billing, @Nullable Optional collected) {
        this.billing = billing;
        this.collected = collected;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPurchasesResponse(IapResult iapResult, List<PurchaseData> purchaseData) {
        // A null Optional is replaced by an empty one, so the billing always receives a non-null
        // value.
        billing.onRestoreResponse(collected != null ? collected : Optional.empty(), iapResult, purchaseData);
    }
}
