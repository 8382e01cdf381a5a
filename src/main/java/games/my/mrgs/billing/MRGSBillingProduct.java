/*
 * A read-only view of a loaded product, implemented here by BillingProduct. Every value comes as a
 * string, micros included, so a price of 0.99 has micros "990000".
 */
package games.my.mrgs.billing;

/**
 * A store product as loaded by requestProductsInfo. Prices are the store's formatted strings,
 * micros are the price times 1,000,000.
 */
public interface MRGSBillingProduct {
    String getSku();

    String getType();

    String getTitle();

    String getDescription();

    String getPrice();

    String getPriceMicros();

    String getCurrency();

    String getOriginalPrice();

    String getOriginalPriceMicros();

    String getIntroductoryPrice();

    String getIntroductoryPriceMicros();

    String getIntroductoryPeriod();

    String getIntroductoryPriceCycles();
}
