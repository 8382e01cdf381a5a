/* Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, served only by ONE store's own repository): only the members the SDK calls. */
package com.gaa.sdk.iap;

import java.util.List;

public final class ProductDetailsParams {
    final List<String> productIdList;
    final String productType;

    private ProductDetailsParams(List<String> productIdList, String productType) {
        this.productIdList = productIdList;
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<String> productIdList;
        private String productType;

        public Builder setProductIdList(List<String> productIdList) {
            this.productIdList = productIdList;
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public ProductDetailsParams build() {
            return new ProductDetailsParams(productIdList, productType);
        }
    }
}
