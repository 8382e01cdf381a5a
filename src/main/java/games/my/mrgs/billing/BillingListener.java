/*
 * Takes the pay screen's response code and raw result; BillingWrapper implements it and passes
 * both to its base when the base does too.
 */
package games.my.mrgs.billing;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

/**
 * Hears the answer of the Huawei pay screen (HuaweiBillingProxyActivity).
 */
public interface BillingListener {
    void onPurchaseResult(int responseCode, PurchaseResultInfo rawPurchase);
}
