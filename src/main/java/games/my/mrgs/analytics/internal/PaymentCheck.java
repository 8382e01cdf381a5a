/*
 * Wraps a server-checked purchase and routes it to the matching AppsFlyer event in send. The
 * constructor only stores values. send reads the singleton's AppsFlyer implementation, checks that
 * payment forwarding is on, and picks the trial, subscription or purchase path from the product
 * type and the trial and restore flags.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;

/**
 * A purchase that passed the server check, as billing hands it to AppsFlyer.
 */
public final class PaymentCheck {

    /**
     * What is known of the purchased product.
     */
    public static final class Product {
        /**
         * An immutable value holder; the price is a plain double alongside its currency code.
         */
        private final String productId;
        private final String currency;
        private final double price;

        public Product(@NonNull String productId, @NonNull String currency, double price) {
            this.productId = productId;
            this.currency = currency;
            this.price = price;
        }

        public String getProductId() {
            return productId;
        }

        public String getCurrency() {
            return currency;
        }

        public double getPrice() {
            return price;
        }
    }

    /**
     * All fields are final, so a PaymentCheck is fixed at construction, and each call to send
     * repeats the same routing.
     */
    private final String billingName;
    private final String transactionId;
    private final String productType;
    private final Product product;
    private final boolean isNew;
    private final boolean isTrial;
    private final boolean isRestore;

    /**
     * @param productType "subs" for subscriptions, anything else is an in-app product
     * @param isNew       a new subscription, not a renewal
     * @param isTrial     a subscription started with a free trial offer
     * @param isRestore   re-delivered from the purchase history
     */
    public PaymentCheck(@NonNull String billingName,
                        @NonNull String transactionId,
                        @NonNull String productType,
                        @NonNull Product product,
                        boolean isNew,
                        boolean isTrial,
                        boolean isRestore) {
        this.billingName = billingName;
        this.transactionId = transactionId;
        this.productType = productType;
        this.product = product;
        this.isNew = isNew;
        this.isTrial = isTrial;
        this.isRestore = isRestore;
    }

    /**
     * Forwards the purchase when AppsFlyer is initialized with payments forwarding on: a
     * subscription as af_start_trial or af_subscribe, an in-app product as af_purchase. A restored
     * in-app product was counted when it was bought, so it is not sent again.
     */
    public void send() {
        // The cast holds because MRGSAnalytics builds an AppsFlyerImpl, and that object exists
        // even before the module starts, so this reference is never null.
        final AppsFlyerImpl appsFlyer = (AppsFlyerImpl) MRGSAnalytics.getInstance().getAppsFlyer();
        if (!appsFlyer.isForwardPaymentsEnabled()) {
            return;
        }
        // Routing examples: a subs trial goes to sendTrial whatever isRestore is; a subs renewal
        // with isNew false still goes to sendSubscription, which receives both flags; an in-app
        // restore sends nothing.
        if (AppsFlyerUtils.isSubscriptions(productType)) {
            if (isTrial) {
                appsFlyer.sendTrial(TrialEvent.newEvent(billingName, transactionId, product));
            } else {
                appsFlyer.sendSubscription(SubscriptionEvent.newEvent(billingName, transactionId, product, isNew, isRestore));
            }
        } else if (!isRestore) {
            // The quantity is fixed at 1 and the price is the product's own, so one call counts
            // exactly one unit.
            appsFlyer.sendPurchase(product.getProductId(), transactionId, product.getCurrency(), 1, product.getPrice());
        }
    }
}
