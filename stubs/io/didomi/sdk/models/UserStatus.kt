// Stand-in for the Didomi SDK's UserStatus (io.didomi.sdk:android): the purposes and vendors the user enabled or disabled.
package io.didomi.sdk.models

/**
 * The real UserStatus also carries the consent string, timestamps and user id.
 */
class UserStatus(val purposes: Purposes, val vendors: Vendors) {
    class Ids(val enabled: Set<String>, val disabled: Set<String>)

    class Purposes(val consent: Ids, val legitimateInterest: Ids)

    /** global: enabled by consent and not objected to under legitimate interest. */
    class Vendors(val consent: Ids, val legitimateInterest: Ids) {
        val global = Ids(consent.enabled - legitimateInterest.disabled, consent.disabled + legitimateInterest.disabled)
    }
}
