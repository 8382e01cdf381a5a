/*
 * Extension helpers that run Didomi calls while logging instead of throwing, and classify a
 * UserStatus into acceptance levels and accepted purposes for event logging.
 */
package games.my.mrgs.didomi.internal

import games.my.mrgs.MRGSLog
import io.didomi.sdk.Didomi
import io.didomi.sdk.functionalinterfaces.DidomiCallable
import io.didomi.sdk.models.UserStatus

/**
 * Exceptions from onReady are logged and swallowed, so the callback is not registered if the call
 * throws.
 */
internal fun Didomi.onSafeReady(callback: DidomiCallable) {
    try {
        onReady(callback)
    } catch (e: Exception) {
        MRGSLog.error("MRGSDidomiExt#onSafeRead failed, cause: ${e.message}", e)
    }
}

/**
 * True if any purpose or vendor is enabled, by consent or by legitimate interest; an exception
 * while reading the status counts as false.
 */
internal fun Didomi.hasAcceptedAgreement(): Boolean {
    return try {
        userStatus.purposes.consent.enabled.isNotEmpty() ||
        userStatus.purposes.legitimateInterest.enabled.isNotEmpty() ||
        userStatus.vendors.consent.enabled.isNotEmpty() ||
        userStatus.vendors.legitimateInterest.enabled.isNotEmpty()
    } catch (e: Exception) {
        MRGSLog.d("MRGSDidomiExt#hasAcceptedAgreement failed, cause: $e")
        false
    }
}

/**
 * ACCEPTED_ALL is tested first, so a status where all lists are empty counts as accepted rather
 * than declined.
 */
internal fun UserStatus.checkAcceptanceLevel(): AcceptanceLevel {
    return when {
        purposes.consent.disabled.isEmpty() &&
        purposes.legitimateInterest.disabled.isEmpty() &&
        vendors.consent.disabled.isEmpty() &&
        vendors.legitimateInterest.disabled.isEmpty() -> AcceptanceLevel.ACCEPTED_ALL
        purposes.consent.enabled.isEmpty() &&
        purposes.legitimateInterest.enabled.isEmpty() &&
        vendors.consent.enabled.isEmpty() &&
        vendors.legitimateInterest.enabled.isEmpty() -> AcceptanceLevel.DECLINED_ALL
        else -> AcceptanceLevel.PARTIAL
    }
}

/**
 * Requires explicit consent and no legitimate-interest objection; a purpose that is
 * consent-enabled but legitimate-interest-disabled returns false.
 */
internal fun UserStatus.Purposes.hasAcceptedPurpose(purpose: String): Boolean {
    return consent.enabled.contains(purpose) &&
        !legitimateInterest.disabled.contains(purpose)
}
