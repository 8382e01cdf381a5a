package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.facebook.gamingservices.cloudgaming.DaemonRequest;

/**
 * Holds the owned-purchases collector rather than the billing object. Each instance is bound to
 * one collector.
 */
public final class FacebookOwnedPurchasesCallback implements DaemonRequest.Callback {
    public final FacebookCloudBilling.OwnedPurchasesCollector collector;

    public FacebookOwnedPurchasesCallback(
            @NonNull FacebookCloudBilling.OwnedPurchasesCollector collector) {
        this.collector = collector;
    }
}
