/*
 * Copies a product's transaction id and raw purchase info into a fresh BankTransaction; only
 * BillingProduct instances carry those fields.
 */
package games.my.mrgs.billing;

/**
 * Builds the transaction of a product whose purchase fields a store billing filled in.
 */
class BankTransactionFactory {
    /**
     * A null product gives an empty transaction.
     */
    static BankTransaction fromProduct(MRGSBillingProduct item) {
        final BankTransaction transaction = new BankTransaction();
        // Any other MRGSBillingProduct implementation also gives an empty transaction, and the
        // signature is never set here.
        if (item instanceof BillingProduct) {
            final BillingProduct product = (BillingProduct) item;
            transaction.setTransactionId(product.transactionId);
            transaction.setRawPurchaseResult(product.rawPurchaseInfo);
        }
        return transaction;
    }
}
