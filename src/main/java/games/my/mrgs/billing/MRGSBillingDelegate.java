/*
 * Gets the outcome of a product load through one of two product callbacks and the end of a restore
 * through onTransactionsRestoreCompleted. In MyGamesBillingImpl, each purchase attempt reaches
 * exactly one of the four purchase callbacks, chosen by its outcome.
 */
package games.my.mrgs.billing;

/**
 * The game's listener for billing results. Every call comes on the UI thread.
 */
public interface MRGSBillingDelegate {
    void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response);

    void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response);

    void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onTransactionsRestoreCompleted();
}
