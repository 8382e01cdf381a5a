package games.my.mrgs.gdpr

/**
 * The agreement the player accepted: its version, when (unix seconds), whether advertising was
 * accepted too, and the publisher it was accepted for.
 */
data class MRGSGDPRAcceptedAgreement(
    val version: Int,
    val time: Long,
    val isAdvertisingAccepted: Boolean,
    val publisher: String?
)
