/*
 * Answers every billing call through a licence gate: newInstance starts Amazon's licence check,
 * and until its listener calls onLicenseResponse, the products, purchase, restore and availability
 * actions queue up in waiting. Once the status is known, the queue is drained and later actions
 * run straight away, all on the UI thread. No outcome offers products: products and purchase
 * requests always get an error from error(), availability is always false and a restore simply
 * completes.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.LicenseResponse;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Amazon Appstore billing. Nothing is sold before Amazon's licence server has licensed the app:
 * until it answers, calls wait; after a refusal every products, purchase and restore call answers
 * through the delegate with an MRGSBillingError.amazon error naming the licence status.
 */
public final class AmazonBilling extends MRGSBilling {
    /**
     * Read only when a queued action runs, so a delegate set before the licence answers still
     * receives the result.
     */
    private MRGSBillingDelegate delegate;
    /** Null until the licence server answers. */
    private volatile LicenseResponse.RequestStatus licence;
    /**
     * Guarded by its own monitor, which also covers setting licence, so no action is added after
     * the queue has been drained.
     */
    private final List<Runnable> waiting = new ArrayList<>();

    private AmazonBilling() {
    }

    /** The billing, with the licence check started. */
    @NonNull
    public static AmazonBilling newInstance() {
        final AmazonBilling billing = new AmazonBilling();
        LicensingService.verifyLicense(MRGService.getAppContext(), new AmazonBillingLicensingListener(billing));
        return billing;
    }

    void onLicenseResponse(@NonNull LicenseResponse response) {
        MRGSLog.d("AmazonBilling licence: " + response.getRequestStatus());
        final List<Runnable> actions;
        synchronized (waiting) {
            // The status is set and the queue copied and cleared under the same lock that
            // afterLicence checks, so each action either lands in the queue before the drain or
            // sees the status; none is lost or run twice.
            licence = response.getRequestStatus();
            actions = new ArrayList<>(waiting);
            waiting.clear();
        }
        // Posted after the lock is released, each one to the UI thread.
        for (Runnable action : actions) {
            MRGSThreadUtil.runOnUiThread(action);
        }
    }

    /** Runs the action on the UI thread once the licence is known. */
    private void afterLicence(Runnable action) {
        synchronized (waiting) {
            if (licence == null) {
                waiting.add(action);
                return;
            }
        }
        MRGSThreadUtil.runOnUiThread(action);
    }

    /**
     * A refused licence gives its status as the code (the RequestStatus ordinal); a licensed app
     * still gets an error: Amazon's in-app purchasing is not in this build.
     */
    private MRGSError error() {
        // Only called after the licence is known, so licence is not null here.
        if (licence == LicenseResponse.RequestStatus.LICENSED) {
            return MRGSBillingError.amazon(MRGSBillingError.InnerError, "Amazon in-app purchasing is not available in this build");
        }
        return MRGSBillingError.amazon(licence.ordinal(), "Amazon licence check failed: " + licence);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // This synchronous check does not wait for the licence and is always false.
        return false;
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback) {
        // Answers false, but only after the licence check, like the other calls.
        afterLicence(() -> callback.onAvailable(false));
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.d("AmazonBilling: openSubscriptionManager is not supported");
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        afterLicence(() -> {
            if (delegate != null) {
                delegate.onReceiveProductsError(BankProductsResponse.newInstance(error()));
            }
        });
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return Collections.emptyList();
    }

    @Override
    public void buyItem(String sku) {
        buyItem(sku, null);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // A null request still gets a failed purchase, with a null product id and an empty
        // payload.
        final String sku = request != null ? request.getProductId() : null;
        final String payload = request != null ? request.getDeveloperPayload().orElse("") : "";
        afterLicence(() -> {
            if (delegate != null) {
                delegate.onReceiveFailedPurchase(new BankPurchaseResult(sku, null, error(), payload));
            }
        });
    }

    @Override
    public void redeemPromoCode(String code) {
        MRGSLog.d("AmazonBilling: redeemPromoCode is not supported");
    }

    /** Nothing can be owned without a licence: the restore completes at once. */
    @Override
    public void restoreTransaction() {
        afterLicence(() -> {
            if (delegate != null) {
                delegate.onTransactionsRestoreCompleted();
            }
        });
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        // No product is ever loaded, so there is no info for any id.
        return null;
    }

    @Override
    public String getBillingName() {
        return "amazon";
    }
}
