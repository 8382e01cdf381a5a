/*
 * Holds one product entry from the store answer as its parsed JSONObject and reads every field
 * from it on demand, with "" for a missing string field. The constructor rejects an entry without
 * productId, equality and hashing both use the full serialized JSON, and the constructor is
 * package-private, so only code in this package, such as MyGamesStoreClient, can create instances.
 */
package games.my.mrgs.billing.internal.mygames;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyGamesProductDetails {
    /**
     * Parsed once in the constructor and never reassigned; every getter, equals and hashCode work
     * off this one object.
     */
    private final JSONObject json;

    /**
     * Throws JSONException on malformed JSON and IllegalArgumentException when productId is
     * missing or empty, so every instance carries a non-empty product id.
     */
    MyGamesProductDetails(@NonNull String jsonString) throws JSONException {
        json = new JSONObject(jsonString);
        // productId is only checked here, not kept; getProductId reads it again from json.
        String sku = json.optString("productId");
        if (TextUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
    }

    @NonNull
    public final String getDescription() {
        return json.optString("description");
    }

    @NonNull
    final String getLinkToMarket() {
        // Package-private, so only this package reads the market link.
        return json.optString("linkToMarket");
    }

    @NonNull
    public final String getJsonString() {
        // Re-serializes the parsed object, so the text can differ in spacing from the string
        // originally passed in.
        return json.toString();
    }

    @NonNull
    public final String getLocalizedPrice() {
        return json.optString("localizedPrice");
    }

    public final long getPriceAmountMicros() {
        // Decimal price to micros, truncated toward zero by the cast; e.g. 2.5 becomes 2500000. A
        // product with a missing or non-numeric priceAmount reads as NaN, which casts to 0.
        return (long) (json.optDouble("priceAmount") * 1000000.0);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MyGamesProductDetails)) {
            return false;
        }
        MyGamesProductDetails otherProduct = (MyGamesProductDetails) other;
        // Two products are equal only when the whole serialized JSON matches, not just productId;
        // hashCode hashes the same string, so the two stay consistent.
        return TextUtils.equals(json.toString(), otherProduct.json.toString());
    }

    @NonNull
    public final String getPriceCurrencyCode() {
        // Read from "priceCurrency", not "priceCurrencyCode".
        return json.optString("priceCurrency");
    }

    @NonNull
    public final String getProductId() {
        return json.optString("productId");
    }

    @NonNull
    public final String getTitle() {
        return json.optString("title");
    }

    @Override
    public final int hashCode() {
        return json.toString().hashCode();
    }

    @NonNull
    @Override
    public final String toString() {
        String jsonString = json.toString();
        return jsonString.length() != 0 ? "Product: "+jsonString : "Product: ";
    }
}
