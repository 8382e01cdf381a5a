/*
 * Restores owned purchases by querying each given product type one after another and collecting
 * all results into one list for the callback. A type whose query fails is logged and skipped, so
 * the callback may receive a partial or empty list. Instances come from create, and each instance
 * drains its type queue only once.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryPurchasesParams

import games.my.mrgs.MRGSLog
import games.my.mrgs.utils.optional.Consumer

import java.util.LinkedList
import java.util.Queue

internal class PurchaseRestorer private constructor(private val client: BillingClient, productTypes: List<String>) {

    /**
     * Not cleared between runs, so calling startRestore again on a drained instance delivers the
     * same list immediately.
     */
    private val purchases: MutableList<Purchase> = ArrayList()
    private val pendingProductTypes: Queue<String> = LinkedList(productTypes)
    private var callback: Consumer<List<Purchase>>? = null

    fun startRestore(callback: Consumer<List<Purchase>>) {
        this.callback = callback
        queryNextType()
    }

    private fun queryNextType() {
        val nextType = pendingProductTypes.poll()
        if (nextType != null) {
            val productParams = QueryPurchasesParams
                    .newBuilder()
                    .setProductType(nextType)
                    .build()
            // The listener continues the chain from the asynchronous result, so the types are
            // queried strictly in sequence, never in parallel.
            client.queryPurchasesAsync(productParams, PurchasesResponseListener { billingResult, list -> onQueryResult(billingResult, list) })
        } else {
            callback?.accept(purchases)
        }
    }

    private fun onQueryResult(result: BillingResult, list: List<Purchase>) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            purchases.addAll(list)
        } else {
            MRGSLog.d("MRGSBillingCollector restoreTransaction, failed cause: $result")
        }
        // Runs on both success and failure, so one failed type never blocks the remaining types or
        // the final callback.
        queryNextType()
    }

    companion object {
        @JvmStatic
        fun create(client: BillingClient, productTypes: List<String>): PurchaseRestorer {
            return PurchaseRestorer(client, productTypes)
        }
    }
}
