/* Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, served only by ONE store's own repository): only the members the SDK calls. */
package com.gaa.sdk.iap;

public final class PurchaseFlowParams {
    final String productId;
    final String developerPayload;

    private PurchaseFlowParams(String productId, String developerPayload) {
        this.productId = productId;
        this.developerPayload = developerPayload;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productId;
        private String developerPayload;

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        /**
         * The product type is dropped here, unlike the real builder, which keeps it in the built
         * params.
         */
        public Builder setProductType(String productType) {
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public PurchaseFlowParams build() {
            return new PurchaseFlowParams(productId, developerPayload);
        }
    }
}
