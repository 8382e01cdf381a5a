/*
 * Base for billing products whose introductory price, micros, period and cycles are all fixed to
 * empty strings by final overrides, while the original price defaults to the current price unless
 * a subclass overrides it. Products are identified by SKU alone.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingProduct

internal abstract class BillingProductBase : MRGSBillingProduct {

    public final override fun getIntroductoryPrice() = ""

    public final override fun getIntroductoryPriceMicros() = ""

    public override fun getOriginalPrice() = price

    public override fun getOriginalPriceMicros() = priceMicros

    public final override fun getIntroductoryPeriod(): String {
        return ""
    }

    public final override fun getIntroductoryPriceCycles(): String {
        return ""
    }

    /**
     * Two products are equal only when they have the same runtime class and SKU, so equal SKUs in
     * different subclasses never match. hashCode uses the same SKU to stay consistent.
     */
    public final override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val product = other as MRGSBillingProduct
        return sku == product.sku
    }

    public final override fun hashCode(): Int {
        return sku.hashCode()
    }
}
