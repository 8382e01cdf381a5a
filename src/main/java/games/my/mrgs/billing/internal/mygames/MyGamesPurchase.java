/*
 * Wraps one purchase answer from the store as a parsed JSONObject, reading order id, product id
 * and purchase state on demand with defaults for missing fields. Instances are built only within
 * this package, and two purchases are equal only when their whole serialized JSON matches.
 */
package games.my.mrgs.billing.internal.mygames;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyGamesPurchase {
    /**
     * Throws JSONException on malformed JSON; unlike MyGamesProductDetails, an empty or missing
     * productId is accepted here.
     */
    MyGamesPurchase(@NonNull String jsonString) throws JSONException {
        json = new JSONObject(jsonString);
    }

    @NonNull
    public final String getOrderId() {
        // A missing orderId gives "", which is passed to the store unchanged when this purchase is
        // consumed.
        return json.optString("orderId");
    }

    @NonNull
    public final String getJsonString() {
        return json.toString();
    }

    public final int getPurchaseState() {
        // A missing or non-numeric purchaseState reads as 1, not 0.
        return json.optInt("purchaseState", 1);
    }

    @NonNull
    public final String getProductId() {
        return json.optString("productId");
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MyGamesPurchase)) {
            return false;
        }
        MyGamesPurchase otherPurchase = (MyGamesPurchase) other;
        // Equality compares the full serialized JSON, the same string hashCode uses, so differing
        // extra fields make two purchases unequal.
        return TextUtils.equals(json.toString(), otherPurchase.json.toString());
    }

    @Override
    public final int hashCode() {
        return json.toString().hashCode();
    }

    @NonNull
    @Override
    public final String toString() {
        String jsonString = json.toString();
        return jsonString.length() != 0 ? "Purchase. Json: "+jsonString : "Purchase. Json: ";
    }

    /**
     * Set once in the constructor; declared last, but every getter, equals and hashCode read it.
     */
    private final JSONObject json;
}
