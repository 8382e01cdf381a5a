/* Stand-in for Samsung In-App Purchase (com.samsung.android.sdk.iap.lib, not served by Maven Central): only the members the SDK calls. */
package com.samsung.android.sdk.iap.lib.helper;

public final class HelperDefine {
    public enum OperationMode { OPERATION_MODE_TEST_FAILURE, OPERATION_MODE_PRODUCTION, OPERATION_MODE_TEST }

    public static final String PRODUCT_TYPE_ALL = "all";
    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_ERROR_COMMON = -1002;
    public static final int IAP_ERROR_ALREADY_PURCHASED = -1003;
    public static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005;

    private HelperDefine() {
    }
}
