package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.ProductDetail

import games.my.mrgs.billing.BillingProduct

/**
 * This product has no discount data, so the original price always equals the current price.
 * requestedType is the type the game asked for ("cons", "noncons" or "subs").
 */
internal class GaaBillingProduct(private val productDetail: ProductDetail, requestedType: String?) : BillingProduct() {

    init {
        sku = productDetail.productId
        title = productDetail.title
        price = productDetail.getLocalizedPrice()
        priceMicros = productDetail.priceAmountMicros
        originalPriceMicros = priceMicros
        currency = productDetail.priceCurrencyCode
        type = productDetail.type.toBillingType(requestedType)
        rawPurchaseInfo = productDetail.originalJson
    }

    fun getProductDetailType(): String = productDetail.type

    fun getOriginalJson(): String = productDetail.originalJson

    /**
     * Only "subscription" maps to "subs". An in-app product keeps a requested "noncons" (it is then
     * acknowledged, not consumed); every other one is treated as "cons".
     */
    private fun String.toBillingType(requestedType: String?): String {
        return if (this == "subscription") "subs" else if (requestedType == "noncons") "noncons" else "cons"
    }
}
