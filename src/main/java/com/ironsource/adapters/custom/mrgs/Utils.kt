/*
 * Gathers ad privacy settings into a map and hands it to a callback. The tracking status comes
 * first and is worked out from the advertising id client inside MRGSThreadUtil.invokeInBackground.
 * Only once it is known are the consent values read from shared preferences and added, so the
 * callback runs from inside that background block, not on the caller's thread. The tracking key is
 * always present; the other four are added only when their source holds a value.
 */
package com.ironsource.adapters.custom.mrgs

import android.content.Context
import android.preference.PreferenceManager
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper
import games.my.mrgs.internal.identifier.IdClient
import games.my.mrgs.utils.MRGSThreadUtil

const val KEY_AD_UNIT = "isrcAdUnit"
const val KEY_INSTANCE_ID = "isrcInstanceId"
const val KEY_WATERFALL_ID = "isrcWaterfallId"

private const val KEY_TRACKING_STATUS = "attConsent"
private const val KEY_TCF_GDPR_APPLIES = "tcfGdprApplies"
private const val KEY_MRGS_GDPR_APPLIES = "mrgsGdprApplies"
private const val KEY_CONSENT_STRING = "tcfString"
private const val KEY_PRIVACY_STRING = "usPrivacyString"
private const val KEY_IAB_TCF_GDPR_APPLIES = "IABTCF_gdprApplies"
private const val KEY_IAB_TCF_TC_STRING = "IABTCF_TCString"
private const val KEY_IAB_US_PRIVACY_STRING = "IABUSPrivacy_String"
private const val PREFS_NAME_MRGS_GDPR = "mrgsgdpr"
private const val KEY_PREFS_MRGS_GDPR_APPLIES = "MRGS_gdprApplies"

/**
 * Example: with IABTCF_gdprApplies stored as 1, no MRGS_gdprApplies key and an empty TC string,
 * the map ends up holding only attConsent and tcfGdprApplies set to 1.
 */
fun createAdsSettings(context: Context, callback: (MutableMap<String, Any>) -> Unit) {
    fetchTrackingStatus(context, AdvertisingIdClientWrapper.getClient()) { trackingStatus ->
        val adsSettings = mutableMapOf<String, Any>(KEY_TRACKING_STATUS to trackingStatus)
        getTcfGdprApplies(context)?.let { adsSettings[KEY_TCF_GDPR_APPLIES] = it }
        getMrgsGdprApplies(context)?.let { adsSettings[KEY_MRGS_GDPR_APPLIES] = it }
        getConsentString(context).takeIf { it.isNotEmpty() }?.let { adsSettings[KEY_CONSENT_STRING] = it }
        getPrivacyString(context).takeIf { it.isNotEmpty() }?.let { adsSettings[KEY_PRIVACY_STRING] = it }
        callback(adsSettings)
    }
}

private fun fetchTrackingStatus(context: Context, client: IdClient, callback: (String) -> Unit) {
    MRGSThreadUtil.invokeInBackground {
        // The status is worked out inside the try and handed on once, outside it.
        val status = try {
            val currentInfo = client.getInfo(context)
            // No info gives UNKNOWN. A missing id, an id listed as invalid, or limit-ad-tracking
            // turned on all count as RESTRICTED.
            if (currentInfo == null) {
                TrackingStatus.UNKNOWN
            } else if (currentInfo.id.isNullOrEmpty()
                || IdClient.INVALID_IDS.contains(currentInfo.id)
                || currentInfo.isLimitAdTrackingEnabled
            ) {
                TrackingStatus.RESTRICTED
            } else {
                TrackingStatus.AUTHORIZED
            }
        } catch (e: Exception) {
            TrackingStatus.UNKNOWN
        } catch (e: NoClassDefFoundError) {
            // The app has no advertising id library.
            TrackingStatus.UNKNOWN
        }
        callback.invoke(status.status)
    }
}

/**
 * A missing key and a stored null both come back as an empty string, which createAdsSettings
 * treats as absent and leaves out of the map.
 */
private fun getConsentString(context: Context): String {
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    return preferences.getString(KEY_IAB_TCF_TC_STRING, "") ?: ""
}

private fun getPrivacyString(context: Context): String {
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    return preferences.getString(KEY_IAB_US_PRIVACY_STRING, "") ?: ""
}

/**
 * Returns null only when the key is missing, so a stored 0 still reaches the map as 0 while an
 * absent key leaves it out; the default 0 passed to getInt is never used.
 */
private fun getTcfGdprApplies(context: Context): Int? {
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    return if (preferences.contains(KEY_IAB_TCF_GDPR_APPLIES)) {
        preferences.getInt(KEY_IAB_TCF_GDPR_APPLIES, 0)
    } else {
        null
    }
}

/**
 * Same rule as getTcfGdprApplies, but read from the private mrgsgdpr preferences file instead of
 * the default one.
 */
private fun getMrgsGdprApplies(context: Context): Int? {
    val preferences =
        context.getSharedPreferences(PREFS_NAME_MRGS_GDPR, Context.MODE_PRIVATE)
    return if (preferences.contains(KEY_PREFS_MRGS_GDPR_APPLIES)) {
        preferences.getInt(KEY_PREFS_MRGS_GDPR_APPLIES, 0)
    } else {
        null
    }
}
