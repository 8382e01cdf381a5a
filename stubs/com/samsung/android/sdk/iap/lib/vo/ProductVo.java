/* Stand-in for Samsung In-App Purchase (com.samsung.android.sdk.iap.lib, not served by Maven Central): only the members the SDK calls. */
package com.samsung.android.sdk.iap.lib.vo;

public final class ProductVo extends BaseVo {
    public ProductVo(String jsonString) {
        super(jsonString);
    }
}
