/*
 * Base for store transactions that supplies defaults: one unit, empty raw result and signature,
 * PURCHASED status, no developer payload and failure code -1. The three first-purchase flags are
 * fixed to false, and subclasses cannot override them.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingEntities

abstract class BaseTransaction : MRGSBillingEntities.MRGSBankTransaction {
    abstract val productId: String
    override fun getQuantity(): Int = 1
    override fun getRawPurchaseResult(): String = ""
    override fun getSignature(): String = ""
    final override fun isFirstForDevice(): Boolean = false
    final override fun isFirstForUser(): Boolean = false
    final override fun isFirstForApplication(): Boolean = false
    open val status: TransactionStatus
        get() = TransactionStatus.PURCHASED
    open val developerPayload: String?
        get() = null
    /**
     * restorePurchases puts this value into the error text of a FAILED transaction.
     */
    open val failureCode: Int
        get() = -1

    enum class TransactionStatus {
        PURCHASED, PENDING, FAILED;

    }
}
