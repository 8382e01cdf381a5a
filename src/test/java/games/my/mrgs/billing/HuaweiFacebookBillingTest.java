/*
 * Drives MRGSBilling on the Huawei and Facebook cloud platforms under Robolectric, with AppGallery
 * and CloudPayments as in-process stores that each test fills with products and marks as paid or
 * owned. Every test goes through start, via huawei() or facebook(), which rebuilds the billing
 * singleton on a freshly reset TestSdk and turns delegate callbacks into the events list and the
 * last and loaded holders. Huawei purchases pass through a proxy activity, and payScreen plays
 * that screen by hand, so each buyItem must be followed by payScreen before awaiting the outcome.
 * receipts counts the receipt checks the test server received for one transaction.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.gamingservices.cloudgaming.CloudPayments;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;
import com.huawei.hms.iap.AppGallery;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HuaweiFacebookBillingTest {
    /** What the delegate heard, as "kind:sku[:code]"; the last purchase result beside it. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set only by successful and failed purchases; cancelled and pending results leave it holding
     * the previous result.
     */
    private final AtomicReference<MRGSBankPurchaseResult> last = new AtomicReference<>();
    /**
     * Stays null until a products response arrives; start polls it, and a products error never
     * sets it.
     */
    private final AtomicReference<MRGSBankProductsResponse> loaded = new AtomicReference<>();
    /**
     * Replaced on every start; payScreen and the availability tests read the intents it started
     * through its shadow.
     */
    private Activity activity;

    /**
     * The stores keep products, payments, ownership and sign-in in static state, so they are
     * cleared before each test.
     */
    @Before
    public void stores() {
        AppGallery.reset();
        CloudPayments.reset();
    }

    private MRGSBilling start(MRGSPlatform platform, MRGSBankProductsRequest products) throws Exception {
        // Clearing the singleton makes getInstance below build a billing for the platform given
        // here, not one left by an earlier test.
        TestSdk.setStatic(MRGSBilling.class, "instance", null);
        TestSdk.reset();
        MRGServiceParams params = MRGServiceParams.init("test-app", "test-secret", platform);
        params.setHost(TestSdk.server().url());
        // The service is started with these params before MRGSBilling.getInstance is called
        // further down.
        MRGService.service(TestSdk.context(), params);
        // Purchases here run for user-1; the server-refusal test later switches to user-2.
        MRGSUsers.getInstance().setUserId("user-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSBilling billing = MRGSBilling.getInstance();
        // Each callback is flattened to "kind:sku", and failures add the error code, so tests
        // compare whole event lists such as "failed:coins:1".
        billing.setDelegate(new MRGSBillingDelegate() {
            public void onReceiveProductsResponse(MRGSBankProductsResponse r) { loaded.set(r); }
            public void onReceiveProductsError(MRGSBankProductsResponse r) { events.add("productsError:" + r.getError().getErrorCode()); }
            public void onReceiveSuccessfulPurchase(MRGSBankPurchaseResult r) { last.set(r); events.add("success:" + r.getProductId()); }
            public void onReceiveFailedPurchase(MRGSBankPurchaseResult r) { last.set(r); events.add("failed:" + r.getProductId() + ":" + r.getError().getErrorCode()); }
            public void onReceiveCancelledPurchase(MRGSBankPurchaseResult r) { events.add("cancelled:" + r.getProductId()); }
            public void onReceivePendingPurchase(MRGSBankPurchaseResult r) { events.add("pending:" + r.getProductId()); }
            public void onTransactionsRestoreCompleted() { events.add("restored"); }
        });
        // With a null request no catalogue is loaded and start returns at once, as the
        // availability test needs.
        if (products != null) {
            billing.requestProductsInfo(products);
            TestSdk.idleUntil(() -> loaded.get() != null);
        }
        return billing;
    }

    /** Huawei with gems (cons), pass (noncons), vip (subs) and tokens (a consumable asked as subs) in the store. */
    private MRGSBilling huawei() throws Exception {
        // Prices are in micros: the test below reads "2990000" back from getPriceMicros for vip,
        // added with 2990000.
        AppGallery.addProduct("gems", 0, "Gems", 990000, "USD");
        AppGallery.addProduct("pass", 1, "Pass", 4990000, "USD");
        AppGallery.addProduct("vip", 2, "VIP", 2990000, "USD");
        AppGallery.addProduct("tokens", 0, "Tokens", 190000, "USD");
        // tokens is stored with the same type as gems but requested as subs, and nope is absent,
        // so both end up in the invalid list.
        return start(MRGSPlatform.HUAWEI, new MRGSBankProductsRequest().add("gems", "cons").add("pass", "noncons")
                .add("vip", "subs").add("tokens", "subs").add("nope", "cons"));
    }

    private MRGSBilling facebook() throws Exception {
        // Prices are decimal strings here; facebookCatalogueAndAvailability expects "0.99" to come
        // back as "990000" micros.
        CloudPayments.addProduct("coins", "Coins", "0.99", "USD");
        CloudPayments.addProduct("sword", "Sword", "4.99", "USD");
        return start(MRGSPlatform.FACEBOOK_CLOUD, new MRGSBankProductsRequest().add("coins", "cons").add("sword", "noncons")
                .add("nope", "cons"));
    }

    /** The player on Huawei's pay screen, opened by the proxy screen the billing starts: pays if AppGallery.pay was called. */
    private void payScreen() throws Exception {
        // Waits for billing to start the proxy activity, then builds the proxy from that exact
        // intent so its setup runs on the billing's data.
        TestSdk.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        HuaweiBillingProxyActivity proxy = Robolectric.buildActivity(HuaweiBillingProxyActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult pay = shadowOf(proxy).getNextStartedActivityForResult();
        // The proxy must start the pay screen for a result with ACTION_PAY; any other action fails
        // the test here.
        assertEquals(AppGallery.ACTION_PAY, pay.intent.getAction());
        // The result code is always RESULT_OK, so whether the purchase succeeds or is cancelled is
        // decided by the data checkout builds from whether AppGallery.pay was called.
        shadowOf(proxy).receiveResult(pay.intent, Activity.RESULT_OK, AppGallery.checkout(pay.intent));
        assertTrue(proxy.isFinishing());
        // Takes one more entry off the main activity's started-intent queue, so the next
        // payScreen's peek waits for a fresh proxy intent.
        shadowOf(activity).getNextStartedActivity();
    }

    private void await(String event) throws Exception {
        TestSdk.idleUntil(() -> events.contains(event));
        // The message carries the whole event list, so a timeout shows what was heard instead.
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    private long receipts(String transactionId) throws Exception {
        // Matches on both the bankCheckReceipt action in the query and the transaction id in the
        // body, so checks for other purchases are not counted.
        return TestSdk.server().requests().stream().filter(r -> r.query.contains("action=bankCheckReceipt")
                && r.body.contains(transactionId)).count();
    }

    @Test
    public void huaweiLoadsProductsByType() throws Exception {
        MRGSBilling billing = huawei();
        List<String> skus = new ArrayList<>();
        loaded.get().getProducts().forEach(p -> skus.add(p.getSku()));
        // Valid products come back in request order; the catalogue order in AppGallery plays no
        // part here.
        assertEquals(List.of("gems", "pass", "vip"), skus);
        assertEquals(List.of("tokens", "nope"), loaded.get().getInvalidProductIdentifiers());
        assertEquals("subs", billing.getProductInfo("vip").getType());
        assertEquals("2990000", billing.getProductInfo("vip").getPriceMicros());
    }

    @Test
    public void huaweiPurchaseIsCancelledUnlessPaidThenCheckedAndConsumed() throws Exception {
        MRGSBilling billing = huawei();
        billing.buyItem("gems");
        payScreen();
        // No AppGallery.pay call yet, so the checkout result turns into a cancellation.
        await("cancelled:gems");

        AppGallery.pay("gems");
        billing.buyItem("gems", "p1");
        payScreen();
        await("success:gems");
        // The payload passed to buyItem comes back unchanged on the result.
        assertEquals("p1", last.get().getDeveloperPayload());
        // Exactly one receipt check per successful purchase.
        assertEquals(1, receipts(last.get().getTransaction().getTransactionId()));
        AppGallery.pay("pass");
        billing.buyItem("pass");
        payScreen();
        await("success:pass");
        // The consumable is gone from the store, the non-consumable stays owned.
        billing.restoreTransaction();
        await("restored");
        assertEquals(List.of("cancelled:gems", "success:gems", "success:pass", "success:pass", "restored"), events);
    }

    @Test
    public void huaweiServerRefusalEndsInFailedPurchaseWithItsText() throws Exception {
        MRGSBilling billing = huawei();
        AppGallery.pay("pass");
        billing.buyItem("pass");
        payScreen();
        await("success:pass");
        String order = last.get().getTransaction().getTransactionId();

        // The pass was validated for user-1; restoring it as user-2 makes the server refuse it.
        MRGSUsers.getInstance().setUserId("user-2");
        // Cleared so the list below holds only what the restore produced.
        events.clear();
        billing.restoreTransaction();
        await("restored");
        assertEquals(List.of("failed:pass:" + MRGSBillingError.ValidationFailed_PurchaseIsInvalid, "restored"), events);
        // The error text is the server's answer with a "[SrvAns]" prefix.
        assertEquals("[SrvAns]transaction " + order + " is credited to another user", last.get().getError().getErrorText());
        // One check from the purchase and a second from the restore.
        assertEquals(2, receipts(order));
    }

    @Test
    public void huaweiAvailabilityFollowsSignInAndOpensSubscriptions() throws Exception {
        AppGallery.setSignedIn(false);
        MRGSBilling billing = start(MRGSPlatform.HUAWEI, null);
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(activity, available::set);
        TestSdk.idleUntil(() -> available.get() != null);
        // With `||`, both the callback answer and the synchronous check must be false to pass.
        assertFalse(available.get() || billing.isBillingAvailable(activity));

        AppGallery.setSignedIn(true);
        available.set(null);
        billing.isBillingAvailable(activity, available::set);
        TestSdk.idleUntil(() -> available.get() != null);
        // Only after sign-in do both the callback and the synchronous check report true.
        assertTrue(available.get() && billing.isBillingAvailable(activity));

        billing.openSubscriptionManager(activity);
        TestSdk.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The subscription screen is started straight from the caller's activity with
        // ACTION_SUBSCRIPTIONS, with no proxy in between.
        assertEquals(AppGallery.ACTION_SUBSCRIPTIONS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void facebookCatalogueAndAvailability() throws Exception {
        MRGSBilling billing = facebook();
        // coins and sword load, while nope, missing from CloudPayments, is the only invalid id.
        assertEquals(2, loaded.get().getProducts().size());
        assertEquals(List.of("nope"), loaded.get().getInvalidProductIdentifiers());
        assertEquals("990000", billing.getProductInfo("coins").getPriceMicros());
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(activity, available::set);
        TestSdk.idleUntil(() -> available.get() != null);
        assertTrue(available.get() && billing.isBillingAvailable(activity));
    }

    @Test
    public void facebookPurchaseFailsUnlessPaidThenCheckedAndConsumed() throws Exception {
        MRGSBilling billing = facebook();
        billing.buyItem("coins");
        // Unlike Huawei, an unpaid Facebook purchase arrives as a failure with code 1, not as a
        // cancellation.
        await("failed:coins:1");

        CloudPayments.pay("coins");
        billing.buyItem("coins");
        await("success:coins");
        assertEquals(1, receipts(last.get().getTransaction().getTransactionId()));
        AtomicReference<Integer> unconsumed = new AtomicReference<>();
        // Asks the store itself for unconsumed purchases; zero means billing consumed coins after
        // the server check.
        InAppPurchaseLibrary.getPurchases(activity, r -> unconsumed.set(r.getJSONArray().length()));
        TestSdk.idleUntil(() -> unconsumed.get() != null);
        assertEquals(0, (int) unconsumed.get());
    }

    @Test
    public void facebookRestoreFinishesAnUnconsumedPurchase() throws Exception {
        MRGSBilling billing = facebook();
        // Marks sword as owned without going through buyItem, as if an earlier purchase had never
        // been finished.
        CloudPayments.own("sword");
        billing.restoreTransaction();
        await("restored");
        // Restore delivers the owned sword as a success before reporting completion.
        assertEquals(List.of("success:sword", "restored"), events);
        // Also requires that the server received a request matching "facebook-cloud".
        assertNotNull(TestSdk.server().await("facebook-cloud", 1000));
    }
}
