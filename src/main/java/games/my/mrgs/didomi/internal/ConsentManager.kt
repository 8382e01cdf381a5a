/*
 * Reacts to Didomi consent events by notifying the analytics module and, when enabled, forwarding
 * Google vendor consent to Firebase Analytics. Both targets are reached only through reflection,
 * so missing classes or failed calls are logged and skipped rather than propagated. consentChanged
 * notifies the analytics module first and then maps the current user status into a Firebase
 * consent map. onReceiveConsentStatus performs only the notification step.
 */
package games.my.mrgs.didomi.internal

import android.content.Context
import android.util.Log
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.didomi.MRGSDidomiListener
import games.my.mrgs.internal.MRGSReflection
import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.models.UserStatus

/**
 * Tracks consent changes and updates other sdk that are interested in consent data.
 */
internal class ConsentManager(
    private val didomi: Didomi
): EventListener(), MRGSDidomiListener {

    /**
     * Off by default; while it is false, setFirebaseConsent returns before any reflection, so
     * consent changes reach only the analytics module.
     */
    private var enableFirebaseConsentSetting = false

    fun enableFirebaseConsentSetting(enableFirebaseConsentSetting: Boolean) {
        this.enableFirebaseConsentSetting = enableFirebaseConsentSetting
    }

    override fun onReceiveConsentStatus() {
        didReceiveConsentStatus()
    }

    override fun consentChanged(event: ConsentChangedEvent) {
        didReceiveConsentStatus()
        setFirebaseConsent(didomi.userStatus)
    }

    private fun setFirebaseConsent(status: UserStatus) {
        if (!enableFirebaseConsentSetting) return
        val className = "com.google.firebase.analytics.FirebaseAnalytics"
        val statusClass = "$className\$ConsentStatus"
        val typeClass = "$className\$ConsentType"
        // All three classes are checked up front, so the enum lookups below run only when the
        // Firebase consent API types are present.
        if (!MRGSReflection.isClassExists(className) ||
            !MRGSReflection.isClassExists(statusClass) ||
            !MRGSReflection.isClassExists(typeClass)) {
            Log.d("MRGSDidomi", "Couldn't find all FirebaseAnalytics classes.")
            return
        }
        val consentMap = mutableMapOf<Any, Any>()
        // Only globally enabled vendors count here.
        val globalVendors = status.vendors.global.enabled
        // A missing vendor id yields DENIED rather than no entry, so Firebase receives an explicit
        // denial.
        val analyticsStatus = getConsentStatus(globalVendors.contains("c:googleana-4TXnJigR"))
        val adsStatus = getConsentStatus(globalVendors.contains("google"))
        if (analyticsStatus != null) {
            val analyticsStorage = getConsentType("ANALYTICS_STORAGE")
            if (analyticsStorage != null) {
                consentMap[analyticsStorage] = analyticsStatus
            }
        }
        // The single ads status is copied to all three ad consent types, and each type is added
        // only if its enum constant resolves, so one missing constant does not drop the others.
        if (adsStatus != null) {
            val adsStorage = getConsentType("AD_STORAGE")
            val adsUserData = getConsentType("AD_USER_DATA")
            val adsPersonalisation = getConsentType("AD_PERSONALIZATION")
            if (adsStorage != null) {
                consentMap[adsStorage] = adsStatus
            }
            if (adsUserData != null) {
                consentMap[adsUserData] = adsStatus
            }
            if (adsPersonalisation != null) {
                consentMap[adsPersonalisation] = adsStatus
            }
        }
        // The map is empty only when every enum lookup failed, and then nothing is sent.
        if (consentMap.isEmpty()) return
        try {
            val appContext = MRGService.getAppContext()
            // getInstance(Context) is resolved with the app context from MRGService; a failure
            // here or in the calls below is caught and logged.
            val instance = MRGSReflection.invokeStaticMethodWithResult(className, "getInstance",
                arrayOf(Context::class.java), appContext)
            MRGSLog.d("Invoke FirebaseAnalytics set consent method with: $consentMap")
            MRGSReflection.invokeDynamicMethod(instance, "setConsent", arrayOf(Map::class.java), consentMap)
            MRGSLog.d("Invoke FirebaseAnalytics setAnalyticsCollectionEnabled with: true")
            // Collection is enabled on every successful update, whether the statuses are GRANTED
            // or DENIED.
            MRGSReflection.invokeDynamicMethod(instance, "setAnalyticsCollectionEnabled", arrayOf(Boolean::class.java), true)
        } catch (e: Throwable) {
            Log.e("MRGSDidomi", "Couldn't call FirebaseAnalytics#setConsent", e)
        }
    }

    /**
     * Walks MRGSAnalytics.getInstance, then getAppsFlyer, then onCMPConsentCollectionFinished, all
     * by reflection; any failure, including an absent analytics module, is only logged.
     */
    private fun didReceiveConsentStatus() {
        // Call marketing sdk
        try {
            val marketingSdk = MRGSReflection.invokeStaticMethodWithResult("games.my.mrgs.analytics.MRGSAnalytics", "getInstance")
            val appsFlyer = MRGSReflection.invokeDynamicMethod(marketingSdk, "getAppsFlyer")
            MRGSReflection.invokeDynamicMethod(appsFlyer, "onCMPConsentCollectionFinished")
        } catch (t: Throwable) {
            Log.e("MRGSDidomi", "Couldn't call MRGSAnalytics", t)
        }
    }

    /**
     * Returns the GRANTED or DENIED constant, or null if the enum lookup throws, which the caller
     * treats as a reason to skip that entry.
     */
    private fun getConsentStatus(isGranted: Boolean): Any? {
        return try {
            if (isGranted) MRGSReflection.getEnumValue("com.google.firebase.analytics.FirebaseAnalytics\$ConsentStatus", "GRANTED")
            else MRGSReflection.getEnumValue("com.google.firebase.analytics.FirebaseAnalytics\$ConsentStatus", "DENIED")
        } catch (e: Throwable) {
            Log.e("MRGSDidomi", "Couldn't get FirebaseAnalytics.ConsentStatus", e)
            null
        }
    }

    /**
     * Looks up a ConsentType constant by name; returning null on failure lets the caller omit just
     * that type.
     */
    private fun getConsentType(name: String): Any? {
        return try {
            MRGSReflection.getEnumValue("com.google.firebase.analytics.FirebaseAnalytics\$ConsentType", name)
        } catch (e: Throwable) {
            Log.e("MRGSDidomi", "Couldn't get FirebaseAnalytics.ConsentType", e)
            null
        }
    }
}
