/*
 * Decides whether a consent agreement dialog is needed and shows it, keeping configuration and the
 * project id between calls. setup stores the project id, sets the app context, configures COPPA
 * and starts a compliance update; methods that call checkInitialization throw until it has run.
 * Decisions go through checkCompliance, which asks ComplianceCenter for fresh compliance info and
 * falls back to its cache, and then shouldShowInternal turns that info and the stored acceptance
 * state into a show reason. The show paths may run the COPPA flow first on the UI thread, then
 * build ShowOptions and open MRGSGDPRDialog, reporting outcomes to onShowListener and to an
 * optional per-call consumer.
 */
package games.my.mrgs.gdpr.internal

import android.app.Activity
import android.content.Context
import android.util.Log
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGService
import games.my.mrgs.ccpa.MRGSCCPA
import games.my.mrgs.ccpa.internal.MRGSCCPAImpl
import games.my.mrgs.coppa.MRGSCOPPA
import games.my.mrgs.coppa.internal.CoppaImpl
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import games.my.mrgs.gdpr.MRGSGDRPShowResult
import games.my.mrgs.gdpr.internal.statistics.GDPREventManager
import games.my.mrgs.gdpr.internal.ui.MRGSGDPRDialog
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.utils.MRGSStreamUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer
import org.json.JSONArray
import java.util.concurrent.atomic.AtomicBoolean

class GDPR : MRGSGDPR() {

    @JvmField
    internal var onShowListener: OnShowListener? = null

    internal val complianceCenter: ComplianceCenter
    /**
     * Written by setup, setUserHasAcceptedAgreement and showAgreementAtActivityInternal; the show
     * and accept paths read it with !!, so one of these must run first or a NullPointerException
     * follows. onStart and onAppStart fall back to the MRGSApplication app id when it is null or
     * empty.
     */
    private var projectId: String? = null
    /**
     * Separates an explicit setPublisherUpdateFile(null) from never calling it: when true,
     * showAgreementAtActivityInternal keeps the stored publisher file even if null, and when false
     * it uses the filePath argument instead.
     */
    private var wasPublisherUpdateFileCalled = false
    /**
     * Passed as euOnly to shouldShowInternal by shouldShowAgreement and showAgreementInternal;
     * false makes a user who never accepted get INITIAL regardless of compliance info.
     */
    private var isEUOnly = true
    /**
     * Matched against localization language codes in showAgreementAtActivityInternal, with "en" as
     * the fallback when no entry matches.
     */
    private var localizationLanguage = "en"
    /**
     * Gates the body of setup so only the first call takes effect, and is what checkInitialization
     * tests.
     */
    private val isInitialized = AtomicBoolean(false)
    /**
     * Accumulates the setter values; showAgreement uses this object itself when no params are
     * given, while showAgreementAtActivityInternal works on a copy so per-call file paths are not
     * written back here.
     */
    private val defaultShowParams = MRGSGDPRShowParams()


    /**
     * Must stay declared above the init block: Kotlin runs property initializers and init blocks
     * in declaration order, and init passes this instance into ComplianceCenter.
     */
    internal val eventManager = GDPREventManager()

    override fun setup(context: Context, projectId: String, projectSecret: String) {
        if (projectId.isEmpty()) {
            throw IllegalArgumentException("ProjectId cannot be null or empty")
        }
        if (projectSecret.isEmpty()) {
            throw IllegalArgumentException("ProjectSecret cannot be null or empty")
        }

        // Once a setup has completed, later calls are silent no-ops even with a different project
        // id or secret. The flag is set last, so if an earlier step throws, a retry runs the whole
        // body again.
        if (!isInitialized.get()) {
            this.projectId = projectId
            MRGServiceImpl.setAppContext(context)
            MRGSCOPPA.getInstance().setUp(projectId, projectSecret)
            // Starts the compliance update without a result callback; checkCompliance uses the
            // callback form when it needs the result.
            complianceCenter.update(context, projectId)
            isInitialized.set(true)
        }
    }

    /**
     * Throws IllegalStateException before setup; called by shouldShowAgreement, showAgreement and
     * onAgreementAccepted, whereas shouldShowGDPR and showAgreementAtActivity take the project id
     * as an argument and skip this check.
     */
    private fun checkInitialization() {
        if (!isInitialized.get()) {
            throw IllegalStateException("Setup must be called before call this method")
        }
    }

