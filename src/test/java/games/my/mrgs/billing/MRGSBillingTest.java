/*
 * Exercises MRGSBilling on the Android platform against the in-process PlayStore and
 * StoreBillingService stores, picking Google or my-games billing through the billing substitution
 * param. start clears both billing singletons and both stores, boots MRGService with that
 * substitution, and maps delegate callbacks into the events list and the loaded holder. google()
 * also loads a catalogue of two in-app products and two subscriptions, because purchases there
 * need product info first. Tests then start purchases, restores or store intents and wait on
 * events through await.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;
import games.my.store.StoreBillingService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSBillingTest {
    /** What the delegate heard, as "kind:sku[:code]". */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final AtomicReference<MRGSBillingEntities.MRGSBankProductsResponse> loaded = new AtomicReference<>();
    private Activity activity;

    private MRGSBilling start(MRGSPlatform platform, String substitution) throws Exception {
        TestSdk.setStatic(MRGSBilling.class, "instance", null);
        // MRGSMyGamesBilling keeps its own singleton, so it is cleared too; otherwise the
        // "my-games" substitution would reuse an instance from an earlier test.
        TestSdk.setStatic(MRGSMyGamesBilling.class, "instance", null);
        PlayStore.reset();
        StoreBillingService.reset();
        TestSdk.reset();
        MRGServiceParams params = MRGServiceParams.init("test-app", "test-secret", platform);
        params.setHost(TestSdk.server().url());
        // null selects Google billing and "my-games" selects the my-games store, as
        // moduleChoosesTheStore checks by billing name.
        params.setBillingSubstitution(substitution);
        MRGService.service(TestSdk.context(), params);
        MRGSUsers.getInstance().setUserId("user-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSBilling billing = MRGSBilling.getInstance();
        billing.setDelegate(new MRGSBillingDelegate() {
            public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse r) { loaded.set(r); }
            public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse r) { events.add("productsError:" + r.getError().getErrorCode()); }
            public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { events.add("success:" + r.getProductId()); }
            public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { events.add("failed:" + r.getProductId() + ":" + r.getError().getErrorCode()); }
            public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { events.add("cancelled:" + r.getProductId()); }
            public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { events.add("pending:" + r.getProductId()); }
            public void onTransactionsRestoreCompleted() { events.add("restored"); }
        });
        return billing;
    }

    /** Google billing with gems (cons), pass (noncons) and two subscriptions loaded. */
    private MRGSBilling google() throws Exception {
        // Products are added after start but before the request, since only the catalogue query
        // reads them.
        MRGSBilling billing = start(MRGSPlatform.ANDROID, null);
        PlayStore.addProduct("gems", BillingClient.ProductType.INAPP, "Gems", 990000, "USD");
        PlayStore.addProduct("pass", BillingClient.ProductType.INAPP, "Pass", 4990000, "USD");
        PlayStore.addProduct("vip_month", BillingClient.ProductType.SUBS, "VIP month", 2990000, "USD");
        PlayStore.addProduct("vip_year", BillingClient.ProductType.SUBS, "VIP year", 19990000, "USD");
        // nope is not in PlayStore, so the response lists it as invalid.
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest().add("gems", "cons")
                .add("pass", "noncons").add("vip_month", "subs").add("vip_year", "subs").add("nope", "cons"));
        TestSdk.idleUntil(() -> loaded.get() != null);
        return billing;
    }

    private void await(String event) throws Exception {
        TestSdk.idleUntil(() -> events.contains(event));
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    @Test
    public void moduleChoosesTheStore() throws Exception {
        // start can run twice in one test because it resets every singleton and store first.
        assertEquals("google", start(MRGSPlatform.ANDROID, null).getBillingName());
        assertEquals("my-games", start(MRGSPlatform.ANDROID, "my-games").getBillingName());
    }

    @Test
    public void productsLoadAndEmptyRequestFails() throws Exception {
        MRGSBilling billing = google();

        assertEquals(4, loaded.get().getProducts().size());
        assertEquals(List.of("nope"), loaded.get().getInvalidProductIdentifiers());
        assertEquals("2990000", billing.getProductInfo("vip_month").getPriceMicros());
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest());
        // An empty request is answered through the delegate as a products error with code 3;
        // nothing is thrown.
        await("productsError:3");
    }

    @Test
    public void unpaidIsCancelledAndUnknownFails() throws Exception {
        MRGSBilling billing = google();
        billing.buyItem("gems");
        // Nothing was paid, so the purchase flow ends as a cancellation.
        await("cancelled:gems");
        billing.buyItem("ghost");
        // ghost is not in the loaded catalogue, so buying it fails with code 1.
        await("failed:ghost:1");
    }

    @Test
    public void paidIsValidatedThenConsumedOrAcknowledged() throws Exception {
        MRGSBilling billing = google();
        PlayStore.pay("gems");
        PlayStore.pay("pass");
        billing.buyItem("gems", "p1");
        await("success:gems");
        billing.buyItem("pass");
        await("success:pass");

        // Requires that a validation request matching "/payments/google/" reached the server.
        assertNotNull(TestSdk.server().await("/payments/google/", 1000));
        List<com.android.billingclient.api.Purchase> owned = PlayStore.owned(BillingClient.ProductType.INAPP);
        // The consumable gems is consumed after validation and leaves the store, while the
        // non-consumable pass stays owned and acknowledged.
        assertEquals(1, owned.size());
        assertEquals(List.of("pass"), owned.get(0).getProducts());
        assertTrue(owned.get(0).isAcknowledged());
    }

    @Test
    public void purchaseNeedsUserAndShortPayload() throws Exception {
        MRGSBilling billing = google();
        // A 256-character payload (NUL chars replaced by x) makes the purchase fail with code 1.
        billing.buyItem("gems", new String(new char[256]).replace('\0', 'x'));
        await("failed:gems:1");
        MRGSUsers.getInstance().logoutCurrentUser();
        billing.buyItem("pass");
        // With no user logged in, the purchase fails with code 2.
        await("failed:pass:2");
    }

    @Test
    public void restoreRedeliversOwnedPurchase() throws Exception {
        MRGSBilling billing = google();
        // Owned without a purchase through billing, so only restore can deliver it.
        PlayStore.own("pass");
        billing.restoreTransaction();
        await("success:pass");
        await("restored");
    }

    @Test
    public void availabilityAndStoreIntents() throws Exception {
        MRGSBilling billing = google();
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(activity, available::set);
        TestSdk.idleUntil(() -> available.get() != null);
        assertTrue(available.get() && billing.isBillingAvailable(activity));

        billing.openSubscriptionManager(activity);
        Intent manage = shadowOf(activity).getNextStartedActivity();
        // The subscription manager opens a Play URL that carries the app's own package name.
        assertEquals("https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName(), manage.getDataString());
        billing.redeemPromoCode("CODE1");
        // The promo code is put into the redeem URL as given.
        assertEquals("https://play.google.com/redeem?code=CODE1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void subscriptionChangeReplacesTheOwnedOne() throws Exception {
        MRGSBilling billing = google();
        PlayStore.pay("vip_year");
        billing.buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest("vip_year", null).setOldSubscriptionId("vip_month"));
        // vip_month is not owned yet, so the change fails even though vip_year was paid, and the
        // failure is reported under the old sku with code 3.
        await("failed:vip_month:3");

        PlayStore.own("vip_month");
        // Once vip_month is owned, the same request replaces it, leaving vip_year as the only
        // owned subscription.
        billing.buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest("vip_year", null).setOldSubscriptionId("vip_month"));
        await("success:vip_year");
        assertEquals(List.of("vip_year"), PlayStore.owned(BillingClient.ProductType.SUBS).get(0).getProducts());
        assertEquals(1, PlayStore.owned(BillingClient.ProductType.SUBS).size());
    }

    @Test
    public void myGamesProductsAndPurchase() throws Exception {
        MRGSBilling billing = start(MRGSPlatform.ANDROID, "my-games");
        // The price is a double; 0.99 comes back below as "990000" micros.
        StoreBillingService.addProduct("coins", "Coins", 0.99, "USD");
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest().add("coins", "cons").add("nope", "cons"));
        TestSdk.idleUntil(() -> loaded.get() != null);
        assertEquals("990000", loaded.get().getProducts().get(0).getPriceMicros());
        // nope is missing from StoreBillingService, so it is listed as invalid.
        assertEquals(List.of("nope"), loaded.get().getInvalidProductIdentifiers());

        billing.buyItem("coins");
        // As with Google, an unpaid my-games purchase ends as a cancellation.
        await("cancelled:coins");
        StoreBillingService.pay("coins");
        billing.buyItem("coins");
        await("success:coins");
    }
}
