/* Stand-in for Samsung In-App Purchase (com.samsung.android.sdk.iap.lib, not served by Maven Central): only the members the SDK calls. */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

/**
 * The client of the stand-in Galaxy Store (GalaxyStore). Its operation mode decides the answers:
 * TEST_FAILURE fails every request; TEST and PRODUCTION pay only what a test paid for. Every answer
 * comes on the main thread.
 */
public final class IapHelper {
    private HelperDefine.OperationMode mode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    private IapHelper() {
    }

    /**
     * Returns a new helper on every call, unlike Samsung IAP's single instance, so a mode set on
     * one helper is lost to the next.
     */
    public static IapHelper getInstance(Context context) {
        return new IapHelper();
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        this.mode = mode;
    }

    /** productIds: comma-separated item ids. */
    public void getProductsDetails(String productIds, OnGetProductsDetailsListener l) {
        final ErrorVo error = check();
        post(() -> l.onGetProducts(error, error.getErrorCode() == 0 ? GalaxyStore.details(productIds) : null));
    }

    public boolean startPayment(String itemId, String passThroughParam, OnPaymentListener l) {
        final ErrorVo error = check();
        post(() -> {
            if (error.getErrorCode() != 0) {
                l.onPayment(error, null);
            } else {
                GalaxyStore.purchase(itemId, passThroughParam, l);
            }
        });
        return true;
    }

    public void getOwnedList(String productType, OnGetOwnedListListener l) {
        final ErrorVo error = check();
        post(() -> l.onGetOwnedProducts(error, error.getErrorCode() == 0 ? GalaxyStore.owned() : null));
    }

    /** purchaseIds: comma-separated purchase ids. */
    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener l) {
        final ErrorVo error = check();
        post(() -> l.onConsumePurchasedItems(error, error.getErrorCode() == 0 ? GalaxyStore.consume(purchaseIds) : null));
    }

    /**
     * Unlike Samsung IAP, whose TEST mode makes every payment succeed uncharged, only TEST_FAILURE
     * changes answers here.
     */
    private ErrorVo check() {
        return mode == HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE
                ? new ErrorVo(HelperDefine.IAP_ERROR_COMMON, "IAP_ERROR_COMMON: test failure mode")
                : new ErrorVo(HelperDefine.IAP_ERROR_NONE, "");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
