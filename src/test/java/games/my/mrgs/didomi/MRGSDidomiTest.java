/*
 * Checks the MRGSDidomi wrapper under Robolectric. Each test drives the Didomi SDK directly
 * through setUserStatus, setUserAgreeToAll and getShownScreens, then checks four things: what the
 * wrapper reports, which screens it opens, and what reaches AppsFlyer, Firebase and the metrics
 * server. setUp clears the static singletons of MRGSDidomi, Didomi and FirebaseAnalytics so every
 * test starts cold, sets a German default locale, starts the SDK and takes a fresh wrapper. Most
 * tests first call the private setup, which returns only once Didomi is ready, and change consent
 * afterwards.
 */
package games.my.mrgs.didomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.didomi.internal.ui.ProxyNoticeActivity;
import games.my.mrgs.didomi.internal.ui.ProxyPreferenceActivity;
import games.my.mrgs.stub.ServerStub;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.events.ConsentChangedEvent;
import io.didomi.sdk.events.EventListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSDidomiTest {
    /**
     * Captured when the test object is built, before setUp changes the default, so tearDown can
     * give later test classes in the same JVM their original locale back.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Shared empty set for the setUserStatus arguments the tests leave empty.
     */
    private final Set<String> none = Collections.emptySet();
    private MRGSDidomi didomi;

    @Before
    public void setUp() throws Exception {
        // Without clearing these, getInstance would hand back a wrapper, SDK or Firebase instance
        // configured by an earlier test.
        TestSdk.setStatic(MRGSDidomi.class, "instance", null);
        TestSdk.setStatic(Didomi.class, "instance", null);
        TestSdk.setStatic(FirebaseAnalytics.class, "instance", null);
        // The tests here assert that consent is required under this locale, while the US locale
        // set in the outside-the-EEA test makes it not required.
        Locale.setDefault(Locale.GERMANY);
        TestSdk.start();
        didomi = MRGSDidomi.getInstance();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private void setup() throws Exception {
        // Setup finishes asynchronously, so the next line waits until Didomi reports ready; code
        // after setup() can rely on a ready SDK.
        didomi.setup(TestSdk.context(), "api-key");
        TestSdk.idleUntil(() -> Didomi.getInstance().isReady());
    }

    private static Set<String> set(String... ids) {
        // Duplicate ids collapse into one entry, and a call with no ids gives an empty set.
        return new HashSet<>(Arrays.asList(ids));
    }

    /** The user accepts cookies and the google vendor only. */
    private void acceptCookiesOnly() {
        // Consent is enabled for the "cookies" purpose only; the tests show the wrapper reads this
        // as advertising accepted but personalized advertising refused.
        Didomi.getInstance().setUserStatus(set("cookies"), set("create_ads_profile", "select_personalized_ads"), none, none,
                set("google"), set("c:googleana-4TXnJigR"), none, none);
    }

    private void advance(long millis) {
        // Moves the main looper clock forward by millis and runs every task that becomes due, so
        // retry delays pass without real waiting; advance(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private NetworkInfo goOffline() {
        ConnectivityManager cm = (ConnectivityManager) TestSdk.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network in the ConnectivityManager shadow, setup fails as if the device
        // were offline; the old info is returned so the caller can restore it.
        shadowOf(cm).setActiveNetworkInfo(null);
        return network;
    }

    @Test
    public void setupRetriesThreeSecondsAfterAnError() throws Exception {
        // An empty api key is rejected at once with IllegalArgumentException, before any network
        // attempt.
        assertThrows(IllegalArgumentException.class, () -> didomi.setup(TestSdk.context(), ""));
        NetworkInfo network = goOffline();
        didomi.setup(TestSdk.context(), "api-key");
        // Runs the first attempt while still offline, so it fails before the network is restored.
        advance(0);
        shadowOf((ConnectivityManager) TestSdk.context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        // The retry is due 3000 ms after the failure: at 2900 ms Didomi is still not ready, and
        // the next 100 ms reach the retry, which now succeeds online.
        advance(2900);
        assertFalse(Didomi.getInstance().isReady());
        advance(100);
        assertTrue(Didomi.getInstance().isReady());
        assertTrue(didomi.isConsentRequired());
    }

    @Test
    public void noRetryWhenAutoReInitializeIsOff() {
        // With auto re-initialization off, the failed offline setup is final: 4000 ms, past the
        // 3000 ms retry delay, still leaves Didomi not ready.
        didomi.setAutoReInitialize(false);
        goOffline();
        didomi.setup(TestSdk.context(), "api-key");
        advance(4000);
        assertFalse(Didomi.getInstance().isReady());
    }

    @Test
    public void showsNoticeAndPreferencesWhileConsentIsToBeCollected() throws Exception {
        setup();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity gets the notice through ProxyNoticeActivity, while a FragmentActivity
        // shows it itself, as the shown-screens list below records.
        didomi.showNotice(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProxyNoticeActivity.class.getName(), intent.getComponent().getClassName());
        Activity proxy = Robolectric.buildActivity(ProxyNoticeActivity.class, intent).setup().get();
        Didomi.getInstance().setUserAgreeToAll();
        // The proxy finishes itself once the user has chosen.
        assertTrue(proxy.isFinishing());
        didomi.showNotice(activity);
        // Consent has already been collected, so a second showNotice starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // reset forgets the stored choice, so notice and preferences can be shown again.
        didomi.reset();
        FragmentActivity fragmentActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        didomi.showNotice(fragmentActivity);
        didomi.showPreferences(fragmentActivity, MRGSDidomi.Views.VENDORS);
        didomi.showPreferences(activity);
        // Only three entries are awaited: the first notice plus the two screens on the
        // FragmentActivity. The fourth, "preferences purposes ProxyPreferenceActivity", appears
        // only when the proxy is built from the intent below; showPreferences without a view opens
        // purposes.
        TestSdk.idleUntil(() -> Didomi.getInstance().getShownScreens().size() == 3);
        intent = shadowOf(activity).getNextStartedActivity();
        proxy = Robolectric.buildActivity(ProxyPreferenceActivity.class, intent).setup().get();
        assertEquals(Arrays.asList("notice ProxyNoticeActivity", "notice FragmentActivity",
                "preferences vendors FragmentActivity", "preferences purposes ProxyPreferenceActivity"),
                Didomi.getInstance().getShownScreens());
        acceptCookiesOnly();
        // A cookies-only choice still counts as a choice, so the preferences proxy finishes too.
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void consentQueriesAndListenersFollowTheUsersChoice() throws Exception {
        // Before setup there is no status: getUserStatus is null, consent is not reported as
        // required, and every acceptance query answers false.
        assertNull(didomi.getUserStatus());
        assertFalse(didomi.isConsentRequired());
        assertFalse(didomi.hasAcceptedAdvertising() || didomi.hasAcceptedPersonalizedAdvertising());
        AtomicInteger told = new AtomicInteger();
        AtomicInteger changes = new AtomicInteger();
        EventListener listener = new EventListener() {
            @Override
            public void consentChanged(ConsentChangedEvent event) {
                changes.incrementAndGet();
            }
        };
        // The wrapper's listener is told of consent changes only: it stays at 0 when Didomi
        // becomes ready under the German locale, and goes up by one per change.
        didomi.setOnDidomiListener(told::incrementAndGet);
        didomi.addEventListener(listener);
        setup();
        assertEquals(0, told.get());
        assertTrue(didomi.shouldUserStatusBeCollected());
        assertFalse(didomi.hasAcceptedAdvertising());
        assertFalse(didomi.hasAcceptedAgreement());

        // After the first choice both the wrapper listener and the Didomi event listener have
        // fired exactly once.
        acceptCookiesOnly();
        assertEquals(1, told.get());
        assertEquals(1, changes.get());
        assertTrue(didomi.hasAcceptedAdvertising());
        assertFalse(didomi.hasAcceptedPersonalizedAdvertising());
        assertTrue(didomi.hasAcceptedAgreement());
        assertEquals(set("cookies"), didomi.getUserStatus().getPurposes().getConsent().getEnabled());

        didomi.setOnDidomiListener(null);
        didomi.removeEventListener(listener);
        // With the listener set to null and the event listener removed, the counters stay at 1,
        // yet the queries already see the new full consent.
        Didomi.getInstance().setUserAgreeToAll();
        assertEquals(1, told.get());
        assertEquals(1, changes.get());
        assertTrue(didomi.hasAcceptedPersonalizedAdvertising());

        // After reset no agreement is held and consent must be collected again.
        didomi.reset();
        assertFalse(didomi.hasAcceptedAgreement());
        assertTrue(didomi.shouldUserStatusBeCollected());
    }

    @Test
    public void outsideTheEeaConsentIsNotRequiredAndTheListenerIsToldOnReady() throws Exception {
        // Under the US locale consent is not required: the listener is told once, as soon as
        // Didomi is ready, and personalized advertising counts as accepted without any choice.
        Locale.setDefault(Locale.US);
        AtomicInteger told = new AtomicInteger();
        didomi.setOnDidomiListener(told::incrementAndGet);
        setup();
        assertEquals(1, told.get());
        assertFalse(didomi.shouldUserStatusBeCollected());
        assertTrue(didomi.hasAcceptedPersonalizedAdvertising());
    }

    @Test
    public void consentEndsAppsFlyersWaitForIt() throws Exception {
        // AppsFlyer and analytics are reset so the params passed to TestSdk.start take effect.
        AppsFlyerLib.reset();
        TestSdk.setStatic(MRGSAnalytics.class, "instance", null);
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        // AppsFlyer is told to wait, so no session starts after setup even though an activity has
        // resumed; the first consent choice releases it, bringing the session count to 1.
        params.setWaitForTCF(30);
        TestSdk.start(params);
        Robolectric.buildActivity(Activity.class).setup();
        setup();
        assertEquals(0, AppsFlyerLib.getInstance().getSessionCount());
        acceptCookiesOnly();
        assertEquals(1, AppsFlyerLib.getInstance().getSessionCount());
    }

    @Test
    public void consentReachesFirebaseWhenEnabled() throws Exception {
        setup();
        // The map is taken once and read after later changes, so these assertions see consent that
        // Firebase receives afterwards.
        Map<ConsentType, ConsentStatus> consent = FirebaseAnalytics.getInstance(TestSdk.context()).getConsent();
        Didomi.getInstance().setUserAgreeToAll();
        // Until enableFirebaseConsentSetting(true), consent changes leave Firebase untouched.
        assertTrue(consent.isEmpty());
        didomi.enableFirebaseConsentSetting(true);
        acceptCookiesOnly();
        // With the setting enabled, the cookies-only choice denies analytics storage and grants
        // all three ad consent types.
        assertEquals(ConsentStatus.DENIED, consent.get(ConsentType.ANALYTICS_STORAGE));
        assertEquals(ConsentStatus.GRANTED, consent.get(ConsentType.AD_STORAGE));
        assertEquals(ConsentStatus.GRANTED, consent.get(ConsentType.AD_USER_DATA));
        assertEquals(ConsentStatus.GRANTED, consent.get(ConsentType.AD_PERSONALIZATION));
    }

    @Test
    public void consentMetricsAreSentOnceTheModuleStarts() throws Exception {
        ServerStub server = TestSdk.server();
        // The queue is sent in order: once this marker arrives, earlier tests' metrics are in.
        String marker = "drain-" + System.nanoTime();
        MRGSUsers.getInstance().markUserAsCheater(0, 0, marker);
        server.await(marker, 10000);
        // Requests before this index came from earlier work; metrics() looks only at the ones
        // after it.
        int before = server.requests().size();
        setup();
        Didomi.getInstance().setUserAgreeToAll();
        // A real pause gives any early metric time to arrive, so the zero count shows that none
        // are sent before an activity starts.
        Thread.sleep(300);
        assertEquals(0, metrics(server, before).size());
        Robolectric.buildActivity(Activity.class).setup();
        // Once an activity starts, the five metrics arrive; their objectIds must come in the order
        // 1, 2, 6, 7, 8.
        TestSdk.idleUntil(() -> metrics(server, before).size() == 5);
        assertEquals(Arrays.asList(1, 2, 6, 7, 8), metrics(server, before));
    }

    /** The objectIds of the Didomi metrics (id -20) sent since request number from. */
    private static List<Integer> metrics(ServerStub server, int from) {
        List<Integer> ids = new ArrayList<>();
        List<ServerStub.Request> requests = server.requests();
        for (ServerStub.Request r : requests.subList(from, requests.size())) {
            try {
                // A body that is not a JSON object throws and is skipped by the catch; a JSON body
                // without a "metric" object gives null and fails the check below.
                JSONObject metric = new JSONObject(r.body).optJSONObject("metric");
                // optInt gives 0 for a missing id, so a metric without an id is never counted as
                // -20.
                if (r.query.contains("action=addMetric") && metric != null && metric.optInt("id") == -20) {
                    ids.add(metric.optInt("objectId"));
                }
            } catch (Exception ignored) {
                // not a JSON request
            }
        }
        return ids;
    }
}
