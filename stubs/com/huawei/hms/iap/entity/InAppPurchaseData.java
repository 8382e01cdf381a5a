// Stand-in for Huawei IAP (com.huawei.hms:iap): a purchase's JSON data. A missing purchaseState reads Integer.MIN_VALUE.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    private final JSONObject json;

    public InAppPurchaseData(String jsonString) throws JSONException {
        json = new JSONObject(jsonString);
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", Integer.MIN_VALUE);
    }

    public String getOrderID() {
        return json.optString("orderId");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }
}
