/*
 * Adapts the One Store acknowledge callback to OneStoreBilling. It carries the product and
 * transaction record fixed at construction, so the response can be matched to the purchase it was
 * issued for.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.gaa.sdk.iap.AcknowledgeListener;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseData;

import games.my.mrgs.billing.internal.GaaBillingProduct;
import games.my.mrgs.billing.internal.TransactionRecord;

public final class OneStoreBillingAcknowledgeListener implements AcknowledgeListener {
    public final OneStoreBilling billing;
    public final GaaBillingProduct product;
    public final TransactionRecord record;

    public OneStoreBillingAcknowledgeListener(@NonNull OneStoreBilling billing, @NonNull GaaBillingProduct product, @NonNull TransactionRecord record) {
        this.billing = billing;
        this.product = product;
        this.record = record;
    }

    @Override
    public void onAcknowledgeResponse(IapResult iapResult, PurchaseData purchaseData) {
        // The fields are final, so each purchase being acknowledged needs its own listener
        // instance; the SDK callback itself supplies only the result and the purchase data.
        billing.onAcknowledgeResponse(product, record, iapResult, purchaseData);
    }
}
