/*
 * Builds a BillingProduct from one product object of the cloud catalogue; productID is required,
 * and every other field falls back to "" when absent. The type is not read from the JSON and is
 * set separately through setType.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.billing.BillingProduct;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the Facebook cloud catalogue (productID, title, description, price,
 * priceCurrencyCode, priceAmount as a decimal).
 */
public final class JsonProduct extends BillingProduct {
    private JsonProduct(String sku) {
        super(sku);
    }

    /** Throws when productID is missing. */
    @NonNull
    public static JsonProduct fromJson(@NonNull JSONObject json) throws JSONException {
        JsonProduct product = new JsonProduct(json.getString("productID"));
        product.title = json.optString("title");
        product.description = json.optString("description");
        product.price = json.optString("price");
        product.currency = json.optString("priceCurrencyCode");
        String amount = json.optString("priceAmount");
        // Moves the decimal point six places and drops any remainder, so "0.99" gives "990000" and
        // "1.2345678" gives "1234567"; a non-numeric amount makes BigDecimal throw
        // NumberFormatException, which escapes as an unchecked exception rather than a
        // JSONException.
        product.priceMicros = amount.isEmpty() ? "" : new BigDecimal(amount).movePointRight(6).toBigInteger().toString();
        return product;
    }

    public void setType(String type) {
        this.type = type;
    }
}
