/*
 * Formats a GAA product price by appending the currency's symbol to numeric prices. Non-numeric
 * prices, and prices whose currency lookup throws, are returned unchanged.
 */
package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.ProductDetail

import games.my.mrgs.MRGSLog

import java.util.Currency

internal fun ProductDetail.getLocalizedPrice(): String {
    if (price.toDoubleOrNull() == null) {
        return price
    }
    val currency: Currency
    return try {
        currency = Currency.getInstance(priceCurrencyCode)
        price + " " + currency.symbol
    } catch (e: Exception) {
        MRGSLog.error("ProductDetail#getLocalizedPrice failed: ${e.message}", e)
        price
    }
}
