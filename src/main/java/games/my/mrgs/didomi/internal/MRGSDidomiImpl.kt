/*
 * Wraps the shared Didomi consent SDK behind the MRGSDidomi API. The constructor registers
 * internal listeners on the SDK once, so re-initialization, event logging and consent handling
 * follow SDK events. setup stores the application and parameters, then initializes the SDK; a
 * later re-initialization request reuses those stored values. Status queries catch SDK exceptions
 * and answer false or null instead. UI calls go straight to the SDK for a FragmentActivity; a
 * plain Activity waits for SDK readiness and starts a proxy activity.
 */
package games.my.mrgs.didomi.internal

import android.app.Activity
import android.app.Application
import android.content.Context

import androidx.fragment.app.FragmentActivity

import games.my.mrgs.MRGSLog
import games.my.mrgs.didomi.MRGSDidomi
import games.my.mrgs.didomi.MRGSDidomiListener
import games.my.mrgs.didomi.internal.ui.ProxyNoticeActivity
import games.my.mrgs.didomi.internal.ui.ProxyPreferenceActivity
import games.my.mrgs.utils.MRGSThreadUtil

import io.didomi.sdk.Didomi
import io.didomi.sdk.DidomiInitializeParameters
import io.didomi.sdk.functionalinterfaces.DidomiEventListener
import io.didomi.sdk.models.UserStatus

internal class MRGSDidomiImpl : MRGSDidomi() {

    /**
     * Every method below goes through this one instance from Didomi.getInstance(), so listeners
     * added here stay on that SDK object.
     */
    private val didomi: Didomi = Didomi.getInstance()
    private val autoReInitializer: AutoReInitializer
    private val consentManager: ConsentManager
    private val eventLogger: EventLogger

    private var applicationContext: Application? = null
    /**
     * Both fields stay null until setup runs, and onReInitialize depends on them.
     */
    private var initializeParams: DidomiInitializeParameters? = null

    /**
     * Holds the adapter for the caller's listener, so that only one is registered and it can be
     * removed when replaced or cleared.
     */
    private var onDidomiListener: ThirdPartyLibraryInitializerAdapter? = null

    init {
        autoReInitializer = AutoReInitializer(didomi, ::onReInitialize)
        consentManager = ConsentManager(didomi)
        eventLogger = EventLogger(didomi)
        didomi.addEventListener(autoReInitializer)
        didomi.addEventListener(eventLogger)
        didomi.addEventListener(consentManager)
        // This adapter wraps consentManager, so consentManager is told about consent status on
        // ready and on every consent change from construction onward.
        didomi.addEventListener(ThirdPartyLibraryInitializerAdapter(didomi, consentManager))
    }

    fun onReInitialize() {
        try {
            // If setup never ran, casting the null fields throws, and the catch below turns that
            // into a logged skip.
            setupInternal(applicationContext as Application, initializeParams as DidomiInitializeParameters)
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi, re-initialization skipped, cause: " + e.message)
        }
    }

    override fun setAutoReInitialize(enabled: Boolean) {
        MRGSLog.d("MRGSDidomi#setAutoReInitialize: $enabled")
        autoReInitializer.setAutoReInitializeEnabled(enabled)
    }

    override fun addEventListener(listener: DidomiEventListener) {
        MRGSLog.function()
        didomi.addEventListener(listener)
    }

    override fun removeEventListener(listener: DidomiEventListener) {
        MRGSLog.function()
        didomi.removeEventListener(listener)
    }

    override fun setOnDidomiListener(listener: MRGSDidomiListener?) {
        // Unregisters the previous adapter first; passing null therefore just removes the current
        // listener.
        onDidomiListener?.let { didomi.removeEventListener(it) }
        onDidomiListener = null

        if (listener != null) {
            ThirdPartyLibraryInitializerAdapter(didomi, listener).apply {
                onDidomiListener = this
                didomi.addEventListener(this)
            }
        }
    }

    override fun getUserStatus(): UserStatus? {
        MRGSLog.function()
        // SDK exceptions, for example before it is ready, yield null rather than propagating.
        return try {
            didomi.getUserStatus()
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#getUserStatus failed, cause: $e")
            null
        }
    }

    override fun isConsentRequired(): Boolean {
        MRGSLog.function()
        return try {
            didomi.isConsentRequired()
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#isConsentRequired failed, cause: $e")
            false
        }
    }

    override fun shouldUserStatusBeCollected(): Boolean {
        MRGSLog.function()
        return try {
            didomi.shouldUserStatusBeCollected()
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#shouldUserStatusBeCollected failed, cause: $e")
            false
        }
    }

    override fun hasAcceptedAdvertising(): Boolean {
        MRGSLog.function()
        // Before Didomi is ready isConsentRequired answers false, but nothing counts as accepted:
        // the status call below throws and the answer is false.
        if (didomi.isReady() && !isConsentRequired()) {
            return true
        }
        return try {
            val userStatus: UserStatus = didomi.getUserStatus()
            // Advertising counts as accepted when the "cookies" purpose is accepted, or when
            // consent is not required at all once Didomi is ready.
            userStatus.purposes.hasAcceptedPurpose("cookies")
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#hasAcceptedAdvertising failed, cause: $e")
            false
        }
    }