    /**
     * Checks whether the agreement version was changed.
     */
    fun hasNewAgreementVersion(context: Context): Boolean {
        return complianceCenter.hasNewAgreementVersion(context)
    }

    /**
     * Checks whether the privacy policy file version was changed.
     */
    fun hasNewPublisher(context: Context): Boolean {
        return complianceCenter.hasNewPublisher(context)
    }

    /**
     * Checks whether user has previously signed agreement or not.
     */
    fun hasAgreementAcceptedAtLeastOnce(context: Context): Boolean {
        return complianceCenter.hasAgreementAcceptedAtLeastOnce(context)
    }


    /**
     * The flag is raised even for a null file, so a null set here still overrides the filePath in
     * showAgreementAtActivityInternal.
     */
    override fun setPublisherUpdateFile(publisherUpdateFile: String?) {
        this.wasPublisherUpdateFileCalled = true
        this.defaultShowParams.publisherUpdateFile = publisherUpdateFile
    }

    override fun onlyEU(isEUOnly: Boolean) {
        this.isEUOnly = isEUOnly
    }

    override fun setDelegate(delegate: MRGSGDPRDelegate?) {
        // Wraps the delegate in OnShowListenerAdapter and stores it in the same field as
        // setOnShowListener, so whichever of the two is called last wins; null clears it.
        setOnShowListener(if (delegate !== null) OnShowListenerAdapter(delegate) else null)
    }

    override fun setOnShowListener(listener: OnShowListener?) {
        this.onShowListener = listener
    }

    override fun setBackgroundColor(red: Int, green: Int, blue: Int) {
        defaultShowParams.setBackgroundColor(red, green, blue)
    }

    override fun setBackgroundColor(red: Float, green: Float, blue: Float) {
        // Forwards alpha 1f, i.e. a fully opaque background.
        defaultShowParams.setBackgroundColor(red, green, blue, 1f)
    }

    override fun setBackgroundColor(red: Float, green: Float, blue: Float, alpha: Float) {
        defaultShowParams.setBackgroundColor(red, green, blue, alpha)
    }

    override fun setUseWebViewForExternalLinks(useWebViewForExternalLinks: Boolean) {
        this.defaultShowParams.setUseWebViewForExternalLinks(useWebViewForExternalLinks)
    }

    override fun withAdvertising(advertising: Boolean) {
        this.defaultShowParams.withAdvertising(advertising)
    }

    /**
     * Only the defaultShowParams flag is raised; when showAgreement receives explicit params,
     * their own flag decides whether the COPPA flow runs. COPPA setUp is called again with these
     * credentials.
     */
    override fun enableAutomaticCOPPAFlow(appId: String, appSecret: String) {
        defaultShowParams.isAutomaticCOPPAFlowEnabled = true
        MRGSCOPPA.getInstance().setUp(appId, appSecret)
    }

    override fun getAgreementTime(context: Context): Int {
        return complianceCenter.getAgreementTime(context).toInt()
    }

    override fun getAgreedVersion(context: Context): Int {
        return complianceCenter.getAgreedVersion(context)
    }

    fun getAgreement(context: Context): MRGSGDPRAgreement {
        return complianceCenter.getAgreement(context)
    }

    override fun getAcceptedAgreement(context: Context): MRGSGDPRAcceptedAgreement? {
        return complianceCenter.getAcceptedAgreement(context)
    }

    override fun setLocalizationLanguage(language: String?) {
        // Null or empty input resets the language to "en".
        this.localizationLanguage = if (language.isNullOrEmpty()) "en" else language
    }

    /**
     * Built from getLocalizations, dropping entries whose language is empty; an unreadable asset
     * yields an empty list because getLocalizations logs and swallows the error.
     */
    override fun getSupportedLocalizations(context: Context): List<String> {
        val result = ArrayList<String>()
        val localizations = getLocalizations(context)
        for (localization in localizations) {
            val lang = localization.language
            if (lang.isNotEmpty()) {
                result.add(lang)
            }
        }
        return result
    }

