/*
 * Picks the billing implementation for the configured store platform. On ANDROID both branches
 * return the internal Google Play billing, and the flag only decides whether the platform switch
 * is consulted at all.
 */
@file:JvmName("BillingFactory")

package games.my.mrgs.billing

import android.content.Context
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.billing.internal.GooglePlayBilling as InternalGooglePlayBilling

internal fun createBilling(
    context: Context,
    params: MRGServiceParams,
    samsungParams: MRGSSamsungBillingParams?,
    useInternalGoogle: Boolean
): MRGSBilling {
    return if (useInternalGoogle && params.platform == MRGSPlatform.ANDROID) {
        InternalGooglePlayBilling(context)
    } else {
        createBillingForPlatform(context, params, samsungParams)
    }
}

private fun createBillingForPlatform(
    context: Context,
    params: MRGServiceParams,
    samsungParams: MRGSSamsungBillingParams?
): MRGSBilling {
    // Each known store gets its own billing. Samsung alone receives the optional Samsung params.
    // Any other platform gets UninitializedBilling.
    return when (params.platform) {
        MRGSPlatform.ANDROID -> InternalGooglePlayBilling(context)
        MRGSPlatform.AMAZON -> AmazonBilling.newInstance()
        MRGSPlatform.FACEBOOK_CLOUD -> FacebookCloudBilling(context)
        MRGSPlatform.HUAWEI -> HuaweiBilling()
        MRGSPlatform.SAMSUNG -> SamsungBilling(samsungParams)
        MRGSPlatform.ONESTORE -> OneStoreBilling()
        else -> UninitializedBilling()
    }
}
