/*
 * Relays a bare IapResult callback to OneStoreBilling.onUpdateOrInstallResponse without inspecting
 * it; the listener holds only the billing reference.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.gaa.sdk.iap.IapResultListener;
import com.gaa.sdk.iap.IapResult;

public final class OneStoreBillingIapResultListener implements IapResultListener {
    public final OneStoreBilling billing;

    public OneStoreBillingIapResultListener(@NonNull OneStoreBilling billing) {
        this.billing = billing;
    }

    @Override
    public void onResponse(IapResult iapResult) {
        billing.onUpdateOrInstallResponse(iapResult);
    }
}
