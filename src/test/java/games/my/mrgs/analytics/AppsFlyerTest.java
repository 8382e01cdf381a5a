/*
 * Checks how the SDK's AppsFlyer integration drives AppsFlyerLib. Each test resets that library
 * and the analytics singleton and starts the SDK with chosen MRGSAppsFlyerParams. It then creates
 * activities to trigger the session start and reads back the dev key, session count, consent data,
 * logged events and ad revenues the library recorded. The start can be held by a TCF timer, a
 * consent signal or a user login. Payments arrive through billing against PlayStore or through
 * PaymentCheck.send, and ad revenue through MRGSTracker. events and awaitEvent filter the event
 * log by name, and settle gives background sends time to finish before an absence is counted.
 */
package games.my.mrgs.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.MediationNetwork;
import com.appsflyer.deeplink.DeepLinkResult;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.analytics.internal.PaymentCheck;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.tracker.MRGSTracker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {

    @Before
    public void setUp() throws Exception {
        // The library is reset before each test so that session counts and logs start from zero.
        AppsFlyerLib.reset();
    }

    private static MRGSAppsFlyer start(MRGSAppsFlyerParams params) throws Exception {
        // TestSdk.reset does not clear MRGSAnalytics, so its instance is nulled here so that the
        // new params take effect.
        TestSdk.setStatic(MRGSAnalytics.class, "instance", null);
        TestSdk.start(params);
        return MRGSAnalytics.getInstance().getAppsFlyer();
    }

    private static ActivityController<Activity> activity() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    private static AppsFlyerLib lib() {
        return AppsFlyerLib.getInstance();
    }

    private static Map<String, Object> awaitEvent(String name) throws InterruptedException {
        // Returns only the first match, after waiting up to the idleUntil limit; with no match,
        // get(0) throws.
        TestSdk.idleUntil(() -> events(name).size() > 0);
        return events(name).get(0);
    }

    private static List<Map<String, Object>> events(String name) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (AppsFlyerLib.LoggedEvent event : lib().getLoggedEvents()) {
            if (event.name.equals(name)) {
                found.add(event.values);
            }
        }
        return found;
    }

    @Test
    public void startsWithTheDevKeyOnTheFirstActivityOnce() throws Exception {
        start(MRGSAppsFlyerParams.init("dev-key"));
        // No activity exists yet, so no session has started.
        assertEquals(0, lib().getSessionCount());

        activity();
        // The second activity must not start another session, so the count stays at 1.
        activity();
        assertEquals("dev-key", lib().getDevKey());
        assertEquals(1, lib().getSessionCount());
    }

    @Test
    public void tcfWaitHoldsTheStartUntilTheTimerEnds() throws Exception {
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        // The test treats 5 as the five seconds of looper time below that release the start.
        params.setWaitForTCF(5);
        start(params);
        activity();
        assertEquals(0, lib().getSessionCount());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, lib().getSessionCount());
        // A start released by the timer marks the user as subject to GDPR with no consent for data
        // use, and logs af_dma_start with startedByTimer "true".
        assertTrue(lib().getConsentData().isUserSubjectToGDPR());
        assertEquals(false, lib().getConsentData().getHasConsentForDataUsage());
        assertEquals("true", awaitEvent("af_dma_start").get("startedByTimer"));
    }

    @Test
    public void idsComeFromAppsFlyerAndTheLoggedInUser() throws Exception {
        MRGSAppsFlyer appsFlyer = start(MRGSAppsFlyerParams.init("dev-key"));
        activity();
        assertEquals(lib().getAppsFlyerUID(TestSdk.context()), appsFlyer.getAppsFlyerId());
        // The UID is non-empty, while the customer id reads as the empty string until a user is
        // set.
        assertNotEquals("", appsFlyer.getAppsFlyerId());
        assertEquals("", appsFlyer.getCustomerUserId());

        MRGSUsers.getInstance().setUserId("player-af");
        // The customer id follows the user id set through MRGSUsers.
        assertEquals("player-af", appsFlyer.getCustomerUserId());
    }

    @Test
    public void waitingForTheUserHoldsTheFirstSessionUntilLogin() throws Exception {
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        params.setWaitForCustomerUserIdEnabled(true);
        start(params);
        activity();
        assertEquals(0, lib().getSessionCount());

        // The login alone releases the held first session; there is no looper idle in between.
        MRGSUsers.getInstance().setUserId("player-late");
        assertEquals(1, lib().getSessionCount());
        assertEquals("player-late", MRGSAnalytics.getInstance().getAppsFlyer().getCustomerUserId());
    }

    @Test
    public void eventsArriveWithTheDeviceAndUserIds() throws Exception {
        MRGSAppsFlyer appsFlyer = start(MRGSAppsFlyerParams.init("dev-key"));
        MRGSUsers.getInstance().setUserId("player-ev");
        Map<String, Object> shop = new HashMap<>();
        shop.put("item", "sword");

        // One event goes in as a JSON string and one as a map; the JSON level comes out as the
        // Integer 3.
        appsFlyer.sendEvent("level_up", "{\"level\":3}");
        appsFlyer.sendEvent("shop", shop);

        Map<String, Object> level = awaitEvent("level_up");
        assertEquals(3, level.get("level"));
        // The SDK adds mrgs_device_id and mrgs_user_id to each event.
        assertEquals(TestSdk.deviceId(), level.get("mrgs_device_id"));
        assertEquals("player-ev", level.get("mrgs_user_id"));
        assertEquals("sword", awaitEvent("shop").get("item"));
        // The caller's map still has its single entry, so the ids were not added to shop.
        assertEquals(1, shop.size());
    }

    @Test
    public void conversionDataReachesLiveAndLateListeners() throws Exception {
        Map<String, Object> conversion = new HashMap<>();
        conversion.put("campaign", "spring");
        // The conversion data is set up on the library before the start, so it arrives when the
        // session starts.
        lib().setUpConversionData(conversion);
        MRGSAppsFlyer appsFlyer = start(MRGSAppsFlyerParams.init("dev-key"));
        AtomicReference<String> live = new AtomicReference<>();
        AtomicReference<String> late = new AtomicReference<>();

        appsFlyer.setConversionListener(listener(live));
        activity();
        // Set after the data has arrived, this listener must still receive the same string.
        appsFlyer.setConversionListener(listener(late));
        assertTrue(live.get().contains("\"campaign\":\"spring\""));
        assertEquals(live.get(), late.get());
    }

    @Test
    public void deepLinkIsKeptForTheFirstListenerSetLater() throws Exception {
        DeepLinkResult link = new DeepLinkResult("sword");
        lib().setUpDeepLink(link);
        MRGSAppsFlyer appsFlyer = start(MRGSAppsFlyerParams.init("dev-key"));
        activity();
        AtomicReference<DeepLinkResult> first = new AtomicReference<>();
        AtomicReference<DeepLinkResult> second = new AtomicReference<>();

        // Only the first listener receives the stored deep link; the second gets nothing.
        appsFlyer.setDeepLinkListener(first::set);
        appsFlyer.setDeepLinkListener(second::set);
        assertSame(link, first.get());
        assertNull(second.get());
    }

    @Test
    public void cmpConsentEndsTheWaitWithTheTcfString() throws Exception {
        // The TCF string is stored under IABTCF_TCString in the default shared preferences before
        // the start; af_dma_start must report it.
        PreferenceManager.getDefaultSharedPreferences(TestSdk.context()).edit().putString("IABTCF_TCString", "CPtcf").apply();
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        params.setWaitForTCF(30);
        start(params);
        activity();

        // As Didomi reaches it: by reflection on the runtime classes.
        Object analytics = Class.forName("games.my.mrgs.analytics.MRGSAnalytics").getMethod("getInstance").invoke(null);
        Object appsFlyer = analytics.getClass().getMethod("getAppsFlyer").invoke(analytics);
        // The classes and methods are looked up by name, so renaming getInstance, getAppsFlyer or
        // onCMPConsentCollectionFinished breaks this test.
        appsFlyer.getClass().getMethod("onCMPConsentCollectionFinished").invoke(appsFlyer);

        // The consent signal ends the 30-second wait at once and turns on TCF data collection.
        assertEquals(1, lib().getSessionCount());
        assertTrue(lib().isTCFDataCollectionEnabled());
        assertEquals("CPtcf", awaitEvent("af_dma_start").get("tcfString"));
    }

    @Test
    public void manualConsentIsKeptForTheNextLaunch() throws Exception {
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        params.setWaitForTCF(30);
        // Manual consent set before the first activity releases the TCF wait, so the session
        // starts without the timer.
        start(params).setConsentData(AppsFlyerConsent.forGDPRUser(true, false));
        activity();
        assertEquals(1, lib().getSessionCount());

        // Only the library is reset, so the second start must find the earlier consent, start
        // without waiting, and carry the same two flags.
        AppsFlyerLib.reset();
        start(params);
        activity();
        assertEquals(1, lib().getSessionCount());
        assertEquals(true, lib().getConsentData().getHasConsentForDataUsage());
        assertEquals(false, lib().getConsentData().getHasConsentForAdsPersonalization());
    }

    @Test
    public void paidGooglePurchaseArrivesOnceAndRestoreIsNotResent() throws Exception {
        // The billing singleton and PlayStore are cleared so that products and purchases from
        // other tests do not show up.
        TestSdk.setStatic(MRGSBilling.class, "instance", null);
        PlayStore.reset();
        start(MRGSAppsFlyerParams.init("dev-key"));
        MRGSUsers.getInstance().setUserId("player-pay");
        activity();
        // Prices are in micros, so 990000 is 0.99 EUR, the af_revenue asserted below.
        PlayStore.addProduct("gems", BillingClient.ProductType.INAPP, "Gems", 990000, "EUR");
        PlayStore.addProduct("pass", BillingClient.ProductType.INAPP, "Pass", 4990000, "EUR");
        MRGSBilling billing = MRGSBilling.getInstance();
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest().add("gems", "cons").add("pass", "noncons"));
        TestSdk.idleUntil(() -> billing.getLoadedProducts().size() == 2);
        // The pass is owned before the restore, which acknowledges it; the test then requires that
        // this restore produced no af_purchase.
        PlayStore.own("pass");
        billing.restoreTransaction();
        TestSdk.idleUntil(() -> PlayStore.owned(BillingClient.ProductType.INAPP).get(0).isAcknowledged());
        PlayStore.pay("gems");
        billing.buyItem("gems");

        Map<String, Object> purchase = awaitEvent("af_purchase");
        assertEquals("gems", purchase.get("af_content_id"));
        assertEquals(0.99, (double) purchase.get("af_revenue"), 1e-9);
        assertEquals("EUR", lib().getCurrencyCode());
        // settle lets any extra sends land before the count, so exactly one af_purchase shows that
        // the restored pass was not sent.
        settle();
        assertEquals(1, events("af_purchase").size());
    }

    @Test
    public void subscriptionsArriveAsTrialAndSubscribe() throws Exception {
        start(MRGSAppsFlyerParams.init("dev-key"));
        PaymentCheck.Product vip = new PaymentCheck.Product("vip", "USD", 4.99);

        // The two checks differ only in the sixth argument: true must report the subscription as
        // af_start_trial with revenue 0, and false as af_subscribe with the price.
        new PaymentCheck("google", "tx-2", "subs", vip, true, true, false).send();
        new PaymentCheck("google", "tx-3", "subs", vip, true, false, false).send();

        assertEquals(0f, awaitEvent("af_start_trial").get("af_revenue"));
        // The revenue is compared as the float 4.99f.
        assertEquals(4.99f, awaitEvent("af_subscribe").get("af_revenue"));
    }

    @Test
    public void paymentsStayOutWhenForwardingIsOff() throws Exception {
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        params.setForwardPaymentsEnabled(false);
        start(params);

        // With payment forwarding off, a check that would otherwise log af_subscribe must log
        // nothing.
        new PaymentCheck("google", "tx-5", "subs", new PaymentCheck.Product("vip", "USD", 4.99), true, false, false).send();
        assertTrue(events("af_subscribe").isEmpty());
    }

    @Test
    public void adRevenueReachesAppsFlyerOnlyWithMetricsForwarding() throws Exception {
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        params.setForwardMetricsEnabled(true);
        start(params);
        activity();
        // The first name becomes the monetization network, mediation is CUSTOM_MEDIATION, and the
        // revenue of 0.0375 and the placement map pass through unchanged.
        MRGSTracker.trackAdRevenue("bar-unity", "bar-max", 0.0375, "USD", Collections.singletonMap("placement", "menu"));
        TestSdk.idleUntil(() -> !lib().getLoggedAdRevenues().isEmpty());
        AppsFlyerLib.LoggedAdRevenue logged = lib().getLoggedAdRevenues().get(0);
        assertEquals("bar-unity", logged.data.getMonetizationNetwork());
        assertEquals(MediationNetwork.CUSTOM_MEDIATION, logged.data.getMediationNetwork());
        assertEquals("USD", logged.data.getCurrencyIso4217Code());
        assertEquals(0.0375, logged.data.getRevenue(), 0);
        assertEquals("menu", logged.params.get("placement"));

        // A restart without metrics forwarding must not log the second revenue, which leaves the
        // count at 1.
        start(MRGSAppsFlyerParams.init("dev-key"));
        activity();
        MRGSTracker.trackAdRevenue("bar-unity", "ironsource", 0.5, "USD", null);
        settle();
        assertEquals(1, lib().getLoggedAdRevenues().size());
    }

    @Test
    public void sessionTimeMilestonesFireOnceEach() throws Exception {
        start(MRGSAppsFlyerParams.init("dev-key"));
        ActivityController<Activity> first = activity();
        // 31 minutes of looper time in one session passes both the 10-minute and the 30-minute
        // marks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        first.pause().stop();
        ActivityController<Activity> second = activity();
        // The stops and new starts between sessions must not fire either milestone again, and the
        // total never reaches 60 minutes.
        awaitEvent("mrgs_cumulative_session_time_30min");
        second.pause().stop();
        activity();

        settle();
        assertEquals(1, events("mrgs_cumulative_session_time_10min").size());
        assertEquals(1, events("mrgs_cumulative_session_time_30min").size());
        assertFalse(lib().getLoggedEvents().toString().contains("60min"));
    }

    /** Lets background sends finish. */
    private static void settle() throws InterruptedException {
        // 30 passes of idling plus a 10 ms sleep each, about 300 ms, with no condition to stop
        // early.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static MRGSAppsFlyer.MRGSAppsFlyerConversionListener listener(AtomicReference<String> data) {
        // Only the success callback records its data; the other three callbacks do nothing.
        return new MRGSAppsFlyer.MRGSAppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(String conversionData) {
                data.set(conversionData);
            }

            @Override
            public void onConversionDataFail(String error) {
            }

            @Override
            public void onAppOpenAttribution(String attributionData) {
            }

            @Override
            public void onAttributionFailure(String error) {
            }
        };
    }
}
