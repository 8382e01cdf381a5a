/*
 * Wraps a Play Billing ProductDetails as an MRGS product. Currency, price, micros and offer token
 * come from the one-time purchase offer when one exists. Otherwise they come from the base-plan
 * subscription offer, read from its first pricing phase. When neither offer is present they are
 * empty strings. The type is whatever string the caller passed in rather than a value read from
 * the details, and title, description and SKU come straight from the details.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.ProductDetails

/**
 * Product representation for android
 */
internal class GoogleProduct(val originalProduct: ProductDetails, private val productType: String) : BillingProductBase() {

    /**
     * Holds the base-plan offer once found. It is set only on a match, so a product with no base
     * plan rescans the offer list on every price call.
     */
    private var cachedOffer: ProductDetails.SubscriptionOfferDetails? = null

    /**
     * A one-time offer takes precedence. Otherwise the token of the base-plan offer is used, or an
     * empty string if there is none.
     */
    val offerToken: String
        get() {
            val oneTimeOffer = originalProduct.oneTimePurchaseOfferDetails
            if (oneTimeOffer != null) {
                return oneTimeOffer.zza()
            }
            return findSubscriptionOffer()?.offerToken ?: ""
        }

    override fun getCurrency(): String {
        val oneTimeOffer = originalProduct.oneTimePurchaseOfferDetails
        if (oneTimeOffer != null) {
            return oneTimeOffer.priceCurrencyCode
        }
        return findSubscriptionOffer()?.let {
            val currencyCode: String = it.pricingPhases.pricingPhaseList[0].priceCurrencyCode
            currencyCode
        } ?: ""
    }

    override fun getDescription(): String {
        return originalProduct.description
    }

    override fun getPrice(): String {
        val oneTimeOffer = originalProduct.oneTimePurchaseOfferDetails
        if (oneTimeOffer != null) {
            return oneTimeOffer.formattedPrice
        }
        return findSubscriptionOffer()?.let {
            val formattedPrice: String = it.pricingPhases.pricingPhaseList[0].formattedPrice
            formattedPrice
        } ?: ""
    }

    override fun getPriceMicros(): String {
        val oneTimeOffer = originalProduct.oneTimePurchaseOfferDetails
        if (oneTimeOffer != null) {
            return oneTimeOffer.priceAmountMicros.toString()
        }

        return findSubscriptionOffer()?.let {
            it.pricingPhases.pricingPhaseList[0].priceAmountMicros.toString()
        } ?: ""
    }

    override fun getSku(): String {
        return originalProduct.productId
    }

    override fun getTitle(): String {
        return originalProduct.title
    }

    override fun getType(): String {
        return productType
    }

    override fun toString(): String {
        return "MRGSBillingProduct(originalProduct=$originalProduct, productType=$productType)"
    }

    /**
     * Returns the cached base plan if present. Otherwise it scans the subscription offers and
     * returns null when the list is null, empty, or every offer has an offer id.
     */
    private fun findSubscriptionOffer(): ProductDetails.SubscriptionOfferDetails? {
        if (cachedOffer != null) {
            return cachedOffer
        }

        val offers = originalProduct.subscriptionOfferDetails
        if (offers.isNullOrEmpty()) {
            return cachedOffer
        }

        // The base plan is the first offer without an offer id
        for (offer in offers) {
            if (offer.offerId == null) {
                cachedOffer = offer
                // Stops at the first match, so with several id-less offers the earliest in the
                // list wins.
                break
            }
        }

        return cachedOffer
    }
}
