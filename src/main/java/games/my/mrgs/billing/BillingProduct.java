/*
 * A plain product record. Store billings in this package write its protected fields directly, as
 * MyGamesBillingImpl.toProduct does, and games read them through the MRGSBillingProduct getters. A
 * field that is never set reads as null; only getOriginalPriceMicros has a fallback. Besides the
 * getters, rawPurchaseInfo and transactionId are also read by BankTransactionFactory.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

/**
 * A product held in plain fields, which the store billings fill in. No store here gives a
 * discount: the original price is the current one (its micros fall back to the current ones); no
 * store offers introductory prices either, so those read "".
 */
public class BillingProduct implements MRGSBillingProduct {
    protected String sku;
    protected String type;
    protected String title;
    protected String description;
    protected String price;
    protected String priceMicros;
    protected String currency;
    /**
     * Null unless a store sets it, and getOriginalPriceMicros prefers it when set; e.g.
     * priceMicros "990000" with this null reports an original of "990000".
     */
    protected String originalPriceMicros;
    protected String rawPurchaseInfo;
    protected String purchaseToken;
    protected String developerPayload;
    protected String transactionId;

    public BillingProduct() {
    }

    public BillingProduct(String sku) {
        this.sku = sku;
    }

    @Override
    public String getSku() {
        return sku;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getPrice() {
        return price;
    }

    @Override
    public String getPriceMicros() {
        return priceMicros;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public String getOriginalPrice() {
        // Returns the current price, as there is no separate original-price field.
        return price;
    }

    @Override
    public String getOriginalPriceMicros() {
        return originalPriceMicros != null ? originalPriceMicros : priceMicros;
    }

    @Override
    public String getIntroductoryPrice() {
        return "";
    }

    @Override
    public String getIntroductoryPriceMicros() {
        return "";
    }

    @Override
    public String getIntroductoryPeriod() {
        return "";
    }

    @Override
    public String getIntroductoryPriceCycles() {
        return "";
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the description, purchase token, payload and raw purchase info.
        return "BillingProduct{sku=" + sku + ", type=" + type + ", title=" + title + ", price=" + price
                + ", priceMicros=" + priceMicros + ", currency=" + currency + ", transactionId=" + transactionId + "}";
    }
}
