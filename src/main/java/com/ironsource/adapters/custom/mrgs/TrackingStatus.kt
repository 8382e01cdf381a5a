/*
 * Three tracking consent states, each holding the lower-case text that is sent for it.
 */
package com.ironsource.adapters.custom.mrgs

/**
 * Whether the player allows ad tracking, sent to the ad server as "attConsent".
 */
enum class TrackingStatus(val status: String) {
    AUTHORIZED("authorized"),
    RESTRICTED("restricted"),
    UNKNOWN("unknown")
}
