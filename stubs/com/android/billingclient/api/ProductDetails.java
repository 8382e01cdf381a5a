/* Stand-in for Google Play Billing (com.android.billingclient.api, served only by Google's own Maven): only the members the SDK calls. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * A catalogue entry: an in-app product has one one-time offer, a subscription one base plan.
 */
public final class ProductDetails {
    private final String productId;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimeOffer;
    private final List<SubscriptionOfferDetails> subscriptionOffers;
    final String productType;

    ProductDetails(String productId, String productType, String title, PricingPhase price) {
        this.productId = productId;
        this.productType = productType;
        // The title is kept as given, while Play Billing's getTitle adds the app's name in
        // parentheses.
        this.title = title;
        // The description is the title here, while Play Billing returns the description set for
        // the product in Play Console.
        this.description = title;
        final String offerToken = "offer-" + productId;
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            oneTimeOffer = null;
            subscriptionOffers = Collections.singletonList(new SubscriptionOfferDetails(offerToken, price));
        } else {
            oneTimeOffer = new OneTimePurchaseOfferDetails(offerToken, price);
            subscriptionOffers = null;
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", type=" + productType + "}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String offerToken;
        private final PricingPhase price;

        OneTimePurchaseOfferDetails(String offerToken, PricingPhase price) {
            this.offerToken = offerToken;
            this.price = price;
        }

        /** The offer token (the real library's obfuscated name). */
        public String zza() {
            return offerToken;
        }

        public String getPriceCurrencyCode() {
            return price.getPriceCurrencyCode();
        }

        public String getFormattedPrice() {
            return price.getFormattedPrice();
        }

        public long getPriceAmountMicros() {
            return price.getPriceAmountMicros();
        }
    }

    /** A base plan: its offer id is null. */
    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases phases;

        SubscriptionOfferDetails(String offerToken, PricingPhase price) {
            this.offerToken = offerToken;
            this.phases = new PricingPhases(Collections.singletonList(price));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public String getOfferId() {
            return null;
        }

        public PricingPhases getPricingPhases() {
            return phases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class PricingPhase {
        private final long micros;
        private final String currency;

        PricingPhase(long micros, String currency) {
            this.micros = micros;
            this.currency = currency;
        }

        public String getPriceCurrencyCode() {
            return currency;
        }

        public String getFormattedPrice() {
            // This gives a plain "0.99 USD" in the US locale, while Play Billing gives a price
            // formatted for the user's locale with its currency symbol.
            return String.format(java.util.Locale.US, "%.2f %s", micros / 1e6, currency);
        }

        public long getPriceAmountMicros() {
            return micros;
        }
    }
}
