/*
 * Uses the same keys for the JSON that ComplianceCenter caches and for the server body it parses,
 * so one parser handles both.
 */
package games.my.mrgs.gdpr.internal

import org.json.JSONObject

/**
 * The server's compliance answer for this player: which privacy laws apply, the current agreement
 * version and publisher, and the player's country.
 */
data class ComplianceInfo(
    val isUnderGDPR: Boolean,
    val isUnderCCPA: Boolean,
    val isUnderPIPA: Boolean,
    val version: Int,
    val publisher: String?,
    val country: String?
) {
    fun toJson(): JSONObject = JSONObject()
        .put("gdpr", isUnderGDPR).put("ccpa", isUnderCCPA).put("pipa", isUnderPIPA)
        .put("version", version).put("publisher", publisher).put("country", country)

    companion object {
        // Missing flags read as false and a missing version as 1; an empty or missing publisher or
        // country becomes null. Since put with null drops the key, a null written by toJson reads
        // back as null.
        @JvmStatic
        fun fromJson(json: JSONObject) = ComplianceInfo(
            json.optBoolean("gdpr"), json.optBoolean("ccpa"), json.optBoolean("pipa"),
            json.optInt("version", 1), json.optString("publisher").ifEmpty { null },
            json.optString("country").ifEmpty { null }
        )
    }
}
