/*
 * Loads Play Billing product details for a set of pairs of product id and requested type, then
 * turns them into GoogleProducts. The constructor splits the ids into at most two queries, in-app
 * first and subscriptions second, and queues them. collect stores the callback and starts the
 * chain. Each asynchronous result appends products and triggers the next query, until the empty
 * queue reports the accumulated list. The first failed query reports an error and stops the chain.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.utils.MRGSPair

import java.util.LinkedList
import java.util.TreeMap

internal class ProductDetailsCollector(private val client: BillingClient, products: Set<MRGSPair<String, String>>) : Collector<List<GoogleProduct>> {

    /**
     * Maps each product id to the type string the caller requested, so returned details can be
     * tagged with it. If an id appears twice, the last pair wins.
     */
    private val productTypes = TreeMap<String, String>()
    /**
     * Accumulates products across both queries and is never cleared.
     */
    private val products = ArrayList<GoogleProduct>(products.size)

    private val queryQueue = LinkedList<MRGSPair<String, List<QueryProductDetailsParams.Product>>>()

    private var resultCallback: Collector.ResultCallback<List<GoogleProduct>>? = null

    init {
        val inAppProducts = ArrayList<QueryProductDetailsParams.Product>()
        val subsProducts = ArrayList<QueryProductDetailsParams.Product>()
        products.forEach {
            productTypes[it.first] = it.second
            val builder = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it.first)
            // Only the subscription type is queried as subs; any other type string is queried as
            // in-app. productTypes still keeps the original string, so GoogleProduct.getType
            // returns it. For example, (a, subs), (b, inapp) and (c, x) queue INAPP [b, c]
            // followed by SUBS [a].
            if (BillingClient.ProductType.SUBS == it.second) {
                subsProducts.add(builder.setProductType(BillingClient.ProductType.SUBS).build())
            } else {
                inAppProducts.add(builder.setProductType(BillingClient.ProductType.INAPP).build())
            }
        }

        // An empty category gets no query. With no products at all, the queue is empty and collect
        // reports an empty list at once.
        if (inAppProducts.size > 0) {
            queryQueue.add(MRGSPair(BillingClient.ProductType.INAPP, inAppProducts))
        }
        if (subsProducts.size > 0) {
            queryQueue.add(MRGSPair(BillingClient.ProductType.SUBS, subsProducts))
        }
    }

    override fun collect(callback: Collector.ResultCallback<List<GoogleProduct>>) {
        resultCallback = callback
        queryNextProducts()
    }

    private fun queryNextProducts() {
        val productCategoryPair = queryQueue.poll()
        if (productCategoryPair != null) {
            val params = QueryProductDetailsParams.newBuilder().setProductList(productCategoryPair.second)
                .build()

            client.queryProductDetailsAsync(params) { result, list ->
                onProductDetailsResult(result, list)
            }
        } else {
            // Reached only after every queued query has succeeded, so the list holds products from
            // all categories.
            resultCallback?.onSuccess(products)
        }
    }

    private fun onProductDetailsResult(result: BillingResult, list: List<ProductDetails>) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            for (details in list) {
                products.add(GoogleProduct(details, productTypes[details.productId]!!))
            }
            queryNextProducts()
        } else {
            MRGSLog.d("MRGSBillingCollector Load products failed: $result")
            val responseCode = result.responseCode
            val message = result.debugMessage
            // Uses the billing debug message when it is present and falls back to a message built
            // from the response code when it is empty.
            val error: MRGSError = MRGSBillingError.google(
                responseCode,
                if (message.isEmpty()) "Error loading skuDetails. Response code: $responseCode" else message
            )
            // No further queries run after this, and products already collected are not passed to
            // the callback.
            resultCallback?.onFailed(error)
        }
    }
}
