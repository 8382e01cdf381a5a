package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.facebook.gamingservices.cloudgaming.DaemonRequest;

import games.my.mrgs.billing.internal.JsonProduct;

/**
 * Same capture as FacebookCloudBillingProductCallbackOne: the billing instance plus one
 * JsonProduct, both fixed at construction.
 */
public final class FacebookCloudBillingProductCallbackTwo implements DaemonRequest.Callback {
    public final FacebookCloudBilling billing;
    public final JsonProduct product;

    public FacebookCloudBillingProductCallbackTwo(@NonNull FacebookCloudBilling billing, @NonNull JsonProduct product) {
        this.billing = billing;
        this.product = product;
    }
}
