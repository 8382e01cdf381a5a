/*
 * Connects a One Store product-details query to a OneStoreBilling.ProductDetailsCollector: when
 * the SDK returns results, the collector receives them together with the Collector.ResultCallback
 * fixed at construction.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.gaa.sdk.iap.ProductDetailsListener;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.ProductDetail;

import games.my.mrgs.billing.internal.Collector;

import java.util.List;

/**
 * Keeps a Collector.ResultCallback and a ProductDetailsCollector.
 */
public final class OneStoreBillingProductDetailsListener implements ProductDetailsListener {
    public final Collector.ResultCallback callback;
    public final OneStoreBilling.ProductDetailsCollector collector;

    public OneStoreBillingProductDetailsListener(@NonNull Collector.ResultCallback callback, @NonNull OneStoreBilling.ProductDetailsCollector collector) {
        this.callback = callback;
        this.collector = collector;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> productDetails) {
        // The result and the list are passed on as delivered, so an empty or null list reaches the
        // collector unchanged, alongside the callback that should receive the outcome.
        collector.onProductDetailsResponse(callback, iapResult, productDetails);
    }
}
