/*
 * Adapts a Play Billing Purchase to the MRGS transaction model. Each value is read from the
 * wrapped purchase on every access. The exception is the developer payload, which the caller
 * supplies at construction.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.Purchase

/**
 * Represents purchase transaction for android
 */
internal class GooglePurchaseTransaction(private val purchase: Purchase, developerPayload: String?) : BaseTransaction() {

    override val developerPayload: String? = developerPayload

    /**
     * Returns the raw purchase state, not an error code, so a successful purchase still reports
     * its state value here.
     */
    override val failureCode: Int get() = purchase.purchaseState

    /**
     * Only the first product id is reported. A purchase must carry at least one or this throws.
     */
    override val productId: String get() = purchase.products[0]

    override fun getQuantity() = purchase.quantity

    override fun getRawPurchaseResult(): String = purchase.originalJson

    override fun getSignature(): String = purchase.signature

    /**
     * Any state other than purchased or pending, such as unspecified, is reported as FAILED.
     */
    override val status: TransactionStatus get() = when (purchase.purchaseState) {
        Purchase.PurchaseState.PURCHASED -> TransactionStatus.PURCHASED
        Purchase.PurchaseState.PENDING -> TransactionStatus.PENDING
        else -> TransactionStatus.FAILED
    }

    /**
     * Uses the order id when it is non-empty and falls back to the purchase token otherwise. For
     * example, a null or empty order id yields the token.
     */
    override fun getTransactionId(): String {
        var transactionId = purchase.orderId
        if (transactionId.isNullOrEmpty()) {
            transactionId = purchase.purchaseToken
        }
        return transactionId!!
    }

    fun getProducts(): List<String> {
        return purchase.products
    }


    fun getPurchaseTime() = purchase.purchaseTime

    fun getPurchaseToken(): String = purchase.purchaseToken

    fun isAcknowledged(): Boolean {
        return purchase.isAcknowledged
    }

    override fun toString(): String {
        return "MRGSBillingTransaction(purchase=$purchase, developerPayload=$developerPayload)"
    }
}
