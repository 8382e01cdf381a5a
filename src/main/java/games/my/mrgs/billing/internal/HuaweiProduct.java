/*
 * Adapts a Huawei ProductInfo to the SDK's BillingProduct by copying its id, name, description,
 * price text, micros price and currency into the inherited fields at construction, while keeping
 * the original ProductInfo reachable through getProductInfo.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import com.huawei.hms.iap.entity.ProductInfo;

import games.my.mrgs.billing.BillingProduct;

/**
 * A product of the Huawei catalogue. Its type comes from the products request, not the store.
 */
public final class HuaweiProduct extends BillingProduct {
    @NonNull
    private final ProductInfo productInfo;

    private HuaweiProduct(@NonNull ProductInfo info) {
        super(info.getProductId());
        productInfo = info;
        title = info.getProductName();
        description = info.getProductDesc();
        price = info.getPrice();
        // The store's numeric micros price is kept as a decimal string, e.g. 990000 becomes
        // "990000".
        priceMicros = String.valueOf(info.getMicrosPrice());
        currency = info.getCurrency();
    }

    @NonNull
    public static HuaweiProduct create(@NonNull ProductInfo info) {
        return new HuaweiProduct(info);
    }

    @NonNull
    public ProductInfo getProductInfo() {
        return productInfo;
    }
}
