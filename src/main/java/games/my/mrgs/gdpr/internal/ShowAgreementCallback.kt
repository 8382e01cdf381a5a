/*
 * Connects the accept button of MRGSGDPRDialog to the GDPR state. It stores the version and
 * publisher hash captured when the window was opened, not whatever the cache holds at the moment
 * of the click, and then reports an ACCEPTED result.
 */
package games.my.mrgs.gdpr.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.gdpr.MRGSGDRPShowResult
import games.my.mrgs.gdpr.internal.ui.MRGSGDPRDialog
import games.my.mrgs.utils.optional.BiConsumer

/**
 * Accept from the agreement window: records the version that was shown, sends the accept event,
 * then tells the listener (or delegate) and the per-call consumer.
 */
class ShowAgreementCallback(
    private val gdpr: GDPR,
    private val activity: Activity,
    private val agreementVersion: Int,
    private val pubHash: String?,
    private val info: ComplianceInfo?,
    private val projectId: String,
    private val consumer: BiConsumer<MRGSGDRPShowResult, MRGSError>?
) : MRGSGDPRDialog.Callback {

    override fun onAccepted(withAdvertising: Boolean) {
        // The acceptance is stored before anyone is notified, so a listener that queries the
        // acceptance already sees the new agreement.
        gdpr.complianceCenter.accept(activity, projectId, agreementVersion, pubHash, info?.country, withAdvertising)
        val result = ShowResult(MRGSGDRPShowResult.Reason.ACCEPTED, withAdvertising)
        // The listener and the per-call consumer both receive the same result object, and the
        // consumer's error argument is always null here.
        gdpr.onShowListener?.onAgreementAccepted(result)
        consumer?.accept(result, null)
    }
}
