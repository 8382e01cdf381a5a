// Stand-in for the Didomi SDK's initialization parameters (io.didomi.sdk:android): the console's API key.
package io.didomi.sdk

/**
 * Only the API key here; the real class also takes optional settings such as a language code and a
 * notice id.
 */
class DidomiInitializeParameters(val apiKey: String)
