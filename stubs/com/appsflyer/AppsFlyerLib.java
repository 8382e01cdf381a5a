// Stand-in for the AppsFlyer attribution SDK (com.appsflyer.AppsFlyerLib): the members the SDK code calls.
// It records started sessions, logged events with their values, logged ad revenue, the customer user id (under "AppUserId"
// in AppsFlyerProperties) and the consent, and on start answers the conversion data and deep link that
// a run sets up with the setUp* methods.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {
    /** One logged in-app event. */
    public static final class LoggedEvent {
        public final String name;
        public final Map<String, Object> values;

        LoggedEvent(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            return name + "=" + values;
        }
    }

    /** One logged ad revenue with its additional parameters. */
    public static final class LoggedAdRevenue {
        public final AFAdRevenueData data;
        public final Map<String, Object> params;

        LoggedAdRevenue(AFAdRevenueData data, Map<String, Object> params) {
            this.data = data;
            this.params = params;
        }
    }

    private static AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private DeepLinkListener deepLinkListener;
    private Context appContext;
    private String uid;
    private boolean waitForCustomerUserId;
    private boolean sessionPending;
    private int sessions;
    private String currencyCode;
    private AppsFlyerConsent consent;
    private boolean tcfDataCollection;
    private final List<LoggedEvent> events = Collections.synchronizedList(new ArrayList<>());
    private final List<LoggedAdRevenue> adRevenues = Collections.synchronizedList(new ArrayList<>());

    private Map<String, Object> conversionData;
    private DeepLinkResult deepLink;

    public static synchronized AppsFlyerLib getInstance() {
        return instance;
    }

    /** Forgets everything a run recorded or set up (a fresh install). */
    public static synchronized void reset() {
        instance = new AppsFlyerLib();
        AppsFlyerProperties.getInstance().set(AppsFlyerProperties.APP_USER_ID, null);
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        appContext = context == null ? null : context.getApplicationContext();
        return this;
    }

    /**
     * This setter and the ones below it, up to setAppInviteOneLink, ignore their arguments. In
     * AppsFlyer they set the server host, anonymise the user, turn on logging, collect the OAID
     * and set the OneLink template.
     */
    public void setHost(String hostPrefix, String hostName) {
    }

    public void anonymizeUser(boolean anonymize) {
    }

    public void setDebugLog(boolean debug) {
    }

    public void setLogLevel(AFLogger.LogLevel level) {
    }

    public void setCollectOaid(boolean collect) {
    }

    public void setAppInviteOneLink(String oneLinkId) {
    }

    public void setCurrencyCode(String code) {
        currencyCode = code;
    }

    public void setCustomerUserId(String id) {
        AppsFlyerProperties.getInstance().set(AppsFlyerProperties.APP_USER_ID, id);
    }

    /** While waiting, start() logs no session until setCustomerIdAndLogSession gives the id. */
    public void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
    }

    public void setCustomerIdAndLogSession(String id, Context context) {
        setCustomerUserId(id);
        waitForCustomerUserId = false;
        if (sessionPending) {
            sessionPending = false;
            logSession();
        }
    }

    public void start(Context context) {
        if (devKey == null || devKey.isEmpty()) {
            return;
        }
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }
        if (waitForCustomerUserId) {
            sessionPending = true;
            return;
        }
        logSession();
    }

    private void logSession() {
        sessions++;
        // The conversion data and the deep link are delivered synchronously inside start or
        // setCustomerIdAndLogSession, on the caller's thread, and onConversionDataFail is never
        // called. AppsFlyer delivers both asynchronously after its servers answer.
        if (conversionListener != null && conversionData != null) {
            conversionListener.onConversionDataSuccess(new HashMap<>(conversionData));
        }
        if (deepLink != null && deepLinkListener != null) {
            deepLinkListener.onDeepLinking(deepLink);
        }
    }

    /** The install id: made once per install and kept in the app's preferences. */
    public synchronized String getAppsFlyerUID(Context context) {
        if (uid != null) {
            return uid;
        }
        final Context ctx = context != null ? context : appContext;
        final SharedPreferences prefs = ctx == null ? null : ctx.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        uid = prefs == null ? null : prefs.getString("AF_INSTALLATION", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
            if (prefs != null) {
                prefs.edit().putString("AF_INSTALLATION", uid).apply();
            }
        }
        return uid;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // The event is only recorded in memory, whether or not a session has started, while
        // AppsFlyer sends events to its servers.
        events.add(new LoggedEvent(eventName, eventValues == null ? null : new HashMap<>(eventValues)));
    }

    public void logAdRevenue(AFAdRevenueData adRevenueData, Map<String, Object> additionalParameters) {
        adRevenues.add(new LoggedAdRevenue(adRevenueData, additionalParameters == null ? null : new HashMap<>(additionalParameters)));
    }

    /** Only the last subscribed listener gets unified deep links. */
    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    public void enableTCFDataCollection(boolean enable) {
        tcfDataCollection = enable;
    }

    public void setConsentData(AppsFlyerConsent consentData) {
        consent = consentData;
    }

    // ---- what a run sets up and reads back ----

    public void setUpConversionData(Map<String, Object> data) {
        conversionData = data;
    }

    public void setUpDeepLink(DeepLinkResult result) {
        deepLink = result;
    }

    public String getDevKey() {
        return devKey;
    }

    public int getSessionCount() {
        return sessions;
    }

    public List<LoggedEvent> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public List<LoggedAdRevenue> getLoggedAdRevenues() {
        synchronized (adRevenues) {
            return new ArrayList<>(adRevenues);
        }
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public AppsFlyerConsent getConsentData() {
        return consent;
    }

    public boolean isTCFDataCollectionEnabled() {
        return tcfDataCollection;
    }
}
