/*
 * Obtains the compliance answer from the SDK server and keeps all state in the mrgsgdpr
 * preferences. The latest answer is cached as JSON under "compliance" together with an
 * MRGS_gdprApplies flag, and the acceptance is stored through VersionHandler. Every getter reads
 * the preferences afresh, so it reflects the last successful update and the last accept. Before
 * the server has answered, version 1 and no publisher are assumed. accept stamps the given version
 * with the current unix time and sends an event; reset wipes the whole preference file.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.util.Log
import games.my.mrgs.MRGS
import games.my.mrgs.MRGService
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.internal.statistics.EventManager
import games.my.mrgs.internal.MRGSRestClient
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.utils.MRGSThreadUtil
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

/**
 * Fetches the compliance answer from the SDK server, caches the latest one, and keeps the
 * player's acceptance (through VersionHandler).
 */
class ComplianceCenter(private val versionHandler: VersionHandler, private val eventManager: EventManager) {

    /**
     * Fetches the answer off the main thread, trying up to [attempts] times, caches a received
     * answer, and calls back on the main thread with the answer or the last error.
     */
    fun update(
        context: Context,
        projectId: String,
        attempts: Int = 1,
        callback: ((ComplianceInfo?, Throwable?) -> Unit)? = null
    ) {
        // The application context is taken before the work leaves the thread, so the background
        // task keeps no reference to an activity.
        val appContext = context.applicationContext
        MRGSThreadUtil.invokeInBackground {
            var info: ComplianceInfo? = null
            var error: Throwable? = null
            // maxOf turns a zero or negative attempt count into one try. For example, with
            // attempts 3, two failures followed by a success stop the loop on the third try with
            // info set.
            for (attempt in 1..maxOf(attempts, 1)) {
                try {
                    info = fetch(projectId)
                    break
                } catch (e: Exception) {
                    error = e
                }
            }
            // Only a received answer is cached; after a failure the previously cached answer stays
            // in place.
            info?.let { gdprPrefs(appContext).edit().putString("compliance", it.toJson().toString())
                .putInt("MRGS_gdprApplies", if (it.isUnderGDPR) 1 else 0).apply() }
            Log.d("MRGSGDPR", "#ComplianceCenter.update: $info, error: $error")
            val result = info
            // An error from an earlier failed attempt is discarded once a later attempt succeeds,
            // so the callback gets exactly one non-null argument.
            val failure = if (result == null) error else null
            MRGSThreadUtil.runOnUiThread { callback?.invoke(result, failure) }
        }
    }

    private fun fetch(projectId: String): ComplianceInfo {
        val host = (MRGService.getInstance() as MRGServiceImpl).host
        val client = MRGSRestClient(host.makeEndpoint(projectId, "compliance/"))
        client.AddParam("appId", projectId)
        client.AddParam("locale", Locale.getDefault().toString())
        client.Execute(MRGSRestClient.RequestMethod.POST)
        // Any status other than 200 becomes an IOException, which update's loop catches and counts
        // as a failed attempt.
        if (client.responseCode != 200) {
            throw IOException("Compliance request failed with code " + client.responseCode)
        }
        // A malformed body throws JSONException, which update also catches as a failed attempt.
        return ComplianceInfo.fromJson(JSONObject(client.response))
    }

    fun getLatestComplianceInfo(context: Context): ComplianceInfo? {
        // Null until an update has succeeded, and again after reset.
        val json = gdprPrefs(context).getString("compliance", null) ?: return null
        return ComplianceInfo.fromJson(JSONObject(json))
    }

    fun hasAgreementAcceptedAtLeastOnce(context: Context): Boolean = versionHandler.getAccepted(context) != null

    /**
     * Always false before a first acceptance, because isNewVersion needs an accepted agreement; an
     * accepted version 2 against a cached version 3 gives true.
     */
    fun hasNewAgreementVersion(context: Context): Boolean =
        versionHandler.isNewVersion(versionHandler.getAccepted(context), getAgreementVersion(context))

    fun hasNewPublisher(context: Context): Boolean =
        versionHandler.isNewPublisher(versionHandler.getAccepted(context), getLatestComplianceInfo(context)?.publisher)

    /**
     * The current agreement; version 1 without a publisher until the server has answered.
     */
    fun getAgreement(context: Context): MRGSGDPRAgreement =
        getLatestComplianceInfo(context)?.let { Agreement(it) } ?: Agreement(1, null)

    /**
     * Falls back to 1 before any answer, so a stored acceptance of version 1 does not count as
     * outdated at that point.
     */
    fun getAgreementVersion(context: Context): Int = getLatestComplianceInfo(context)?.version ?: 1

    /**
     * 0 means nothing has been accepted, which is below the fallback current version of 1.
     */
    fun getAgreedVersion(context: Context): Int = versionHandler.getAccepted(context)?.version ?: 0

    fun getAgreementTime(context: Context): Long = versionHandler.getAccepted(context)?.time ?: 0

    fun getAcceptedAgreement(context: Context): MRGSGDPRAcceptedAgreement? = versionHandler.getAccepted(context)

    fun isAdvertisingAccepted(context: Context): Boolean =
        versionHandler.getAccepted(context)?.isAdvertisingAccepted ?: false

    fun acceptCurrentAgreement(context: Context, projectId: String, withAdvertising: Boolean) {
        val info = getLatestComplianceInfo(context)
        // Takes the version from the cached answer (1 without one), not from any window that was
        // shown, along with that answer's publisher and country.
        accept(context, projectId, getAgreementVersion(context), info?.publisher, info?.country, withAdvertising)
    }

    /**
     * Records the acceptance of [version] now and sends the accept event.
     */
    fun accept(
        context: Context, projectId: String, version: Int, publisher: String?, country: String?,
        withAdvertising: Boolean
    ) {
        val time = MRGS.timeUnix().toLong()
        versionHandler.setAccepted(context, MRGSGDPRAcceptedAgreement(version, time, withAdvertising, publisher))
        // An unknown country is sent as an empty string; the final argument is always false on
        // this path.
        eventManager.sendAcceptAgreementEvent(projectId, version, country ?: "", false)
    }

    /**
     * Forgets the acceptance and the cached answer.
     */
    fun reset(context: Context) {
        // Clears the entire mrgsgdpr file, including the VersionHandler keys and MRGS_gdprApplies,
        // because they all live in the same preferences.
        gdprPrefs(context).edit().clear().apply()
    }
}
