/*
 * Helpers that decide what the agreement window shows: the asset to use for a show reason, the
 * localization entry that fits the device language, and a check that an asset can be opened.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import java.util.Locale

/** The built-in agreement (asset), and its variant that also asks for advertising consent. */
const val DEFAULT_AGREEMENT_FILE = "mrgsgdpr_agreement.xml"
const val DEFAULT_ADVERTISING_AGREEMENT_FILE = "mrgsgdpr_agreement_ads.xml"

/**
 * The asset for [reason]: the params' file for that reason, else the built-in agreement (its
 * advertising variant when the params ask for advertising or the player accepted it before).
 * Null for NONE.
 */
fun findSuitableXmlFile(
    params: MRGSGDPRShowParams,
    reason: MRGSGDPRShowReason,
    agreement: MRGSGDPRAgreement?,
    advertisingAccepted: Boolean
): String? {
    // NONE returns from the whole function, so the default-file fallback below is never reached
    // for it.
    val file = when (reason) {
        MRGSGDPRShowReason.NONE -> return null
        MRGSGDPRShowReason.INITIAL -> params.initialAgreementFile
        MRGSGDPRShowReason.VERSION_UPDATE -> params.updateAgreementFile
        MRGSGDPRShowReason.PUBLISHER_UPDATE -> params.publisherUpdateFile
    }
    // A caller-supplied file wins whenever it is non-empty. For example, VERSION_UPDATE with no
    // updateAgreementFile, for a player who accepted advertising earlier, gives
    // mrgsgdpr_agreement_ads.xml.
    if (!file.isNullOrEmpty()) return file
    return if (params.isWithAdvertising || advertisingAccepted) DEFAULT_ADVERTISING_AGREEMENT_FILE else DEFAULT_AGREEMENT_FILE
}

/**
 * The device language's entry, else English, else the first one.
 */
fun findSuitableLocalization(list: List<MRGSGDPRLocalization>): MRGSGDPRLocalization? =
    list.firstOrNull { it.language == Locale.getDefault().language }
        ?: list.firstOrNull { it.language == "en" }
        ?: list.firstOrNull()

/**
 * Throws when the asset [fileName] cannot be opened.
 */
fun checkAssets(context: Context, fileName: String) {
    // Opening and closing the asset straight away only proves that it exists; the IOException
    // thrown by open is the signal for a missing file.
    context.assets.open(fileName).close()
}
