/*
 * Holds the store-independent part of purchasing, while subclasses do the store calls and report
 * back through the public methods here. Loaded products are cached by sku, and a purchase can only
 * start for a cached product. Purchased transactions pass through server validation via
 * TransferManager and then go to the subclass's processValidatedPurchase. A restore claims
 * restoreRunning, and each transaction it delivers is tracked by id until it is reported as
 * completed, pending or failed. The last such report fires onTransactionsRestoreCompleted. Every
 * delegate callback is posted to the UI thread, and a null delegate drops the result.
 */
package games.my.mrgs.billing.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BankProductsResponse
import games.my.mrgs.billing.BankPurchaseResult
import games.my.mrgs.billing.BillingMetrics
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingDelegate
import games.my.mrgs.billing.MRGSBillingEntities
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.MRGSReflection
import games.my.mrgs.internal.TransferManager
import games.my.mrgs.internal.api.Call
import games.my.mrgs.internal.api.Callback
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSPair
import games.my.mrgs.utils.MRGSThreadUtil
import java.io.IOException
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Base billing that caches loaded products, validates purchases on the server and tracks transaction restore.
 */
internal abstract class GoogleBilling<Product : MRGSBillingProduct, Transaction : BaseTransaction> : MRGSBilling() {
    private var delegate: MRGSBillingDelegate? = null
    /**
     * When true, each successful product load ends with a restoreTransaction call.
     */
    private var autoRestore = false
    /**
     * Claimed in restoreTransaction and released only in finishRestore, so at most one restore
     * runs at a time.
     */
    private val restoreRunning = AtomicBoolean(false)
    /**
     * Keyed by sku. Entries from later loads are added or overwrite earlier ones, and nothing in
     * this class removes them.
     */
    private val loadedProducts = ConcurrentHashMap<String, MRGSBillingProduct>()
    /**
     * Ids whose validation request is in flight, so the same transaction is not sent to the server
     * twice at once.
     */
    private val validatingTransactions = Collections.synchronizedList(ArrayList<String>())
    /**
     * Ids delivered by the current restore that have not yet been reported; once it is empty, the
     * restore is finished.
     */
    private val restoredTransactions = Collections.synchronizedList(ArrayList<String>())
    /**
     * Remembers transaction and user pairs of non-consumable purchases that were completed, so
     * that they skip validation later.
     */
    private val purchaseTracker = TransactionCache()

