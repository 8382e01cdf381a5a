// Stand-in for Huawei IAP (com.huawei.hms:iap): a product of the store's catalogue.
package com.huawei.hms.iap.entity;

import java.util.Locale;

public class ProductInfo {
    private final String productId;
    private final int priceType;
    private final String productName;
    private final long microsPrice;
    private final String currency;

    public ProductInfo(String productId, int priceType, String productName, long microsPrice, String currency) {
        this.productId = productId;
        this.priceType = priceType;
        this.productName = productName;
        this.microsPrice = microsPrice;
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public int getPriceType() {
        return priceType;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * Returns the product name, where the library gives the product's own description.
     */
    public String getProductDesc() {
        return productName;
    }

    /** The price as shown to the player, e.g. "USD 0.99". */
    public String getPrice() {
        return String.format(Locale.US, "%s %.2f", currency, microsPrice / 1e6);
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }
}