    /**
     * Reads and parses the asset on every call. The outer catch covers a missing asset, empty
     * content and text that is not a JSON array, returning what was collected so far; the inner
     * catch skips one bad entry, so an array of three whose second object fails gives two
     * localizations.
     */
    override fun getLocalizations(context: Context): List<MRGSGDPRLocalization> {
        val list = ArrayList<MRGSGDPRLocalization>()
        try {
            val stream = context.assets.open("mrgsgdpr_langs.json")
            val jsonString = MRGSStreamUtils.streamToString(stream)
            // Thrown on purpose to land in the outer catch, so an empty asset produces a log line
            // and an empty list instead of an exception for the caller.
            if (jsonString.isNullOrEmpty()) {
                throw IllegalStateException("Localization json is empty.")
            }
            val array = JSONArray(jsonString)
            for (i in 0 until array.length()) {
                try {
                    list.add(MRGSGDPRLocalization(array.getJSONObject(i)))
                } catch (e: Exception) {
                    Log.e("MRGSGDPR", "Couldn't parse localization, cause: " + e.message, e)
                }
            }
        } catch (e: Exception) {
            Log.e("MRGSGDPR", "Couldn't open localizations: mrgsgdpr_langs.json", e)
        }
        return list
    }

    override fun openLinkInWebView(context: Context, title: String?, url: String) {
        MRGSWebViewActivity.start(context, title, url)
    }

    /**
     * Network first, cache second: the callback receives null only when the update yields no info
     * and no cached info exists. An update error is only logged and never passed to the callback.
     */
    fun checkCompliance(
        context: Context,
        projectId: String,
        callback: Consumer<ComplianceInfo?>
    ) {
        complianceCenter.update(context, projectId) { info, error ->
            var finalInfo = info
            if (error != null) {
                Log.d("MRGSGDPR", "Couldn't get compliance info cause: " + error.message, error)
            }
            // Checked on info, not on error, so a missing result falls back to the cache even when
            // no error was reported.
            if (finalInfo == null) {
                Log.w("MRGSGDPR", "Couldn't get compliance info from the internet. Looking for cache.")
                finalInfo = complianceCenter.getLatestComplianceInfo(context)
                if (finalInfo == null) {
                    Log.w("MRGSGDPR", "Couldn't get compliance info from the cache.")
                }
            }
            Log.d("MRGSGDPR", "#checkCompliance result: $finalInfo")
            callback.accept(finalInfo)
        }
    }

    /**
     * With a null activity or empty project id it logs and returns without calling status, so the
     * caller gets no answer at all. With a null status only the country fetch runs.
     */
    override fun checkIfUserGetsUnderGDPR(
        activity: Activity?,
        projectId: String?,
        status: MRGSGDPRAsyncStatus?
    ) {
        MRGServiceImpl.setAppContext(activity)
        if (activity == null || projectId.isNullOrEmpty()) {
            val errorMessage = "failed, cause: activity - $activity, project - $projectId"
            Log.d("MRGSGDPR", "#checkIfUserGetsUnderGDPR $errorMessage")
            return
        }

        (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl).fetchCountryIfNeeded(activity, projectId)

        if (status != null) {
            checkCompliance(activity, projectId) { info ->
                Log.d("MRGSGDPR", "#checkIfUserGetsUnderGDPR result: $info")
                // Unknown compliance counts as under GDPR: info null gives true, info with
                // isUnderGDPR false gives false. isUnderPIPA is not consulted here, unlike in
                // shouldShowInternal.
                status.onAsyncStatus(info == null || info.isUnderGDPR)
            }
        }
    }

    /**
     * Reports true for any reason other than NONE. Uses the projectId and euOnly passed in, needs
     * no setup and leaves the stored projectId and isEUOnly unchanged.
     */
    override fun shouldShowGDPR(
        activity: Activity,
        projectId: String,
        euOnly: Boolean,
        status: MRGSGDPRAsyncStatus?
    ) {
        MRGServiceImpl.setAppContext(activity)
        (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl).fetchCountryIfNeeded(activity, projectId)

        if (status != null) {
            shouldShowInternal(activity, projectId, euOnly) { reason, agreement ->
                Log.d("MRGSGDPR", "#shouldShowGDPR: reason - $reason, agreement - $agreement")
                status.onAsyncStatus(reason != MRGSGDPRShowReason.NONE)
            }
        }
    }

