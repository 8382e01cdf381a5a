package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.gaa.sdk.iap.IapResultListener;

/**
 * Holds only the OneStoreBilling instance, fixed at construction.
 */
public final class OneStoreBillingIapResultListener implements IapResultListener {
    public final OneStoreBilling billing;

    public OneStoreBillingIapResultListener(@NonNull OneStoreBilling billing) {
        this.billing = billing;
    }
}
