/* Stand-in for Samsung In-App Purchase (com.samsung.android.sdk.iap.lib, not served by Maven Central): only the members the SDK calls. */
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONObject;

/** An item as the store sends it (JSON). */
public class BaseVo {
    final JSONObject json;

    public BaseVo(String jsonString) {
        try {
            json = new JSONObject(jsonString);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getItemId() {
        return json.optString("mItemId");
    }

    public String getItemName() {
        return json.optString("mItemName");
    }

    public Double getItemPrice() {
        return json.optDouble("mItemPrice");
    }

    public String getItemPriceString() {
        return json.optString("mItemPriceString");
    }

    public String getCurrencyCode() {
        return json.optString("mCurrencyCode");
    }

    public String getItemDesc() {
        return json.optString("mItemDesc");
    }

    public String getJsonString() {
        return json.toString();
    }
}
