/*
 * A go-between for the store's pay screen: onCreate launches the resolution carried in the
 * StatusFix extra, onActivityResult parses the store's answer, and deliver passes it to the
 * billing singleton. Each path ends with finish, and a launch failure is turned into a
 * PurchaseResultInfo with return code -1, so it travels the same route as a store answer.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.BillingListener;
import games.my.mrgs.billing.MRGSBilling;

/**
 * The Huawei purchase screen: started with extra "resolution" (a StatusFix), it opens the store's
 * pay screen and hands its answer to the billing (BillingListener.onPurchaseResult), then closes.
 */
public final class HuaweiBillingProxyActivity extends Activity {
    /**
     * Request code tying the pay screen's answer back to this screen in onActivityResult.
     */
    private static final int REQUEST_PAY = 7001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return; // recreated: the pay screen is already open
        }
        StatusFix resolution = getIntent().getParcelableExtra("resolution");
        try {
            // A missing "resolution" extra makes this line throw as well, so it is reported like
            // any other launch failure.
            resolution.getStatus().startResolutionForResult(this, REQUEST_PAY);
        } catch (Exception e) {
            MRGSLog.error("HuaweiBillingProxyActivity can not open the pay screen", e);
            PurchaseResultInfo info = new PurchaseResultInfo();
            info.setReturnCode(-1);
            info.setErrMsg("can not open the pay screen: " + e);
            deliver(info);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PAY) {
            // Answers for other request codes are not delivered, but the screen still closes
            // below.
            deliver(Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data));
        }
        finish();
    }

    private static void deliver(PurchaseResultInfo info) {
        MRGSBilling billing = MRGSBilling.getInstance();
        // Results reach the billing only when the current MRGSBilling instance implements
        // BillingListener; otherwise they are dropped here.
        if (billing instanceof BillingListener) {
            ((BillingListener) billing).onPurchaseResult(info.getReturnCode(), info);
        }
    }
}
