/*
 * Small value types used by the GDPR flow. Agreement exposes the current version and publisher
 * from a cached ComplianceInfo. ShowResult is what ShowAgreementCallback reports. ShowOptions and
 * Localization feed MRGSGDPRDialog. OnShowListenerAdapter lets a legacy delegate receive what
 * OnShowListener receives.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDRPShowResult
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.MRGSError
import org.json.JSONObject

data class Agreement(private val version: Int, private val publisher: String?) : MRGSGDPRAgreement {
    /**
     * Keeps only the version and publisher of the server's answer; the law flags and the country
     * are dropped.
     */
    constructor(info: ComplianceInfo) : this(info.version, info.publisher)

    override fun getVersion() = version

    override fun getPublisher() = publisher
}

data class ShowResult(
    private val reason: MRGSGDRPShowResult.Reason,
    private val advertising: Boolean = false
) : MRGSGDRPShowResult {
    override fun getReason() = reason

    override fun isAdvertisingAccepted() = advertising
}

/**
 * What the agreement window shows; see MRGSGDPRDialog.
 */
data class ShowOptions(
    val projectId: String,
    val fileName: String,
    val publisher: String,
    val backgroundColor: Int,
    val hostName: String?,
    val isExternalLinksInWebViewAllowed: Boolean,
    val localization: Localization?
)

/**
 * The window's texts from one MRGSGDPRLocalization entry, English where a key is missing.
 */
class Localization(json: JSONObject) {
    /**
     * optString returns the fallback when the key is absent, so the empty JSONObject that
     * MRGSGDPRDialog uses when there is no localization yields all three English defaults.
     */
    val title: String = json.optString("title", "Terms of Use and Privacy Policy")
    val accept: String = json.optString("accept", "Accept")
    val advertising: String = json.optString("advertising", "I agree to receive personalised advertising")

    override fun toString() = "Localization(title=$title, accept=$accept, advertising=$advertising)"
}

/**
 * Only the advertising flag reaches the delegate; the result's reason is dropped.
 */
class OnShowListenerAdapter(private val delegate: MRGSGDPR.MRGSGDPRDelegate) : MRGSGDPR.OnShowListener {
    override fun onAgreementAccepted(result: MRGSGDRPShowResult) {
        delegate.userHasAcceptedGDPR(result.isAdvertisingAccepted)
    }

    override fun onAgreementError(error: MRGSError) {
        delegate.errorShowingAgreement(error)
    }
}
