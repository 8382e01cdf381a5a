/*
 * Holds a transaction's id, signature and raw purchase text. They are filled in through
 * package-private setters after construction, so any field that is not set stays null. Quantity is
 * fixed at 1, and the three first-for flags always read false.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

/**
 * A transaction built from a store's purchase fields.
 */
class BankTransaction implements MRGSBillingEntities.MRGSBankTransaction {
    private String transactionId;
    private String signature;
    private String rawPurchaseResult;

    void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    void setSignature(String signature) {
        this.signature = signature;
    }

    void setRawPurchaseResult(String rawPurchaseResult) {
        this.rawPurchaseResult = rawPurchaseResult;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public int getQuantity() {
        return 1;
    }

    @Override
    public String getRawPurchaseResult() {
        return rawPurchaseResult;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    @Override
    public boolean isFirstForDevice() {
        return false;
    }

    @Override
    public boolean isFirstForUser() {
        return false;
    }

    @Override
    public boolean isFirstForApplication() {
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only the transaction id, not the signature or the raw purchase text.
        return "BankTransaction{transactionId=" + transactionId + "}";
    }
}
