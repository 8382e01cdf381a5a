package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.facebook.gamingservices.cloudgaming.DaemonRequest;

/**
 * Captures only the billing instance and carries no per-product state.
 */
public final class FacebookCloudBillingCallback implements DaemonRequest.Callback {
    public final FacebookCloudBilling billing;

    public FacebookCloudBillingCallback(@NonNull FacebookCloudBilling billing) {
        this.billing = billing;
    }
}
