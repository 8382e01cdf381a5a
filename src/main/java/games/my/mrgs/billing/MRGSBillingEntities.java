/*
 * Groups the public request and result types used across MRGSBilling. Requests are mutable
 * builders that the game fills in and hands over. Results are read-only interfaces that store
 * billings implement, such as BankProductsResponse, BankPurchaseResult and BankTransaction. The
 * game builds a products request and gets a products response through its delegate, then builds
 * purchase requests for loaded ids and gets purchase results back.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.Optional;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Requests the game passes to MRGSBilling and the results its delegate gets.
 */
public class MRGSBillingEntities {

    /**
     * Product ids with their types ("cons", "noncons", "subs") to load.
     */
    public static class MRGSBankProductsRequest {
        /**
         * LinkedHashSet keeps pairs in the order they were added, and whether adding the same sku
         * and type twice keeps one entry depends on MRGSPair's equals. One sku with two types
         * gives two pairs, and MyGamesBillingImpl then keeps only the type it meets last.
         */
        private final Set<MRGSPair<String, String>> items = new LinkedHashSet<>();

        /**
         * Returns this so calls chain, e.g. new MRGSBankProductsRequest().add("gold",
         * "cons").add("vip", "subs").
         */
        public MRGSBankProductsRequest add(String sku, String type) {
            items.add(new MRGSPair<>(sku, type));
            return this;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        /**
         * Each pair holds the sku in first and the type in second.
         */
        @NonNull
        public Set<MRGSPair<String, String>> getItems() {
            // Returns the live set, so any change made through it changes this request.
            return items;
        }

        @NonNull
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("MRGSBankProductsRequest{");
            for (MRGSPair<String, String> item : items) {
                builder.append(item.first).append(':').append(item.second).append(' ');
            }
            return builder.append('}').toString();
        }
    }

    /**
     * One purchase. The old subscription id turns it into a change of that (owned) subscription;
     * the obfuscated ids go to the store with the purchase.
     */
    public static class MRGSBankPurchaseRequest {
        private final String productId;
        private final String developerPayload;
        /**
         * The three optional fields are set through chaining setters after construction; only the
         * id and the payload are fixed. MyGamesBillingImpl reads only the id and the payload.
         */
        private String oldSubscriptionId;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;

        public MRGSBankPurchaseRequest(String productId, String developerPayload) {
            this.productId = productId;
            this.developerPayload = developerPayload;
        }

        public String getProductId() {
            return productId;
        }

        @NonNull
        public Optional<String> getDeveloperPayload() {
            // A null payload gives an empty Optional, in line with hasDeveloperPayload returning
            // false.
            return Optional.ofNullable(developerPayload);
        }

        public boolean hasDeveloperPayload() {
            return developerPayload != null;
        }

        public String getOldSubscriptionId() {
            return oldSubscriptionId;
        }

        public MRGSBankPurchaseRequest setOldSubscriptionId(String oldSubscriptionId) {
            this.oldSubscriptionId = oldSubscriptionId;
            return this;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }

        public MRGSBankPurchaseRequest setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }

        public MRGSBankPurchaseRequest setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        @NonNull
        @Override
        public String toString() {
            return "MRGSBankPurchaseRequest{productId=" + productId + ", developerPayload=" + developerPayload
                    + ", oldSubscriptionId=" + oldSubscriptionId + "}";
        }
    }

    /**
     * The outcome of one purchase. Error is null on success and pending; transaction is null
     * when the store gave none.
     */
    public interface MRGSBankPurchaseResult {
        String getProductId();

        MRGSBillingProduct getProduct();

        MRGSBankTransaction getTransaction();

        MRGSError getError();

        String getDeveloperPayload();
    }

    /**
     * Loaded products and the requested ids the store did not know, or the error of a failed
     * load.
     */
    public interface MRGSBankProductsResponse {
        @NonNull
        List<MRGSBillingProduct> getProducts();

        @NonNull
        List<String> getInvalidProductIdentifiers();

        MRGSError getError();
    }

    /**
     * A store transaction.
     */
    public interface MRGSBankTransaction {
        String getTransactionId();

        int getQuantity();

        String getRawPurchaseResult();

        String getSignature();

        boolean isFirstForDevice();

        boolean isFirstForUser();

        boolean isFirstForApplication();
    }
}
