/*
 * Carries one purchase outcome to the delegate: product id, product, an optional transaction, an
 * optional error and the payload. Every constructor ends in the five-argument one. The overloads
 * only put null in for a missing transaction or error, or take the id from the product. So a
 * result built with a transaction has a null error and the other way round, unless the full
 * constructor is called with both.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

/**
 * A purchase outcome for the delegate. Without an explicit product id the product's sku is used.
 */
public class BankPurchaseResult implements MRGSBillingEntities.MRGSBankPurchaseResult {
    private final String productId;
    private final MRGSBillingProduct product;
    private final MRGSBillingEntities.MRGSBankTransaction transaction;
    private final MRGSError error;
    private final String developerPayload;

    /**
     * The only constructor that stores fields; every other one chains here.
     */
    public BankPurchaseResult(String productId, MRGSBillingProduct product,
                              MRGSBillingEntities.MRGSBankTransaction transaction, MRGSError error, String payload) {
        this.productId = productId;
        this.product = product;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = payload;
    }

    public BankPurchaseResult(String productId, MRGSBillingProduct product, MRGSError error, String payload) {
        this(productId, product, null, error, payload);
    }

    public BankPurchaseResult(String productId, MRGSBillingProduct product,
                              MRGSBillingEntities.MRGSBankTransaction transaction, String payload) {
        this(productId, product, transaction, null, payload);
    }

    public BankPurchaseResult(MRGSBillingProduct product, MRGSBillingEntities.MRGSBankTransaction transaction,
                              MRGSError error, String payload) {
        // A null product gives a null product id, e.g. new BankPurchaseResult(null, error, "") has
        // productId null.
        this(product != null ? product.getSku() : null, product, transaction, error, payload);
    }

    public BankPurchaseResult(MRGSBillingProduct product, MRGSError error, String payload) {
        this(product, null, error, payload);
    }

    public BankPurchaseResult(MRGSBillingProduct product, MRGSBillingEntities.MRGSBankTransaction transaction, String payload) {
        this(product, transaction, null, payload);
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public MRGSBillingProduct getProduct() {
        return product;
    }

    @Override
    public MRGSBillingEntities.MRGSBankTransaction getTransaction() {
        return transaction;
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the product and the transaction.
        return "BankPurchaseResult{productId=" + productId + ", error=" + error + ", payload=" + developerPayload + "}";
    }
}
