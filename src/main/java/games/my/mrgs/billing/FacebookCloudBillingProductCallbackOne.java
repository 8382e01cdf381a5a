package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.facebook.gamingservices.cloudgaming.DaemonRequest;

import games.my.mrgs.billing.internal.JsonProduct;

/**
 * Ties the callback to the billing instance and the one JsonProduct it was created for. Both
 * references are final.
 */
public final class FacebookCloudBillingProductCallbackOne implements DaemonRequest.Callback {
    public final FacebookCloudBilling billing;
    public final JsonProduct product;

    public FacebookCloudBillingProductCallbackOne(@NonNull FacebookCloudBilling billing, @NonNull JsonProduct product) {
        this.billing = billing;
        this.product = product;
    }
}
