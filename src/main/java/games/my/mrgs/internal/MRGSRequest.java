/*
 * Each request turns itself into the nested map MRGSTransferManager sends. That map holds a GET
 * map with the action, a POST map of fields, and a SENDING_PARAMS map that names the delegate.
 * BankCheckReceipt gathers receipt fields into its post map through chained setters, and build
 * wraps that map with the fixed parts.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

/**
 * A request for the legacy sending queue, built into the map MRGSTransferManager sends.
 */
public abstract class MRGSRequest {
    @NonNull
    public abstract MRGSMap build();

    /**
     * A store receipt for the server to check (action "bankCheckReceipt"). Its answer reaches the
     * delegate registered as "BankCheckReceipt"; with paymentStatOnly the answer is statistics only.
     */
    public static class BankCheckReceipt extends MRGSRequest {
        private final boolean paymentStatOnly;
        /**
         * One post map per request, filled by every setter; build passes this same map object into
         * the map it returns.
         */
        private final MRGSMap post = new MRGSMap();

        public BankCheckReceipt(boolean paymentStatOnly) {
            this.paymentStatOnly = paymentStatOnly;
        }

        /**
         * Writes both price and currency. The String overload below writes only price, so a
         * currency set earlier by this overload stays in the map.
         */
        public BankCheckReceipt setPrice(double amount, String currency) {
            post.addObject("price", amount).addObject("currency", currency);
            return this;
        }

        public BankCheckReceipt setPrice(String price) {
            post.addObject("price", price);
            return this;
        }

        public BankCheckReceipt setProductDescription(String description) {
            return put("productDescription", description);
        }

        public BankCheckReceipt setProductTitle(String title) {
            return put("productTitle", title);
        }

        public BankCheckReceipt setProductSku(String sku) {
            return put("productSku", sku);
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            return put("transactionReceipt", receipt);
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            return put("transactionId", transactionId);
        }

        public BankCheckReceipt setDeveloperPayload(String payload) {
            return put("developerPayload", payload);
        }

        public BankCheckReceipt setBilling(String billing) {
            return put("billing", billing);
        }

        public BankCheckReceipt setCarrierId(String carrierId) {
            return put("carrierId", carrierId);
        }

        public BankCheckReceipt setUserId(String userId) {
            return put("userId", userId);
        }

        public BankCheckReceipt setProductType(String type) {
            return put("productType", type);
        }

        /**
         * Nests the five fields as one map under "huaweiPurchaseInfo"; because priceMicros is an
         * int, it is limited to Integer.MAX_VALUE micros.
         */
        public BankCheckReceipt setHuaweiPurchaseInfo(String sku, String orderId, String type, int priceMicros, String currency) {
            return put("huaweiPurchaseInfo", new MRGSMap("sku", sku).addObject("orderId", orderId).addObject("type", type)
                    .addObject("priceMicros", priceMicros).addObject("currency", currency));
        }

        @NonNull
        @Override
        public MRGSMap build() {
            // PAYMENT_STAT_ONLY and DELEGATE travel in SENDING_PARAMS, which MRGSTransferManager
            // reads to find the delegate. Only GET and POST go to the server, as the query and the
            // body.
            MRGSMap sendingParams = new MRGSMap("DELEGATE", "BankCheckReceipt").addObject("PAYMENT_STAT_ONLY", paymentStatOnly);
            return new MRGSMap("GET", new MRGSMap("action", "bankCheckReceipt"))
                    .addObject("POST", post)
                    .addObject("SENDING_PARAMS", sendingParams);
        }

        /**
         * Shared by the single-key setters, so each one can return this for chaining.
         */
        private BankCheckReceipt put(String key, Object value) {
            post.addObject(key, value);
            return this;
        }
    }
}