    /**
     * Uses the project id stored by setup and the isEUOnly set through onlyEU, and hands the
     * reason and agreement to the callback unchanged.
     */
    override fun shouldShowAgreement(
        activity: Activity,
        callback: BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement?>
    ) {
        checkInitialization()

        (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl).fetchCountryIfNeeded(activity, projectId!!)
        shouldShowInternal(activity, projectId!!, isEUOnly, callback)
    }

    /**
     * Decision table. Accepted before: null info gives NONE, a publisher change wins over a
     * version change, so both changed gives PUBLISHER_UPDATE, otherwise NONE. Never accepted:
     * euOnly false gives INITIAL; otherwise null info, GDPR or PIPA gives INITIAL and anything
     * else gives NONE together with a non-null agreement.
     */
    private fun shouldShowInternal(
        context: Context,
        projectId: String,
        euOnly: Boolean,
        callback: BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement?>
    ) {
        checkCompliance(context, projectId) { info ->
            if (this.complianceCenter.hasAgreementAcceptedAtLeastOnce(context)) {
                Log.d("MRGSGDPR", "#shouldShowInternal user has accepted agreement.")

                // Without fresh or cached info no Agreement can be built, so the earlier
                // acceptance is treated as current.
                if (info == null) {
                    callback.accept(MRGSGDPRShowReason.NONE, null)
                    Log.d("MRGSGDPR", "#shouldShowInternal return: NONE")
                    return@checkCompliance
                }

                // In this branch the agreement comes from the compliance info; the never-accepted
                // branch takes it from complianceCenter.getAgreement instead.
                val agreement = Agreement(info)
                when {
                    this.complianceCenter.hasNewPublisher(context) -> {
                        Log.d("MRGSGDPR", "#shouldShowInternal return: PUBLISHER_UPDATE, agreement: $agreement")
                        callback.accept(MRGSGDPRShowReason.PUBLISHER_UPDATE, agreement)
                    }
                    this.complianceCenter.hasNewAgreementVersion(context) -> {
                        callback.accept(MRGSGDPRShowReason.VERSION_UPDATE, agreement)
                        Log.d("MRGSGDPR", "#shouldShowInternal return: VERSION_UPDATE, agreement: $agreement")
                    }
                    else -> {
                        callback.accept(MRGSGDPRShowReason.NONE, null)
                        Log.d("MRGSGDPR", "#shouldShowInternal return: NONE")
                    }
                }
            } else {
                Log.d("MRGSGDPR", "#shouldShowInternal user has never accepted agreements.")

                val agreement = complianceCenter.getAgreement(context)
                if (!euOnly) {
                    Log.d("MRGSGDPR", "#shouldShowInternal with ignore EU return: INITIAL, agreement: $agreement")
                    callback.accept(MRGSGDPRShowReason.INITIAL, agreement)
                    return@checkCompliance
                }

                // Unknown compliance leans toward showing: a null info gives INITIAL, the same as
                // a user under GDPR or PIPA.
                if (info == null || info.isUnderGDPR || info.isUnderPIPA) {
                    Log.d("MRGSGDPR", "#shouldShowInternal under GDPR return: INITIAL, agreement: $agreement")
                    callback.accept(MRGSGDPRShowReason.INITIAL, agreement)
                } else {
                    Log.d("MRGSGDPR", "#shouldShowInternal return: NONE, agreement: $agreement")
                    callback.accept(MRGSGDPRShowReason.NONE, agreement)
                }
            }
        }
    }

    /**
     * Passes an empty filePath; a null activity is reported to the listener with code -1 and
     * nothing is shown.
     */
    override fun showDefaultAgreementAtActivity(activity: Activity?, appId: String) {
        if (activity == null) {
            val errorMessage = "Activity cannot be null"
            Log.e("MRGSGDPR", "showDefaultAgreementAtActivity failed, cause: $errorMessage")
            onShowListener?.onAgreementError(MRGSError(-1, errorMessage))
            return
        }
        MRGServiceImpl.setAppContext(activity)
        showAgreementAtActivity(activity, appId, "")
    }

