/* Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, served only by ONE store's own repository): only the members the SDK calls. */
package com.gaa.sdk.iap;

public interface ConsumeListener {
    void onConsumeResponse(IapResult iapResult, PurchaseData purchaseData);
}
