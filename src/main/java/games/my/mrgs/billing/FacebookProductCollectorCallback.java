package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.facebook.gamingservices.cloudgaming.DaemonRequest;

/**
 * Holds one FacebookCloudBilling.ProductCollector. The reference is final and is never reassigned.
 */
public final class FacebookProductCollectorCallback implements DaemonRequest.Callback {
    public final FacebookCloudBilling.ProductCollector collector;

    public FacebookProductCollectorCallback(@NonNull FacebookCloudBilling.ProductCollector collector) {
        this.collector = collector;
    }
}