    /**
     * The COPPA check reads defaultShowParams. This path has no consumer, so a COPPA error reaches
     * only onShowListener.
     */
    override fun showAgreementAtActivity(activity: Activity, appId: String, filePath: String) {
        MRGServiceImpl.setAppContext(activity)
        MRGSThreadUtil.runOnUiThread {
            if (defaultShowParams.isAutomaticCOPPAFlowEnabled) {
                MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity) { result, e ->
                    if (e == null) {
                        Log.d("MRGSGDPR", "Received COPPA result - $result")
                        showAgreementAtActivityInternal(activity, appId, filePath)
                    } else {
                        Log.d("MRGSGDPR", "Received COPPA error - $e")
                        onShowListener?.onAgreementError(e)
                    }
                }
            } else {
                showAgreementAtActivityInternal(activity, appId, filePath)
            }
        }
    }

    /**
     * Overwrites the stored projectId with appId, which later calls then use. Localizations are
     * keyed by language, and a duplicate key keeps the last entry. With "de" selected and absent
     * it falls back to "en"; if "en" is also absent, localization stays null and the later
     * showAgreementInternal picks one with findSuitableLocalization.
     */
    private fun showAgreementAtActivityInternal(
        activity: Activity?,
        appId: String,
        filePath: String?
    ) {
        this.projectId = appId
        if (activity == null) {
            val errorMessage = "Activity cannot be null"
            Log.e("MRGSGDPR", "showDefaultAgreementAtActivity failed, cause: $errorMessage")
            onShowListener?.onAgreementError(MRGSError(-1, errorMessage))
            return
        }

        (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl).fetchCountryIfNeeded(activity, appId)

        val localizations = HashMap<String, MRGSGDPRLocalization>()
        val list = getLocalizations(activity)
        for (localization in list) {
            val lang = localization.language
            localizations[lang] = localization
        }
        var localization = localizations[localizationLanguage]
        if (localization == null) {
            localization = localizations["en"]
        }
        val params = defaultShowParams.copy()
        params.initialAgreementFile = filePath
        params.updateAgreementFile = filePath

        // Example: after setPublisherUpdateFile("pub.xml") with filePath "a.xml", initial and
        // update use a.xml and publisher uses pub.xml; if it was never called, all three use
        // a.xml.
        val file = if (wasPublisherUpdateFileCalled) {
            defaultShowParams.publisherUpdateFile
        } else {
            filePath
        }

        params.publisherUpdateFile = file
        params.localization = localization

        // No consumer is passed, so results from this path reach the caller only through
        // onShowListener.
        showAgreementInternal(activity, params, null)
    }

    override fun showAgreement(activity: Activity) {
        showAgreement(activity, null, null)
    }

    override fun showAgreement(activity: Activity, params: MRGSGDPRShowParams?) {
        showAgreement(activity, params, null)
    }

    override fun showAgreement(activity: Activity, consumer: BiConsumer<MRGSGDRPShowResult, MRGSError>?) {
        showAgreement(activity, null, consumer)
    }

    /**
     * checkInitialization throws on the caller's thread before anything is posted to the UI
     * thread. Explicit params replace defaultShowParams whole rather than being merged, and a
     * COPPA error goes to both the listener and the consumer with a null result.
     */
    override fun showAgreement(
        activity: Activity,
        params: MRGSGDPRShowParams?,
        consumer: BiConsumer<MRGSGDRPShowResult, MRGSError>?
    ) {
        checkInitialization()

        val actualParams = params ?: defaultShowParams
        MRGSThreadUtil.runOnUiThread {
            if (actualParams.isAutomaticCOPPAFlowEnabled) {
                MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity) { result, e ->
                    if (e == null) {
                        Log.d("MRGSGDPR", "Received COPPA result - $result")
                        showAgreementInternal(activity, actualParams, consumer)
                    } else {
                        Log.d("MRGSGDPR", "Received COPPA error - $e")
                        onShowListener?.onAgreementError(e)
                        consumer?.accept(null, e)
                    }
                }
            } else {
                showAgreementInternal(activity, actualParams, consumer)
            }
        }
    }

    /**
     * A NONE reason is reported as a success rather than an error: NO_AGREEMENT_UPDATES if the
     * user accepted before, NOT_COMPLIANT otherwise. Because the shouldShowInternal callback does
     * not carry the compliance info, it is read from the cache afterwards and may be null.
     */
    private fun showAgreementInternal(
        activity: Activity,
        params: MRGSGDPRShowParams,
        consumer: BiConsumer<MRGSGDRPShowResult, MRGSError>? = null,
    ) {
        shouldShowInternal(activity, projectId!!, isEUOnly) { reason, agreement ->
            if (reason == MRGSGDPRShowReason.NONE) {
                val result: ShowResult
                if (complianceCenter.hasAgreementAcceptedAtLeastOnce(activity)) {
                    Log.d("MRGSGDPR", "#showAgreement: No need to show agreement, cause: All up-to-date.")
                    result = ShowResult(MRGSGDRPShowResult.Reason.NO_AGREEMENT_UPDATES)
                } else {
                    Log.d("MRGSGDPR", "#showAgreement: No need to show agreement, cause: User is not under GDPR.")
                    result = ShowResult(MRGSGDRPShowResult.Reason.NOT_COMPLIANT)
                }
                this.onShowListener?.onAgreementAccepted(result)
                consumer?.accept(result, null)
                return@shouldShowInternal
            }

            val compliance = complianceCenter.getLatestComplianceInfo(activity)
            Log.d("MRGSGDPR", "#showAgreement with reason: $reason and compliance: $compliance")
            showAgreementInternal(activity, params, reason, agreement, compliance, consumer)
        }
    }

    /**
     * A null or empty file name from findSuitableXmlFile is reported as error -1 to the listener
     * and consumer. hostName stays null when the service uses its default host and carries the
     * custom host otherwise; publisher becomes "" when info is null.
     */
    private fun showAgreementInternal(
        activity: Activity,
        params: MRGSGDPRShowParams,
        reason: MRGSGDPRShowReason,
        agreement: MRGSGDPRAgreement?,
        info: ComplianceInfo?,
        consumer: BiConsumer<MRGSGDRPShowResult, MRGSError>?
    ) {
        val advertisingAccepted = complianceCenter.isAdvertisingAccepted(activity)
        val fileName = findSuitableXmlFile(params, reason, agreement, advertisingAccepted)
        if (fileName.isNullOrEmpty()) {
            val errorMessage = "File name can't be null or empty: $fileName"
            Log.e("MRGSGDPR", "#showAgreement failed, cause: $errorMessage")
            val error = MRGSError(-1, errorMessage)
            onShowListener?.onAgreementError(error)
            consumer?.accept(null, error)
            return
        }

        var localization = params.localization
        if (localization == null) {
            localization = findSuitableLocalization(getLocalizations(activity))
        }

        val host = (MRGService.getInstance() as MRGServiceImpl).host
        val hostName = if (host.isUsingDefaultHost) {
            null
        } else {
            host.host
        }
        val options = ShowOptions(
            projectId = projectId!!, fileName = fileName,
            publisher = info?.publisher ?: "",
            backgroundColor = params.backgroundColor,
            hostName = hostName,
            isExternalLinksInWebViewAllowed = params.isExternalLinksInWebViewAllowed,
            localization = localization?.let { Localization(it.toJson()) }
        )
        showAgreementInternal(activity, options, info, consumer)
    }

    /**
     * A finishing or destroyed activity is rejected before any event is sent. Any exception in the
     * try block, including one from checkAssets, becomes an error with code -1 for the listener
     * and the consumer.
     */
    private fun showAgreementInternal(
        activity: Activity,
        options: ShowOptions,
        info: ComplianceInfo?,
        consumer: BiConsumer<MRGSGDRPShowResult, MRGSError>?
    ) {
        if (activity.isFinishing || activity.isDestroyed) {
            val errorMessage = "Couldn't attach an agreement window to dying Activity: $activity"
            Log.d("MRGSGDPR", errorMessage)
            val error = MRGSError(-1, errorMessage)
            this.onShowListener?.onAgreementError(error)
            consumer?.accept(null, error)
            return
        }

        try {
            checkAssets(activity, options.fileName)
            val projectId = options.projectId
            // Read once and passed both to the open event and to ShowAgreementCallback, so both
            // receive the same version.
            val agreementVersion: Int = this.complianceCenter.getAgreementVersion(activity)
            val pubHash = info?.publisher
            // The open event is sent before the dialog is shown, so it has already been sent if
            // MRGSGDPRDialog.show then throws.
            eventManager.sendOpenAgreementEvent(projectId, agreementVersion)
            Log.d("MRGSGDPR", "#show dialog with options: $options")
            MRGSGDPRDialog.show(activity, options, ShowAgreementCallback(
                this, activity, agreementVersion, pubHash, info, projectId, consumer))
        } catch (e: Exception) {
            Log.e("MRGSGDPR", "#showAgreement failed, cause: " + e.message, e)
            val errorMessage = "Couldn't showAgreement cause: " + e.message
            val error = MRGSError(-1, errorMessage)
            this.onShowListener?.onAgreementError(error)
            consumer?.accept(null, error)
        }
    }

    /**
     * Needs no setup and stores projectId even when accept is false, in which case nothing is
     * recorded as accepted.
     */
    override fun setUserHasAcceptedAgreement(
        context: Context,
        withAdvertising: Boolean,
        accept: Boolean,
        projectId: String
    ) {
        this.projectId = projectId
        if (accept) {
            complianceCenter.acceptCurrentAgreement(context, projectId, withAdvertising)
        }
    }

    /**
     * Requires setup and accepts the current agreement under the stored project id.
     */
    override fun onAgreementAccepted(context: Context, advertisingAccepted: Boolean) {
        checkInitialization()

        complianceCenter.acceptCurrentAgreement(context, projectId!!, advertisingAccepted)
    }

    /**
     * Resends pending events whether or not a project id is known; the country fetch runs only
     * when the stored id or the app id is available.
     */
    fun onAppStart(activity: Activity) {
        eventManager.resendUnsentEvents()

        val projectId: String? = if (this.projectId.isNullOrEmpty()) {
            MRGSApplication.getInstance().getAppId()
        } else {
            this.projectId
        }
        if (!projectId.isNullOrEmpty()) {
            (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl).fetchCountryIfNeeded(activity, projectId)
        }
    }

    /**
     * Starts a compliance update with the argument 3 and no callback, and only when a project id
     * can be resolved.
     */
    fun onStart(activity: Activity) {
        val projectId: String? = if (this.projectId.isNullOrEmpty()) {
            MRGSApplication.getInstance().getAppId()
        } else {
            this.projectId
        }
        if (!projectId.isNullOrEmpty()) {
            complianceCenter.update(activity, projectId, 3)
        }
    }

    /**
     * True when the stored preference equals 1 or the user is under CCPA; preference 0 and not
     * under CCPA gives false.
     */
    override fun shouldShowCCPAButton(activity: Activity): Boolean {
        val ccpa = MRGSCCPA.getInstance(activity)
        return ccpa.getCCPAUserPreference() == 1 || ccpa.isUnderCCPA
    }

    override fun getCurrentCCPAUserPreference(activity: Activity): Int {
        return MRGSCCPA.getInstance(activity).getCCPAUserPreference()
    }

    override fun setUserChangedCCPAPreferences(activity: Activity, preference: Int) {
        MRGSCCPA.getInstance(activity).setCCPAUserPreference(preference)
    }

    /**
     * CCPA and COPPA are reset only when their instances are the internal implementations.
     * isInitialized, projectId and defaultShowParams are left untouched, so setup stays done after
     * a reset.
     */
    override fun resetModule(context: Context) {
        val ccpa = MRGSCCPA.getInstance()
        if (ccpa is MRGSCCPAImpl) {
            ccpa.reset(context)
        }
        val coppa = MRGSCOPPA.getInstance()
        if (coppa is CoppaImpl) {
            coppa.reset()
        }
        complianceCenter.reset(context)
    }

    /**
     * By the time this runs, eventManager has been initialized, because it is declared above;
     * moving it below this block would pass null into ComplianceCenter.
     */
    init {
        complianceCenter = ComplianceCenter(VersionHandler(), eventManager)
    }
}
