package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.facebook.gamingservices.cloudgaming.DaemonRequest;

import games.my.mrgs.billing.internal.JsonProduct;
import games.my.mrgs.billing.internal.Purchase2;

/**
 * Binds billing, product and purchase together.
 */
public final class FacebookCloudBillingPurchaseCallback implements DaemonRequest.Callback {
    public final FacebookCloudBilling billing;
    public final Purchase2 purchase;
    public final JsonProduct product;

    /**
     * Parameters come in the order billing, product, purchase, unlike the field order. Match
     * arguments by type.
     */
    public FacebookCloudBillingPurchaseCallback(
            @NonNull FacebookCloudBilling billing,
            @NonNull JsonProduct product,
            @NonNull Purchase2 purchase) {
        this.billing = billing;
        this.product =  product;
        this.purchase =  purchase;
    }
}