    override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.d("MRGSBilling#getLoadedProducts")
        // Returns a copy, so later loads do not change a list the caller already holds.
        return ArrayList(loadedProducts.values)
    }

    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.d("MRGSBilling#setDelegate: $delegate")
        this.delegate = delegate
    }

    override fun autoRestoreTransactions(autoRestore: Boolean) {
        MRGSLog.d("MRGSBilling#autoRestoreTransactions: $autoRestore")
        this.autoRestore = autoRestore
    }

    override fun getProductInfo(productId: String?): MRGSBillingProduct? {
        MRGSLog.d("MRGSBilling#getProductInfo: $productId")
        return if (productId.isNullOrEmpty()) {
            null
        } else loadedProducts[productId]
    }

    override fun requestProductsInfo(request: MRGSBillingEntities.MRGSBankProductsRequest?) {
        MRGSLog.d("MRGSBilling#requestProductsInfo: $request")
        // A null or empty request goes to the delegate's products error and no load is started.
        if (request == null || request.isEmpty()) {
            reportProductsFailure(
                MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "productsRequest with empty products")
            )
            return
        }
        MRGSIntegrationCheck.getDiagnosticInfo(
            BillingDiagnostic::class.java
        ).loadProducts()
        // The subclass performs the store query with the requested id pairs.
        loadProducts(request.items)
    }

    fun onProductsLoaded(products: List<MRGSBillingProduct?>, invalidProducts: LinkedList<*>) {
        MRGSLog.d("MRGSBilling#requestProductsInfo success: loaded products: ${products.size}, invalid products: ${invalidProducts.size}")
        for (product in products) {
            MRGSLog.d(product.toString())
            // Products are cached before the delegate is told, so buyItem can find them as soon as
            // the response arrives.
            loadedProducts[product!!.sku] = product
        }
        MRGSLog.d("total loaded products: ${loadedProducts.size}")
        val response = BankProductsResponse.newInstance(products, invalidProducts)
        MRGSThreadUtil.runOnUiThread {
            if (delegate != null) {
                delegate!!.onReceiveProductsResponse(response)
            }
            // The restore runs after the response is delivered. If every product was invalid and
            // the cache is still empty, restoreTransaction returns without doing anything.
            if (autoRestore) {
                restoreTransaction()
            }
        }
    }

    override fun buyItem(productId: String?) {
        MRGSLog.d("MRGSBilling#buyItem: $productId")
        MRGSLog.function()
        // Same as a purchase with no developer payload.
        buyItem(productId, null)
    }

    override fun buyItem(productId: String?, payload: String?) {
        MRGSLog.d("MRGSBilling#buyItem: productId - $productId, payload: $payload")
        // Bad input is reported through onReceiveFailedPurchase with a placeholder product
        // "unknown" rather than thrown.
        if (productId.isNullOrEmpty()) {
            onPurchaseFailed(
                MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier,
                    "Sku/ProductId can not be null or empty."
                ),
                BillingProduct("unknown"),
                null
            )
            return
        }
        buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest(productId, payload))
    }

    override fun buyItem(request: MRGSBillingEntities.MRGSBankPurchaseRequest?) {
        MRGSLog.d("MRGSBilling#buyItem: $request")
        if (request == null) {
            onPurchaseFailed(
                MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier,
                    "MRGSBankPurchaseRequest can not be null."
                ),
                BillingProduct("unknown"),
                null
            )
            return
        }
        if (request.productId.isNullOrEmpty()) {
            onPurchaseFailed(
                MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier,
                    "MRGSBankPurchaseRequest#productId can not be null or empty."
                ),
                BillingProduct("unknown"),
                null
            )
            return
        }
        // Only products cached by an earlier requestProductsInfo can be bought.
        val product = findProduct(request.productId)
        if (product == null) {
            onPurchaseFailed(
                MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InnerError,
                    "Couldn't find ${request.productId} in cache. Make sure you requested it by MRGSBilling#requestProductsInfo before to buy it."
                ),
                BillingProduct(request.productId),
                null
            )
            return
        }
        // The store purchase UI needs a foreground activity.
        val activity = MRGService.getInstance().currentActivity
        if (activity == null) {
            onPurchaseFailed(
                MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InnerError,
                    "Couldn't start purchasing, cause: activity is null."
                ),
                product,
                null
            )
            return
        }
        // Purchases are tied to the signed-in user, and without one the purchase fails with
        // unknownUser.
        val currentUserId = MRGSUsers.getInstance().currentUserId
        if (currentUserId.isNullOrEmpty()) {
            onPurchaseFailed(MRGSBillingError.unknownUser(), product, null)
            return
        }
        val developerPayload = request.developerPayload.orElse(null)
        // The limit counts encoded bytes, not characters. For example, 128 two-byte characters
        // make 256 bytes, which exceeds 255 and fails.
        if (developerPayload != null && developerPayload.toByteArray().size > DEVELOPER_PAYLOAD_MAX_LENGTH) {
            onPurchaseFailed(
                MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InnerError,
                    "Couldn't start purchasing, cause: developerPayload length exceeded (MAX $DEVELOPER_PAYLOAD_MAX_LENGTH)"
                ),
                product,
                null
            )
            return
        }
        MRGSIntegrationCheck.getDiagnosticInfo(
            BillingDiagnostic::class.java
        ).buyProduct()
        // Every check passed, so the subclass launches the store flow with the user, product and
        // request.
        buyItem(activity, PurchaseRequestContext(currentUserId, product, request))
    }

    private val billingName = "google"

    /**
     * This name also goes to analytics as the payment source.
     */
    override fun getBillingName(): String = billingName

    override fun restoreTransaction() {
        MRGSLog.d("MRGSBilling#restoreTransaction")
        // restorePurchases needs cached products to match transactions. Without them this returns
        // silently and no completion callback fires.
        if (loadedProducts.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }
        // getAndSet claims the run atomically, and a second caller returns without any callback.
        if (restoreRunning.getAndSet(true)) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }
        MRGSIntegrationCheck.getDiagnosticInfo(
            BillingDiagnostic::class.java
        ).restoreTransactions()
        // Drops leftover ids from an earlier run, so completion counts only this run's
        // transactions.
        restoredTransactions.clear()
        BillingMetrics.logRestoredEvent()
        // The subclass fetches owned transactions and is expected to pass them to
        // restorePurchases.
        startRestore()
    }

    abstract fun buyItem(activity: Activity, context: PurchaseRequestContext<Product>)
    abstract fun loadProducts(products: Set<MRGSPair<String, String>>)
    abstract fun startRestore()
    @Throws(Exception::class)
    abstract fun createValidationRequest(product: Product, transaction: Transaction): HttpRequest
    abstract fun processValidatedPurchase(product: Product, transaction: Transaction)
    /**
     * The cast is unchecked, so the cache is assumed to hold this subclass's Product type.
     */
    fun findProduct(sku: String?): Product? {
        @Suppress("UNCHECKED_CAST")
        return if (sku.isNullOrEmpty()) {
            null
        } else loadedProducts[sku] as Product?
    }

    fun onPurchaseCancelled(product: MRGSBillingProduct, transaction: GooglePurchaseTransaction?) {
        MRGSLog.d("MRGSBilling#purchaseCanceled: product: $product, transaction: $transaction")
        // A cancel without a transaction reports an empty payload. Unlike the other outcomes it
        // does not call finishRestore.
        val developerPayload = transaction?.developerPayload ?: ""
        val error = MRGSBillingError.MRGSBillingError(
            MRGSBillingError.UnknownError,
            "User canceled purchase"
        )
        val result = BankPurchaseResult(product, error, developerPayload)
        MRGSThreadUtil.runOnUiThread {
            if (delegate != null) {
                delegate!!.onReceiveCancelledPurchase(result)
            }
        }
    }

    fun onPurchaseFailed(error: MRGSError, product: MRGSBillingProduct, transaction: BaseTransaction?) {
        MRGSLog.d("MRGSBilling#purchaseFailed: product: $product, transaction: $transaction, error: $error")
        // The failure is logged and sent to the server before the delegate hears of it.
        MRGSPayLog.log("PurchaseFailed", "message: " + error.errorText, product)
        MRGSPayLog.instance().sendToServer(error.errorText)
        val developerPayload = transaction?.developerPayload ?: ""
        val result = BankPurchaseResult(product, transaction, error, developerPayload)
        MRGSThreadUtil.runOnUiThread {
            if (delegate != null) {
                delegate!!.onReceiveFailedPurchase(result)
            }
            // A failure also counts as the end of that transaction within a restore. With a null
            // transaction, this only checks whether the restore is done.
            finishRestore(transaction)
        }
    }

    fun validatePurchase(product: Product, transaction: Transaction) {
        MRGSLog.d("MRGSBilling#purchaseCompleted: product: $product, transaction: $transaction")
        val transactionId = transaction.transactionId
        val userId = MRGSUsers.getInstance().currentUserId ?: ""
        // A transaction already recorded for this user skips server validation. Only
        // non-consumables are recorded (see completePurchase).
        if (purchaseTracker.hasValidTransaction(transactionId, userId)) {
            completePurchase(product, transaction)
            return
        }
        // A duplicate arriving while validation is in flight is dropped without a callback, and
        // the first request's outcome reports it.
        if (validatingTransactions.contains(transactionId)) {
            MRGSLog.d("MRGSBilling#purchaseCompleted: skip validation, cause: validation is already running for $transactionId")
            return
        }
        // The id is recorded before the request is sent, so a second delivery of the same
        // transaction is caught above.
        validatingTransactions.add(transactionId)
        BillingMetrics.logStartValidationEvent()
        // The request runs asynchronously. onPurchaseFailed posts to the UI thread itself, and the
        // success path posts explicitly.
        TransferManager.requestAsync(
            createValidationRequest(product, transaction),
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The id is removed first in both callbacks, so the same transaction can be
                    // validated again later.
                    validatingTransactions.remove(transactionId)
                    BillingMetrics.logValidationFailedEvent()
                    onPurchaseFailed(
                        MRGSBillingError.MRGSBillingError(6, e.message),
                        product,
                        transaction
                    )
                }

                override fun onResponse(call: Call, response: HttpResponse) {
                    validatingTransactions.remove(transactionId)
                    if (response.isSuccessful) {
                        BillingMetrics.logValidationSuccessEvent()
                        // The subclass finishes the purchase on the UI thread once the server
                        // accepts it.
                        MRGSThreadUtil.runOnUiThread { processValidatedPurchase(product, transaction) }
                    } else {
                        BillingMetrics.logValidationInvalidEvent()
                        // The error is built from the server's response.
                        onPurchaseFailed(BillingUtils.createError(response), product, transaction)
                    }
                }
            })
    }

    fun restorePurchases(transactions: List<BaseTransaction>) {
        // An empty list ends a running restore at once and still fires the completion callback.
        if (transactions.isEmpty()) {
            MRGSLog.d("MRGSBilling#restoreTransaction: transactions list is empty.")
            finishRestore(null)
            return
        }
        // All ids are registered before any is processed, so an early finish cannot empty the list
        // and end the restore while others are still outstanding.
        restoredTransactions.addAll(transactions.map { it.transactionId })
        for (transaction in transactions) {
            val product = findProduct(transaction.productId)
            if (product == null) {
                // A transaction for a product not in the cache is reported as failed, which also
                // clears its id from the restore.
                onPurchaseFailed(
                    MRGSBillingError.unknownProduct(transaction.productId),
                    BillingProduct(transaction.productId),
                    transaction
                )
                continue
            }
            when (transaction.status) {
                BaseTransaction.TransactionStatus.PURCHASED -> {
                    // A purchased transaction still goes through server validation unless
                    // purchaseTracker already holds it for this user.
                    @Suppress("UNCHECKED_CAST")
                    validatePurchase(product, transaction as Transaction)
                }
                BaseTransaction.TransactionStatus.PENDING -> {
                    // A pending transaction is reported as pending and counts as finished for the
                    // restore.
                    notifyPurchasePending(product, transaction)
                }
                BaseTransaction.TransactionStatus.FAILED -> {
                    onPurchaseFailed(
                        MRGSBillingError.MRGSBillingError(
                            0,
                            "Transaction failed with status: " + transaction.failureCode
                        ),
                        product,
                        transaction
                    )
                }
            }
        }
    }

    fun notifyPurchasePending(product: MRGSBillingProduct, transaction: BaseTransaction) {
        MRGSLog.d("MRGSBilling#purchasePending: product: $product, transaction: $transaction")
        val developerPayload = transaction.developerPayload ?: ""
        val result = BankPurchaseResult(product, transaction, developerPayload)
        MRGSThreadUtil.runOnUiThread {
            if (delegate != null) {
                delegate!!.onReceivePendingPurchase(result)
            }
            finishRestore(transaction)
        }
    }

    fun completePurchase(product: MRGSBillingProduct, transaction: BaseTransaction) {
        MRGSLog.d("MRGSBilling#purchaseSuccess: product: $product, transaction: $transaction")
        // Products of type "cons" are never recorded, so every delivery of a consumable is
        // validated again. Other types are recorded so that repeat deliveries skip the server.
        if (product.type != "cons") {
            val transactionId = transaction.transactionId
            val userId = MRGSUsers.getInstance().currentUserId ?: ""
            val record = TransactionRecord(transactionId, userId)
            purchaseTracker.saveTransactions(record)
        }
        // The restore flag is read now, before finishRestore (posted below) removes the id.
        sendToAnalytics(product, transaction.transactionId, restoredTransactions.contains(transaction.transactionId))
        val developerPayload = transaction.developerPayload ?: ""
        val result = BankPurchaseResult(product, transaction, developerPayload)
        MRGSThreadUtil.runOnUiThread {
            if (delegate != null) {
                delegate!!.onReceiveSuccessfulPurchase(result)
            }
            finishRestore(transaction)
        }
    }

    /**
     * Hands a checked purchase to analytics' PaymentCheck (by name, like other optional modules),
     * which picks af_purchase, af_start_trial or af_subscribe. No trial offer is bought here.
     */
    private fun sendToAnalytics(product: MRGSBillingProduct, transactionId: String, isRestore: Boolean) {
        try {
            val item = Class.forName("games.my.mrgs.analytics.internal.PaymentCheck\$Product")
            val text = String::class.java
            val flag = Boolean::class.javaPrimitiveType
            // priceMicros is a string in millionths. For example, "1990000" gives 1.99, and a null
            // or non-numeric value gives 0.0.
            val price = product.priceMicros?.toDoubleOrNull()?.times(1e-6) ?: 0.0
            val check = Class.forName("games.my.mrgs.analytics.internal.PaymentCheck")
                .getConstructor(text, text, text, item, flag, flag, flag)
                .newInstance(getBillingName(), transactionId, product.type,
                    item.getConstructor(text, text, Double::class.javaPrimitiveType).newInstance(product.sku, product.currency, price),
                    !isRestore, false, isRestore)
            MRGSReflection.invokeDynamicMethod(check, "send")
        } catch (e: ClassNotFoundException) {
            MRGSLog.vp("MRGSBilling analytics is not in the build")
        } catch (e: ReflectiveOperationException) {
            MRGSLog.error("MRGSBilling can't hand the purchase to analytics", e)
        }
    }

    private fun finishRestore(transaction: BaseTransaction?) {
        if (transaction != null) {
            restoredTransactions.remove(transaction.transactionId)
        }
        // Outcomes outside a restore leave the flag untouched. The flag is cleared before the
        // callback is posted, so the delegate may start a new restore from
        // onTransactionsRestoreCompleted.
        if (restoreRunning.get() && restoredTransactions.isEmpty()) {
            restoreRunning.set(false)
            MRGSThreadUtil.runOnUiThread {
                if (delegate != null) {
                    delegate!!.onTransactionsRestoreCompleted()
                }
            }
        }
    }

    fun reportProductsFailure(error: MRGSError) {
        MRGSLog.d("MRGSBilling#requestProductsInfo failed: $error")
        // Loading failures are counted in metrics even when no delegate is set.
        BillingMetrics.logProductsLoadingFailedEvent()
        MRGSThreadUtil.runOnUiThread {
            if (delegate != null) {
                delegate!!.onReceiveProductsError(BankProductsResponse.newInstance(error))
            }
        }
    }

    companion object {
        /**
         * Measured in encoded bytes of the payload, checked in buyItem.
         */
        private const val DEVELOPER_PAYLOAD_MAX_LENGTH = 255
    }
}
