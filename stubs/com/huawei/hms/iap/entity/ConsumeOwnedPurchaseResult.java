// Stand-in for Huawei IAP (com.huawei.hms:iap): a consumption that went through.
package com.huawei.hms.iap.entity;

/**
 * Carries nothing here; the library's result holds the consumed purchase's data and its signature.
 */
public class ConsumeOwnedPurchaseResult {
}
