/* Stand-in for Samsung In-App Purchase (com.samsung.android.sdk.iap.lib, not served by Maven Central): only the members the SDK calls. */
package com.samsung.android.sdk.iap.lib.vo;

public final class PurchaseVo extends BaseVo {
    public PurchaseVo(String jsonString) {
        super(jsonString);
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }

    public String getPassThroughParam() {
        return json.optString("mPassThroughParam", null);
    }
}
