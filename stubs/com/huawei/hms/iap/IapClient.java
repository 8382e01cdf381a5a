// Stand-in for Huawei IAP (com.huawei.hms:iap): the client of the stand-in store (AppGallery), with
// only the members the SDK calls. Answers come as tasks, on the main thread.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

public final class IapClient {
    IapClient() {
    }

    public void enablePendingPurchase() {
    }

    /** Fails with 60050 while no HUAWEI ID is signed in. */
    public Task<IsEnvReadyResult> isEnvReady(boolean supportAppTouch) {
        if (!AppGallery.isSignedIn()) {
            return Task.forException(new IapApiException(new Status(60050, "HUAWEI ID not signed in", null)));
        }
        return Task.forResult(new IsEnvReadyResult(0, new Status(0, "success", null), null));
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        return Task.forResult(new ProductInfoResult(AppGallery.products(req.getPriceType(), req.getProductIds())));
    }

    /**
     * Sign-in is not checked here; the library also fails a purchase while no HUAWEI ID is signed
     * in.
     */
    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        try {
            return Task.forResult(new PurchaseIntentResult(new Status(0, "success", AppGallery.payScreen(req))));
        } catch (IapApiException e) {
            return Task.forException(e);
        }
    }

    /**
     * Gives every match in one answer; the library pages long lists with a continuation token.
     */
    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        return Task.forResult(AppGallery.owned(req.getPriceType()));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        if (!AppGallery.consume(req.getPurchaseToken())) {
            return Task.forException(new IapApiException(new Status(60052, "product not owned", null)));
        }
        return Task.forResult(new ConsumeOwnedPurchaseResult());
    }

    /** Type 2 is the subscription manager. */
    public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq req) {
        if (req.getType() != 2) {
            return Task.forException(new IapApiException(new Status(60001, "invalid type", null)));
        }
        return Task.forResult(new StartIapActivityResult(new Intent(AppGallery.ACTION_SUBSCRIPTIONS)));
    }

    /** The pay screen's answer: -1 without one. */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        final PurchaseResultInfo info = new PurchaseResultInfo();
        if (data == null) {
            info.setReturnCode(-1);
            info.setErrMsg("data is null");
            return info;
        }
        info.setReturnCode(data.getIntExtra("returnCode", -1));
        info.setErrMsg(data.getStringExtra("errMsg"));
        info.setInAppPurchaseData(data.getStringExtra("inAppPurchaseData"));
        info.setInAppDataSignature(data.getStringExtra("inAppPurchaseDataSignature"));
        return info;
    }
}
