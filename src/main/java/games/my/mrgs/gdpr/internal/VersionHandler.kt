/*
 * Stores the accepted agreement as four keys in the private mrgsgdpr preferences, which it shares
 * with ComplianceCenter. It also decides, against that stored agreement, whether a version or a
 * publisher is new.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.content.SharedPreferences
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement

/**
 * Every caller reaches the same file, which is why ComplianceCenter.reset also erases these keys.
 */
internal fun gdprPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE)

/**
 * Keeps the accepted agreement and compares it with the current version and publisher.
 */
class VersionHandler {

    fun getAccepted(context: Context): MRGSGDPRAcceptedAgreement? {
        val prefs = gdprPrefs(context)
        // The presence of accepted_version alone decides whether an acceptance exists; the other
        // keys fall back to their defaults when missing.
        if (!prefs.contains("accepted_version")) return null
        return MRGSGDPRAcceptedAgreement(
            prefs.getInt("accepted_version", 0), prefs.getLong("accepted_time", 0),
            prefs.getBoolean("accepted_advertising", false), prefs.getString("accepted_publisher", null)
        )
    }

    // putString with a null publisher removes the key, so getAccepted reads the publisher back as
    // null.
    fun setAccepted(context: Context, agreement: MRGSGDPRAcceptedAgreement) {
        gdprPrefs(context).edit()
            .putInt("accepted_version", agreement.version)
            .putLong("accepted_time", agreement.time)
            .putBoolean("accepted_advertising", agreement.isAdvertisingAccepted)
            .putString("accepted_publisher", agreement.publisher)
            .apply()
    }

    // Never true before a first acceptance; accepted 2 against current 2 gives false, against
    // current 3 gives true, and against current 1 gives false.
    fun isNewVersion(accepted: MRGSGDPRAcceptedAgreement?, version: Int): Boolean =
        accepted != null && version > accepted.version

    /**
     * Only a known publisher that differs from the accepted one counts as new.
     */
    fun isNewPublisher(accepted: MRGSGDPRAcceptedAgreement?, publisher: String?): Boolean =
        accepted?.publisher != null && publisher != null && publisher != accepted.publisher
}
