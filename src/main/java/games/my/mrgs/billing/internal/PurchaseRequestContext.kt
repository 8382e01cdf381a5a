/*
 * Bundles the user id, product and request for a single purchase flow. The request's optional
 * developer payload is unwrapped to a nullable value once, at construction.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingEntities
import games.my.mrgs.billing.MRGSBillingProduct

internal class PurchaseRequestContext<Product : MRGSBillingProduct>(
    val userId: String,
    val product: Product,
    val purchaseRequest: MRGSBillingEntities.MRGSBankPurchaseRequest
) {

    val developerPayload: String?

    init {
        developerPayload = purchaseRequest.developerPayload.orElse(null)
    }
}
