/*
 * Checks OneStore, Amazon and Samsung billing, each chosen by the platform passed to start, with
 * Samsung's operation mode supplied as module params. start clears the billing singleton and the
 * OneStore and GalaxyStore states, starts the service, and records delegate callbacks in events
 * together with the error domain and code. load always requests the same catalogue (gems, pass,
 * vip and a missing nope) and returns once either products or any event arrive, so stores that
 * fail to load do not hold up the test. Products are added to a store after start, before load.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gaa.sdk.iap.OneStore;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseData;
import com.samsung.android.sdk.iap.lib.helper.GalaxyStore;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;

import android.app.Activity;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** OneStore, Amazon and Samsung billing through MRGService.service and MRGSBilling.getInstance(). */
@RunWith(RobolectricTestRunner.class)
public class StoreBillingsTest {
    /** What the delegate heard, as "kind:sku[:domain:code]". */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final AtomicReference<MRGSBillingEntities.MRGSBankProductsResponse> loaded = new AtomicReference<>();

    /**
     * The varargs module params are passed straight to MRGService.service; only samsung() passes
     * any.
     */
    private MRGSBilling start(MRGSPlatform platform, MRGSModuleParams... moduleParams) throws Exception {
        TestSdk.setStatic(MRGSBilling.class, "instance", null);
        OneStore.reset();
        GalaxyStore.reset();
        TestSdk.reset();
        MRGServiceParams params = MRGServiceParams.init("test-app", "test-secret", platform);
        params.setHost(TestSdk.server().url());
        MRGService.service(TestSdk.context(), params, moduleParams);
        MRGSUsers.getInstance().setUserId("user-6");
        Robolectric.buildActivity(Activity.class).setup();
        MRGSBilling billing = MRGSBilling.getInstance();
        billing.setDelegate(new MRGSBillingDelegate() {
            public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse r) { loaded.set(r); }
            public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse r) { events.add("productsError:" + r.getError().getDomain() + ":" + r.getError().getErrorCode()); }
            public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { events.add("success:" + r.getProductId()); }
            public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { events.add("failed:" + r.getProductId() + ":" + r.getError().getDomain() + ":" + r.getError().getErrorCode()); }
            public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { events.add("cancelled:" + r.getProductId()); }
            public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { events.add("pending:" + r.getProductId()); }
            public void onTransactionsRestoreCompleted() { events.add("restored"); }
        });
        return billing;
    }

    private void load(MRGSBilling billing) throws Exception {
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest().add("gems", "cons")
                .add("pass", "noncons").add("vip", "subs").add("nope", "cons"));
        // Also stops on any event, because Amazon and Samsung TEST_FAILURE answer with a products
        // error and never set loaded.
        TestSdk.idleUntil(() -> loaded.get() != null || !events.isEmpty());
    }

    private MRGSBilling oneStore() throws Exception {
        MRGSBilling billing = start(MRGSPlatform.ONESTORE);
        // Prices are decimal strings; the test reads "0.99" back as "0.99 $" and "990000" micros.
        OneStore.addProduct("gems", PurchaseClient.ProductType.INAPP, "Gems", "0.99", "USD");
        OneStore.addProduct("pass", PurchaseClient.ProductType.INAPP, "Pass", "4.99", "USD");
        OneStore.addProduct("vip", PurchaseClient.ProductType.SUBS, "VIP", "2.99", "USD");
        return billing;
    }

    private void await(String event) throws Exception {
        TestSdk.idleUntil(() -> events.contains(event));
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    @Test
    public void oneStoreProductsPurchasesAndRestore() throws Exception {
        MRGSBilling billing = oneStore();
        load(billing);
        assertEquals("onestore", billing.getBillingName());
        assertEquals(3, loaded.get().getProducts().size());
        assertEquals(List.of("nope"), loaded.get().getInvalidProductIdentifiers());
        MRGSBillingProduct gems = billing.getProductInfo("gems");
        assertEquals("0.99 $", gems.getPrice());
        assertEquals("0.99 $", gems.getOriginalPrice());
        assertEquals("990000", gems.getPriceMicros());
        // pass is stored as INAPP, but the type reported is the one asked for in the request.
        assertEquals("noncons", billing.getProductInfo("pass").getType());

        billing.buyItem("gems");
        await("cancelled:gems");
        OneStore.pay("gems");
        OneStore.pay("pass");
        billing.buyItem("gems", "p1");
        await("success:gems");
        billing.buyItem("pass");
        await("success:pass");
        // The server must receive a request body carrying the payload given to buyItem.
        assertNotNull(TestSdk.server().await("\"developerPayload\":\"p1\"", 1000));
        List<PurchaseData> owned = OneStore.owned(PurchaseClient.ProductType.INAPP);
        // gems was consumed after validation, so only the acknowledged pass remains owned.
        assertEquals(1, owned.size());
        assertTrue(owned.get(0).getProductId().equals("pass") && owned.get(0).isAcknowledged());

        // A subscription owned outside billing is delivered by restore as a success.
        OneStore.own("vip");
        billing.restoreTransaction();
        await("success:vip");
        await("restored");
    }

    @Test
    public void oneStoreUpdatesAndSignsInBeforeLoading() throws Exception {
        MRGSBilling billing = oneStore();
        // The store starts signed out and in need of an update; the test name says billing updates
        // and signs in before loading, and the full catalogue still arrives.
        OneStore.signOutAndOutdate();
        load(billing);
        assertEquals(3, loaded.get().getProducts().size());
        assertTrue(billing.isBillingAvailable(TestSdk.context()));
    }

    @Test
    public void oneStoreFinishesAnOwnedItemInsteadOfSellingItAgain() throws Exception {
        MRGSBilling billing = oneStore();
        load(billing);
        // Already owned before buyItem: billing finishes that purchase as a success and consumes
        // it instead of starting a new sale.
        OneStore.own("gems");
        billing.buyItem("gems");
        await("success:gems");
        assertTrue(OneStore.owned(PurchaseClient.ProductType.INAPP).isEmpty());
    }

    @Test
    public void amazonLicenceIsRefused() throws Exception {
        MRGSBilling billing = start(MRGSPlatform.AMAZON);
        assertEquals("amazon", billing.getBillingName());
        // loaded stays null here, so load returns on the products error event.
        load(billing);
        billing.buyItem("gems");
        await("failed:gems:com.amazon:1");
        // The list must hold exactly these two events in this order, both under the com.amazon
        // domain with code 1.
        assertEquals(List.of("productsError:com.amazon:1", "failed:gems:com.amazon:1"), events);
        assertFalse(billing.isBillingAvailable(TestSdk.context()));
    }

    private MRGSBilling samsung(MRGSSamsungBillingParams.OperationMode mode) throws Exception {
        // samsung() runs three times in one test, so the previous run's events and catalogue are
        // cleared, and load waits for a fresh answer.
        events.clear();
        loaded.set(null);
        // A null mode starts without module params, so Samsung uses its default mode.
        MRGSBilling billing = mode == null ? start(MRGSPlatform.SAMSUNG) : start(MRGSPlatform.SAMSUNG, MRGSSamsungBillingParams.init(mode));
        GalaxyStore.addProduct("gems", "Gems", 0.99, "USD");
        GalaxyStore.addProduct("pass", "Pass", 4.99, "USD");
        load(billing);
        return billing;
    }

    @Test
    public void samsungAnswersPerMode() throws Exception {
        MRGSBilling billing = samsung(null);
        assertEquals("samsung", billing.getBillingName());
        // GalaxyStore only has gems and pass, so vip and nope are invalid.
        assertEquals(List.of("vip", "nope"), loaded.get().getInvalidProductIdentifiers());
        billing.buyItem("gems");
        await("cancelled:gems");
        GalaxyStore.pay("gems");
        billing.buyItem("gems");
        await("success:gems");
        // In the default mode the bought gems is consumed and nothing stays owned.
        assertTrue(GalaxyStore.ownedItems().isEmpty());
        billing.isBillingAvailable(TestSdk.context(), available -> events.add("available:" + available));
        await("available:true");
        assertTrue(billing.isBillingAvailable(TestSdk.context()));

        billing = samsung(MRGSSamsungBillingParams.OperationMode.TEST);
        billing.buyItem("pass");
        await("cancelled:pass");
        GalaxyStore.pay("pass");
        billing.buyItem("pass");
        await("success:pass");
        // In TEST mode the same flow leaves pass owned, which the restore below then redelivers.
        assertEquals(Set.of("pass"), GalaxyStore.ownedItems());
        events.clear();
        billing.restoreTransaction();
        await("restored");
        assertEquals(List.of("success:pass", "restored"), events);

        billing = samsung(MRGSSamsungBillingParams.OperationMode.TEST_FAILURE);
        // In TEST_FAILURE mode loading fails with code -1002 under the com.samsung domain, and
        // availability reports false both ways.
        await("productsError:com.samsung:-1002");
        billing.isBillingAvailable(TestSdk.context(), available -> events.add("available:" + available));
        await("available:false");
        assertFalse(billing.isBillingAvailable(TestSdk.context()));
    }
}
