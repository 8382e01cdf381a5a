/*
 * Routes a One Store consume result back to OneStoreBilling together with the product captured at
 * construction, so the handler knows which product the consumed purchase belongs to.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.gaa.sdk.iap.ConsumeListener;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseData;

import games.my.mrgs.billing.internal.GaaBillingProduct;

public final class OneStoreBillingConsumeListener implements ConsumeListener {
    public final OneStoreBilling billing;
    public final GaaBillingProduct product;

    public OneStoreBillingConsumeListener(@NonNull OneStoreBilling billing, @NonNull GaaBillingProduct product) {
        this.billing = billing;
        this.product = product;
    }

    @Override
    public void onConsumeResponse(IapResult iapResult, PurchaseData purchaseData) {
        // The product is bound per instance because the SDK callback carries only the result and
        // the purchase data.
        billing.onConsumeResponse(product, iapResult, purchaseData);
    }
}