    override fun hasAcceptedPersonalizedAdvertising(): Boolean {
        MRGSLog.function()
        // Uses the same shortcut as hasAcceptedAdvertising: ready with no consent required counts
        // as accepted.
        if (didomi.isReady() && !isConsentRequired()) {
            return true
        }
        return try {
            val userStatus: UserStatus = didomi.getUserStatus()
            val purposes: UserStatus.Purposes = userStatus.purposes
            // All three must hold. For example, cookies and create_ads_profile accepted but
            // select_personalized_ads not gives false.
            hasAcceptedAdvertising() &&
                purposes.hasAcceptedPurpose("create_ads_profile") &&
                purposes.hasAcceptedPurpose("select_personalized_ads")
        } catch (e: Exception) {
            MRGSLog.d("MRGSDidomi#hasAcceptedPersonalizedAdvertising failed, cause: $e")
            false
        }
    }

    override fun hasAcceptedAgreement(): Boolean {
        MRGSLog.function()
        // Unlike the other queries, this has no try/catch, so SDK exceptions reach the caller.
        return didomi.hasAcceptedAgreement()
    }

    override fun setup(context: Context, apiKey: String) {
        MRGSLog.function()
        // An empty key is rejected here before any SDK call.
        if (apiKey.length > 0) {
            setup(context, DidomiInitializeParameters(apiKey))
        } else {
            throw IllegalArgumentException("Didomi apiKey cannot be null or empty.")
        }
    }

    override fun setup(context: Context, params: DidomiInitializeParameters) {
        MRGSLog.function()
        // The application is captured only on the first setup, while the parameters are replaced
        // each time, so re-initialization uses the latest params.
        if (applicationContext == null) {
            applicationContext = context.applicationContext as Application
        }
        initializeParams = params

        setupInternal(applicationContext as Application, params)
    }

    fun setupInternal(application: Application, params: DidomiInitializeParameters) {
        try {
            MRGSLog.d("MRGSDidomi, Starting initialization")
            didomi.initialize(application, params)
        } catch (e: Exception) {
            // Failure is only logged, so setup returns normally even when initialization failed.
            MRGSLog.error("MRGSDidomi, Couldn't initialize Didomi cause: " + e.message, e)
        }
    }

    override fun showNotice(activity: FragmentActivity) {
        MRGSLog.function()
        // setupUI is called on the UI thread, and any exception it throws is logged rather than
        // rethrown.
        MRGSThreadUtil.runOnUiThread {
            try {
                didomi.setupUI(activity)
            } catch (e: Exception) {
                MRGSLog.error("MRGSDidomi#showNotice failed, cause: " + e.message, e)
            }
        }
    }

    override fun showNotice(activity: Activity) {
        MRGSLog.function()
        if (activity is FragmentActivity) {
            // The smart cast makes this call resolve to the FragmentActivity overload, so it does
            // not recurse.
            showNotice(activity)
        } else {
            // For a plain Activity, it waits until the SDK is ready and starts the proxy notice
            // only when consent should still be collected.
            didomi.onSafeReady {
                if (didomi.shouldConsentBeCollected()) {
                    ProxyNoticeActivity.start(activity)
                }
            }
        }
    }

    override fun showPreferences(activity: FragmentActivity) {
        MRGSLog.function()
        showPreferences(activity, null)
    }

    override fun showPreferences(activity: Activity) {
        MRGSLog.function()
        showPreferences(activity, null)
    }

    override fun showPreferences(activity: FragmentActivity, views: Views?) {
        MRGSLog.function()
        // It waits for readiness, then moves to the UI thread before showing the preferences.
        didomi.onSafeReady {
            MRGSThreadUtil.runOnUiThread {
                try {
                    didomi.showPreferences(activity, views?.originalView)
                } catch (e: Exception) {
                    MRGSLog.error("MRGSDidomi#showPreferences failed, cause: " + e.message, e)
                }
            }
        }
    }

    override fun showPreferences(activity: Activity, views: Views?) {
        MRGSLog.function()
        if (activity is FragmentActivity) {
            showPreferences(activity, views)
        } else {
            didomi.onSafeReady {
                // This branch starts the proxy activity directly from the readiness callback,
                // without switching to the UI thread.
                ProxyPreferenceActivity.start(activity, views?.originalView)
            }
        }
    }

    override fun reset() {
        didomi.reset()
    }

    override fun enableFirebaseConsentSetting(enabled: Boolean) {
        consentManager.enableFirebaseConsentSetting(enabled)
    }

    fun onStart() {
        // Only forwards to eventLogger; nothing in this class calls it, so its caller must.
        eventLogger.onStart()
    }

}
