/*
 * Bridges the MRGS analytics layer to the AppsFlyer SDK singleton, holding configuration,
 * attribution results and consent state. init configures the SDK and may arm a main-looper consent
 * timer; start, the two consent callbacks or that timer then reach startAppsflyer, which starts
 * the SDK at most once per instance. Events pass through sendEnrichedEvent, which logs only after
 * the device id is delivered. Attribution and deep-link results that arrive before a listener is
 * attached are cached and replayed when one is set. Cumulative session-time milestones are
 * compared with a persisted last reported total, so a milestone that total has already passed is
 * not sent again.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appsflyer.AFAdRevenueData;
import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.MediationNetwork;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.tracker.Tracker;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public final class AppsFlyerImpl extends MRGSAppsFlyer implements DeepLinkListener {

    /**
     * Session-time milestones in seconds (600, 1800, 3600, 5400 and 10800), compared in
     * trackTotalSession against the cumulative session time and the last reported total.
     */
    private static final long TEN_MINUTES = TimeUnit.MINUTES.toSeconds(10);
    private static final long THIRTY_MINUTES = TimeUnit.MINUTES.toSeconds(30);
    private static final long ONE_HOUR = TimeUnit.HOURS.toSeconds(1);
    private static final long NINETY_MINUTES = TimeUnit.MINUTES.toSeconds(90);
    private static final long THREE_HOURS = TimeUnit.HOURS.toSeconds(3);

    /**
     * Null until init runs; isEnable and most public methods treat null as disabled.
     */
    private MRGSAppsFlyerParams appsFlyerParams;
    /**
     * Latest deep-link result received while this instance was the SDK's deep-link listener;
     * handed to the next listener that is set, then cleared.
     */
    private DeepLinkResult ownDeepLinkResult;
    @Nullable
    private Context context = null;
    /**
     * Read only inside init, so setCollectOaid must be called before init to have any effect.
     */
    private boolean needCollectOaid = false;
    /**
     * True while the SDK has been told to wait for a customer user id; the first later
     * setCustomerUserId call clears it.
     */
    private boolean isStillWaitForCustomerUserId = false;
    /**
     * Guards startAppsflyer so the SDK start call runs once per instance.
     */
    private boolean isAppsflyerStarted = false;

    /**
     * Latest attribution results as JSON or error text, cached so a listener attached later still
     * receives them; each callback overwrites the previous value of its kind.
     */
    private Optional<String> conversionData = Optional.empty();
    private Optional<String> appOpenAttribution = Optional.empty();
    private Optional<String> conversionDataError = Optional.empty();
    private Optional<String> appOpenAttributionError = Optional.empty();
    private Optional<MRGSAppsFlyerConversionListener> conversionListener = Optional.empty();

    /**
     * Pending consent-timeout task on the main looper, or null; non-null means startup is held
     * back until consent arrives or the timeout fires.
     */
    private volatile Runnable runningTCFTimer = null;
    /**
     * Set by the timer task so the consent analytics event can report that startup was forced by
     * the timeout.
     */
    private volatile boolean startedByTimerEnd = false;
    /**
     * Set when consent is first written to an empty cache; startAppsflyer then sends the consent
     * analytics event.
     */
    private boolean needToSendTCFAnalyticsAfterStart = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Persists the consent type and any manual consent; whether it already holds consent decides
     * if init arms the timer.
     */
    final private Storage storage;

    public AppsFlyerImpl() {
        storage = new Storage(MRGService.getAppContext());
    }

    /**
     * Receives SDK attribution callbacks, converts map payloads to JSON through MRGSMap, caches
     * the result and forwards it when a listener is attached.
     */
    private final AppsFlyerConversionListener conversionListenerProxy = new AppsFlyerConversionListener() {
        @Override
        public void onConversionDataSuccess(Map<String, Object> map) {
            final MRGSMap attributes = new MRGSMap();
            attributes.putAll(map);
            conversionData = Optional.ofNullable(attributes.asJsonString());

            if (conversionListener.isPresent() && conversionData.isPresent()) {
                conversionListener.get().onConversionDataSuccess(conversionData.get());
            }
        }

        @Override
        public void onConversionDataFail(String error) {
            conversionDataError = Optional.ofNullable(error);

            if (conversionListener.isPresent() && conversionDataError.isPresent()) {
                conversionListener.get().onConversionDataFail(conversionDataError.get());
            }
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> attributionData) {
            final MRGSMap attributes = new MRGSMap();
            attributes.putAll(attributionData);
            appOpenAttribution = Optional.ofNullable(attributes.asJsonString());

            if (conversionListener.isPresent() && appOpenAttribution.isPresent()) {
                conversionListener.get().onAppOpenAttribution(appOpenAttribution.get());
            }
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
            appOpenAttributionError = Optional.ofNullable(errorMessage);

            if (conversionListener.isPresent() && appOpenAttributionError.isPresent()) {
                conversionListener.get().onAttributionFailure(appOpenAttributionError.get());
            }
        }
    };

    void init(@NonNull Context context,
              @NonNull MRGSAppsFlyerParams params,
              boolean anonymizeUser) {

        this.context = context;
        this.appsFlyerParams = params;

        debug("init");

        AppsFlyerLib.getInstance().setHost("", "appsflyersdk.com");

        final String appsFlyerKey = params.getDevKey();
        checkSendSessionTimeEnabled();
        AppsFlyerLib.getInstance().anonymizeUser(anonymizeUser);
        AppsFlyerLib.getInstance().init(appsFlyerKey, conversionListenerProxy, context.getApplicationContext());

        MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class).initialized();

        if (params.isDebuggable()) {
            AppsFlyerLib.getInstance().setDebugLog(true);
            AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.DEBUG);
        }

        AppsFlyerLib.getInstance().setCollectOaid(needCollectOaid);

        String inviteLink = params.getAppInviteOneLink();
        if (MRGSStringUtils.isNotEmpty(inviteLink)) {
            MRGSLog.d("MRGSAppsFlyer setAppInviteOneLink: " + inviteLink);
            AppsFlyerLib.getInstance().setAppInviteOneLink(inviteLink);
        }

        // isMRGSUserIdEnabled comes from the base class. With it on, the SDK user id is the
        // current MRGS user, a deferred wait for one, or the device id.
        if (isMRGSUserIdEnabled) {
            if (!params.shouldUseDeviceIdAsUserId()) {
                final String customerUserId = MRGSUsers.getInstance().getCurrentUserId();

                // With no current user and waiting off, the SDK gets no customer user id here; a
                // later setCustomerUserId call supplies it.
                if (customerUserId != null) {
                    AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
                } else if (params.getWaitForCustomerUserIdEnabled()) {
                    MRGSLog.d("MRGSAppsFlyer wait customer user Id enabled");
                    isStillWaitForCustomerUserId = true;
                    AppsFlyerLib.getInstance().waitForCustomerUserId(true);
                }

            } else {
                // The device id is applied inside the callback, whenever getOpenUDID delivers it.
                MRGSDevice.getInstance().getOpenUDID(deviceId -> {
                    AppsFlyerLib.getInstance().setCustomerUserId(deviceId);
                    MRGSLog.d("MRGSAppsFlyer.init setCustomerUserId: " + deviceId);
                });
            }
        }

        if (params.isUnifiedDeepLinkingEnabled()) {
            // Registers this instance so a result arriving before the app sets its own listener is
            // held in ownDeepLinkResult.
            setDeepLinkListener(this);
        }
        long timeout = params.getWaitForTCF();
        // The timer is skipped when the timeout is zero or negative, or when consent was already
        // cached, in which case start can proceed at once.
        if (timeout > 0 && !storage.hasTcfCache()) {
            startTCFTimer(timeout);
        }
    }

    boolean isEnable() {
        return appsFlyerParams != null;
    }

    private void debug(String message) {
        if (appsFlyerParams != null && appsFlyerParams.isDebuggable()) {
            Log.d(TAG, message);
        }
    }

    boolean isForwardMetricsEnabled() {
        return appsFlyerParams != null && appsFlyerParams.isForwardMetricsEnabled();
    }

    boolean isForwardPaymentsEnabled() {
        return appsFlyerParams != null && appsFlyerParams.isForwardPaymentsEnabled();
    }

    /**
     * Does nothing while the consent timer is pending; the consent callbacks or the timer start
     * the SDK instead.
     */
    void start(@NonNull Activity activity) {
        if (isEnable() && runningTCFTimer == null) {
            startAppsflyer(activity);
        }
    }

    private void startAppsflyer(@NonNull Context context) {
        if (!isEnable() || isAppsflyerStarted) {
            return;
        }
        isAppsflyerStarted = true;

        // Cached consent is applied before the SDK start call, and only when a TCF wait is
        // configured.
        if (appsFlyerParams.getWaitForTCF() > 0) {
            setConsentFromCacheIfExist();
        }

        // The consent path passes the init context, so the current activity is used instead when
        // one is available; otherwise the given context is used as is.
        if (!(context instanceof Activity)) {
            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity != null) {
                context = activity;
            }
        }
        MRGSLog.d(TAG + " AppsFlyer is started: " + context);
        AppsFlyerLib.getInstance().start(context);

        MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class).start();
        // The consent event is sent only after the SDK start call, since sendTCFAnalytics also
        // logs it through AppsFlyer.
        if (needToSendTCFAnalyticsAfterStart) {
            sendTCFAnalytics();
        }
    }

    /**
     * Identify the user with a unique ID
     *
     * @return AppsFlyer ID, or an empty string if unavailable
     */
    @Override
    @NonNull
    public String getAppsFlyerId() {
        if (isEnable()) {
            final String deviceId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            return deviceId != null ? deviceId : "";
        } else {
            MRGSLog.d("MRGSAppsFlyer cannot get AppsFlyerID cause: MRGSAppsFlyer is disabled by config");
        }
        return "";
    }

    /**
     * Identify the user with a unique ID
     *
     * @return customer user ID, or an empty string if unavailable
     */
    @Override
    @NonNull
    public String getCustomerUserId() {
        final String customerUserId;
        if (isEnable()) {
            // Reads the id back from the SDK's properties under the AppUserId key, so it reflects
            // what was last given to the SDK rather than the current MRGS user.
            customerUserId = AppsFlyerProperties.getInstance().getString("AppUserId");
        } else {
            customerUserId = null;
            MRGSLog.d("MRGSAppsFlyer cannot getCustomerUserId: MRGSAppsFlyer is disabled by config");
        }
        return customerUserId == null ? "" : customerUserId;
    }

    /**
     * Set conversion listener to receive attribution data
     *
     * @param listener delegate for attribution events
     */
    @Override
    public void setConversionListener(@NonNull MRGSAppsFlyerConversionListener listener) {
        conversionListener = Optional.of(listener);
        // Replays cached results at once in a fixed order (success, failure, app-open attribution,
        // attribution failure) whatever their arrival order; the cache is kept, so each new
        // listener gets them again.
        sendConversionDataIfNeeded(listener);
    }

    private void sendConversionDataIfNeeded(MRGSAppsFlyerConversionListener listener) {
        if (listener != null) {
            if (conversionData.isPresent()) {
                listener.onConversionDataSuccess(conversionData.get());
            }
            if (conversionDataError.isPresent()) {
                listener.onConversionDataFail(conversionDataError.get());
            }
            if (appOpenAttribution.isPresent()) {
                listener.onAppOpenAttribution(appOpenAttribution.get());
            }
            if (appOpenAttributionError.isPresent()) {
                listener.onAttributionFailure(appOpenAttributionError.get());
            }
        }
    }

    void sendPurchase(@NonNull String productId,
                      @NonNull String transactionId,
                      @NonNull String currency,
                      int quantity,
                      double price) {
        if (isEnable()) {
            debug("sendPurchase: " + price + " " + currency);

            final Map<String, Object> params = new TreeMap<>();
            params.put("af_content_id", productId);
            params.put("af_order_id", transactionId);
            params.put("af_currency", currency);
            params.put("af_quantity", quantity);
            params.put("af_revenue", price);
            // The currency is also set on the SDK instance before the event is queued; af_revenue
            // carries the price as a double.
            AppsFlyerLib.getInstance().setCurrencyCode(currency);
            sendEnrichedEvent("af_purchase", params);
        }
    }

    /**
     * Logs ad revenue with AppsFlyer once it is started, when metrics forwarding is on. A mediation
     * network AppsFlyer has no type for is a custom mediation.
     */
    public void sendAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork,
                              @NonNull String currencyCode, double revenue, Map<String, String> params) {
        // Checks that startAppsflyer has run, not just init, so revenue reported during the
        // consent wait is dropped.
        if (!isAppsflyerStarted || !isForwardMetricsEnabled()) {
            return;
        }
        MediationNetwork network = MediationNetwork.CUSTOM_MEDIATION;
        // Matches the name case-insensitively against each enum value string; the loop does not
        // break, so the last match wins, and no match keeps CUSTOM_MEDIATION.
        for (MediationNetwork known : MediationNetwork.values()) {
            if (known.getValue().equalsIgnoreCase(mediationNetwork)) {
                network = known;
            }
        }
        final AFAdRevenueData data = new AFAdRevenueData(monetizationNetwork, network, currencyCode, revenue);
        // The extra parameters are copied into a HashMap for the SDK; null stays null.
        AppsFlyerLib.getInstance().logAdRevenue(data, params != null ? new HashMap<>(params) : null);
        debug("sendAdRevenue " + data + " " + params);
    }

    void sendTrial(@NonNull TrialEvent trialEvent) {
        // Logged directly with the event's own map, without device or user id enrichment.
        AppsFlyerLib.getInstance().logEvent(context, "af_start_trial", trialEvent.toMap());
        debug("sendTrial " + " " + trialEvent);
    }

    void sendSubscription(@NonNull SubscriptionEvent subscriptionEvent) {
        AppsFlyerLib.getInstance().logEvent(context, "af_subscribe", subscriptionEvent.toMap());
        debug("sendSubscription " + " " + subscriptionEvent);
    }

    @Override
    public void sendEvent(@NonNull String name, String values) {
        if (isEnable()) {
            // The JSON text is parsed into a map and sent through the map overload.
            sendEvent(name, MRGSJson.mapWithString(values));
        }
    }

    @Override
    /** Send event to AppsFlyer */
    public void sendEvent(@NonNull String name, Map params) {
        if (isEnable()) {
            debug("sendEvent " + name + " = " + params);
            //noinspection unchecked
            sendEnrichedEvent(name, (Map<String, Object>) params);
        }
    }

    @Override
    public void setDeepLinkListener(DeepLinkListener listener) {
        // Subscribes the listener with the SDK, then hands it any result this instance caught
        // earlier; that result is delivered once and cleared.
        AppsFlyerLib.getInstance().subscribeForDeepLink(listener);
        if (ownDeepLinkResult != null) {
            listener.onDeepLinking(ownDeepLinkResult);
            ownDeepLinkResult = null;
        }
    }

    /**
     * Enrichment happens after the device id is known, on a copy of the caller's map. The
     * purchase map leaves with 7 keys, or 6 when there is no user id.
     */
    private void sendEnrichedEvent(@NonNull String eventName, Map<String, Object> params) {
        // The user id is read when the callback runs, not when the event was requested.
        // mrgs_device_id and mrgs_user_id overwrite caller values of the same name, and an empty
        // user id is left out.
        MRGSDevice.getInstance().getOpenUDID(deviceId -> {
            final Map<String, Object> enrichedParams = (params != null) ? new HashMap<>(params) : new HashMap<>();
            enrichedParams.put("mrgs_device_id", deviceId);

            String userId = MRGSUsers.getInstance().getCurrentUserId();
            if (MRGSStringUtils.isNotEmpty(userId)) {
                enrichedParams.put("mrgs_user_id", userId);
            }

            AppsFlyerLib.getInstance().logEvent(context, eventName, enrichedParams);
        });
    }

    /**
     * When use this property, AF User ID provided by MRGS
     * If this property not set, Apps Flyer's User ID will be used
     *
     * @param customerUserId MRGS user Id
     */
    public void setCustomerUserId(@NonNull String customerUserId) {
        // This does nothing before init (init reads the current user itself), when the device id
        // is used as the user id, or when MRGS user ids are off.
        if (isEnable() && isMRGSUserIdEnabled && !appsFlyerParams.shouldUseDeviceIdAsUserId()) {
            MRGSLog.d("MRGSAppsFlyer set customer user Id: " + customerUserId);
            // Only the first call after a wait uses setCustomerIdAndLogSession; later calls just
            // update the id.
            if (isStillWaitForCustomerUserId) {
                isStillWaitForCustomerUserId = false;
                // AppsFlyer is waiting for the customer user id, so set it and log the session
                AppsFlyerLib.getInstance().setCustomerIdAndLogSession(customerUserId, MRGService.getAppContext());
            } else {
                AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
            }
        }
    }

    void setCollectOaid(boolean collectOaid) {
        this.needCollectOaid = collectOaid;
    }

    /**
     * Enables session-time reporting only when neither the legacy total under allSessionKey nor a
     * last reported total is stored; nothing here turns the flag off again.
     */
    private void checkSendSessionTimeEnabled() {
        if (loadTotalSessionTime() == 0 && getLastReportedTime() == 0) {
            setSendSessionTimeEnabled();
        }
    }

    void trackTotalSession() {
        if (!isEnable()) {
            MRGSLog.d("MRGSAppsFlyer track total session skipped, case: MRGSAnalytics wasn't initialised.");
            return;
        }
        if (!isSendSessionTimeEnabled()) {
            MRGSLog.d("MRGSAppsFlyer sending session time is disabled.");
            return;
        }

        // Each milestone fires when the total has reached it and the stored last value had not,
        // and several can fire in one call. Example: total 4000 s and last 1500 s sends the 30 and
        // 60 minute events, skips 10 (already passed) and 90 and 180 (not reached), then stores
        // 4000.
        long totalSessionTime = ((MRGSApplicationImpl)MRGSApplication.getInstance()).getTotalSessionTime();
        MRGSLog.d(String.format(Locale.ENGLISH, "Received cumulative session time AppsFlyer - %d min. Last reported - %d min.",
                totalSessionTime / 60, getLastReportedTime() / 60));
        if (totalSessionTime >= TEN_MINUTES && getLastReportedTime() < TEN_MINUTES) {
            sendEvent("mrgs_cumulative_session_time_10min", (Map) null);
        }
        if (totalSessionTime >= THIRTY_MINUTES && getLastReportedTime() < THIRTY_MINUTES) {
            sendEvent("mrgs_cumulative_session_time_30min", (Map) null);
        }
        if (totalSessionTime >= ONE_HOUR && getLastReportedTime() < ONE_HOUR) {
            sendEvent("mrgs_cumulative_session_time_60min", (Map) null);
        }
        if (totalSessionTime >= NINETY_MINUTES && getLastReportedTime() < NINETY_MINUTES) {
            sendEvent("mrgs_cumulative_session_time_90min", (Map) null);
        }
        if (totalSessionTime >= THREE_HOURS && getLastReportedTime() < THREE_HOURS) {
            sendEvent("mrgs_cumulative_session_time_180min", (Map) null);
        }
        // Stored even when no milestone fired, so the next call compares against this total.
        setLastReportedTime(totalSessionTime);
    }

    /**
     * Legacy total, read only to decide whether reporting may be enabled.
     */
    private long loadTotalSessionTime() {
        // Old key from MRGSUserDefaults
        final String KEY_APPSFLYER_SESSIONS_MILLIS = "allSessionKey";
        return MRGS.getUserDefaults(KEY_APPSFLYER_SESSIONS_MILLIS, 0);
    }

    private long getLastReportedTime() {
        final String KEY_MRGS_ANALYTICS_LAST_REPORTED_TOTAL_TIME = "mrgs.analytics.last_reported_total_session_time";
        return MRGS.getUserDefaults(KEY_MRGS_ANALYTICS_LAST_REPORTED_TOTAL_TIME, 0L);
    }

    // Store last reported total session time
    private void setLastReportedTime(long lastReportedTime) {
        final String KEY_MRGS_ANALYTICS_LAST_REPORTED_TOTAL_TIME = "mrgs.analytics.last_reported_total_session_time";
        MRGS.setUserDefaults(KEY_MRGS_ANALYTICS_LAST_REPORTED_TOTAL_TIME, lastReportedTime);
    }

    private void setSendSessionTimeEnabled() {
        // Same preference file and key as isSendSessionTimeEnabled, where the flag defaults to
        // false when absent.
        final MRGSSharedPreferences sharedPreferences = MRGSSharedPreferences.newInstance("mrgservice.comon.analytics_shared_preferences");
        sharedPreferences.edit().putBoolean("allow_send_session_time_to_user", true).apply();
    }

    private boolean isSendSessionTimeEnabled() {
        final MRGSSharedPreferences sharedPreferences = MRGSSharedPreferences.newInstance("mrgservice.comon.analytics_shared_preferences");
        return sharedPreferences.getBoolean("allow_send_session_time_to_user", false);
    }

    @Override
    public void onDeepLinking(@NonNull DeepLinkResult deepLinkResult) {
        // Keeps only the latest result; an earlier one not yet handed over is replaced.
        ownDeepLinkResult =  deepLinkResult;
        MRGSLog.vp("DeepLink set own result");
    }


    //--//--//--//--//--//-- Google EU Consent Policy stuff --//--//--//--//--//--//--//--//

    @Override
    public void onCMPConsentCollectionFinished() {
        // Records automatic consent even before init, so a later init sees the cache and skips the
        // timer. A pending timer is cancelled and the SDK started; if no timer is pending, only
        // the cache changes.
        MRGSLog.d(TAG + " Setting automatic TCF");
        if (!storage.hasTcfCache()) {
            needToSendTCFAnalyticsAfterStart = true;
        }
        storage.write(TCFType.AUTOMATIC);
        if (!isEnable()) {
            MRGSLog.d(TAG + " MRGSAnalytics wasn't initialized yet.");
            return;
        }
        if (runningTCFTimer != null) {
            //Start apps flyer, if it is still waiting for consent
            MRGSLog.d(TAG + " Start AppsFlyer from automatic TCF");
            stopTCFTimer();
            startAppsflyer(context);
        }
    }

    @Override
    public void setConsentData(@NonNull AppsFlyerConsent consent) {
        // Same flow for manual consent; the timer task also calls this with a GDPR consent that
        // denies both data usage and ads personalisation.
        Preconditions.checkNotNull(consent, "AppsFlyerConsent cannot be null.");
        MRGSLog.d(TAG + " consent was set: " + consent);

        // Only a first write to an empty cache schedules the consent event.
        if (!storage.hasTcfCache()) {
            needToSendTCFAnalyticsAfterStart = true;
        }
        storage.write(TCFType.MANUAL, consent);
        if (!isEnable()) {
            MRGSLog.d(TAG + " MRGSAnalytics wasn't initialized yet.");
            return;
        }
        if (runningTCFTimer != null) {
            //Start apps flyer, if it is still waiting for consent
            MRGSLog.d(TAG + "Start apps flyer from set consent");
            stopTCFTimer();
            startAppsflyer(context);
        }
    }

    private void setConsentFromCacheIfExist() {
        // Null means no consent was ever stored, so the SDK is given none.
        final TCFType tcf = storage.readTCFType();
        if (tcf == null) {
            return;
        }
        if (tcf == TCFType.AUTOMATIC) {
            MRGSLog.d(TAG + " Set automatic TCF consent from cache");
            AppsFlyerLib.getInstance().enableTCFDataCollection(true);
        } else if (tcf == TCFType.MANUAL) {
            final AppsFlyerConsent consent = storage.readConsent();
            final AppsFlyerConsent consentToSet;
            // A manual type with no readable consent is applied as a non-GDPR user.
            if (consent == null) {
                MRGSLog.d(TAG + " Cached consent is null, set consent as nonGDPR");
                consentToSet = AppsFlyerConsent.forNonGDPRUser();
            } else {
                consentToSet = consent;
            }
            MRGSLog.d(TAG + " Set manual TCF consent: " + consentToSet);
            AppsFlyerLib.getInstance().setConsentData(consentToSet);
        }
    }

    private void startTCFTimer(long timeoutSec) {
        MRGSLog.d(TAG + " TCF timer started");
        // Cancels any earlier task, so at most one is pending.
        stopTCFTimer();
        // On timeout the task falls back to a GDPR consent denying data usage and ads
        // personalisation, which also starts the SDK through setConsentData.
        runningTCFTimer = () -> {
            MRGSLog.d(TAG + " TCF timer ended");
            startedByTimerEnd = true;
            setConsentData(AppsFlyerConsent.forGDPRUser(false,false));
        };
        // The timeout is in seconds; for example, waitForTCF 5 posts the task 5000 ms later.
        handler.postDelayed(runningTCFTimer, timeoutSec * 1000L);
    }

    private void stopTCFTimer() {
        if (runningTCFTimer != null) {
            handler.removeCallbacks(runningTCFTimer);
            // Clearing the field is what lets start and the consent callbacks see that no wait is
            // in progress.
            runningTCFTimer = null;
            MRGSLog.d(TAG + " TCF timer stopped");
        }
    }

    private void sendTCFAnalytics() {
        final TCFType tcf = storage.readTCFType();
        if (tcf == null) {
            return;
        }
        final Map<String, Object> eventValues = new HashMap<>();
        if (startedByTimerEnd) {
            eventValues.put("startedByTimer", "true");
        }
        if (tcf == TCFType.AUTOMATIC) {
            // Automatic consent reports the TCF string read through the context.
            eventValues.put("tcfString", MRGS.getTCFString(context));
        } else if (tcf == TCFType.MANUAL) {
            final AppsFlyerConsent consent = storage.readConsent();
            final AppsFlyerConsent consentToSet;
            if (consent == null) {
                consentToSet = AppsFlyerConsent.forNonGDPRUser();
            } else {
                consentToSet = consent;
            }
            Boolean dataUsage = consentToSet.getHasConsentForDataUsage();
            Boolean adsPersonalization = consentToSet.getHasConsentForAdsPersonalization();
            eventValues.put("isUserSubjectToGDPR", consentToSet.isUserSubjectToGDPR());
            // Null consent flags are reported as false.
            eventValues.put("dataUsage", dataUsage != null ? dataUsage : false);
            eventValues.put("adsPersonalization", adsPersonalization != null ? adsPersonalization : false);
        }
        // The same event goes to the MRGS tracker and, through sendEvent, to AppsFlyer with device
        // and user id enrichment.
        Tracker.getInstance().trackEvent("af_dma_start", eventValues);
        sendEvent("af_dma_start", eventValues);
    }
}
