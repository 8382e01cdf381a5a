package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.ProductDetail

import games.my.mrgs.billing.BillingProduct

/**
 * This product has no discount data, so the original price always equals the current price.
 */
internal class GaaBillingProduct(private val productDetail: ProductDetail) : BillingProduct() {

    init {
        sku = productDetail.productId
        title = productDetail.title
        price = productDetail.getLocalizedPrice()
        priceMicros = productDetail.priceAmountMicros
        originalPriceMicros = priceMicros
        currency = productDetail.priceCurrencyCode
        type = productDetail.type.toBillingType()
        rawPurchaseInfo = productDetail.originalJson
    }

    fun getProductDetailType(): String = productDetail.type

    fun getOriginalJson(): String = productDetail.originalJson

    /**
     * Only "subscription" maps to "subs". Every other store type is treated as "cons".
     */
    private fun String.toBillingType(): String {
        return if (this == "subscription") "subs" else "cons"
    }
}
