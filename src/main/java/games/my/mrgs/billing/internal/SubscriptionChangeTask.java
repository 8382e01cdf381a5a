/*
 * Replaces an owned subscription with a new plan. run moves to a background thread and queries
 * owned subscription purchases, looking for the one that contains the old SKU so it can use its
 * purchase token. It then goes through the owner's runWhenConnected to launch a billing flow that
 * replaces the old subscription with time proration. Each failure is reported to the owner against
 * the old product, and a successful launch records the payload and pending request on the owner
 * just as an ordinary purchase does.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collections;
import java.util.List;

final class SubscriptionChangeTask implements Runnable {

	final Activity activity;
	final GooglePlayBilling owner;
	/**
	 * Holds the subscription being replaced, not the new plan; the new plan comes from
	 * purchaseRequest.
	 */
	final GoogleProduct product;
	final PurchaseRequestContext purchaseRequest;

	SubscriptionChangeTask(GooglePlayBilling googlePlayBilling,
						   GoogleProduct product, PurchaseRequestContext purchaseRequest,
						   Activity activity) {
		this.owner = googlePlayBilling;
		this.product = product;
		this.purchaseRequest = purchaseRequest;
		this.activity = activity;
	}

	private void queryOldPurchase(GoogleProduct oldProduct, PurchaseRequestContext<GoogleProduct> purchaseRequestContext, Activity activity) {
		QueryPurchasesParams params =
				QueryPurchasesParams.newBuilder()
						.setProductType(BillingClient.ProductType.SUBS)
						.build();

		// The result is handled in onPurchasesQueried, with the arguments captured here.
		owner.billingClient.queryPurchasesAsync(params, (result, purchases) -> onPurchasesQueried(oldProduct, purchaseRequestContext, activity, result, purchases));
	}

	@Override
	public final void run() {
		MRGSThreadUtil.invokeInBackground(() -> queryOldPurchase(product, purchaseRequest, activity));
	}

	private void onPurchasesQueried(GoogleProduct oldProduct, PurchaseRequestContext<GoogleProduct> purchaseRequestContext, Activity activity, BillingResult result, List<Purchase> purchases) {
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			MRGSError error = MRGSBillingError.google(result.getResponseCode(), "queryPurchases with error: " + result);
			owner.onPurchaseFailed(error, oldProduct, null);
		} else {
			// Matches the old SKU against every product id of each purchase, through hasProduct.
			Optional<Purchase> old = MRGSCollections.find(purchases, oldProduct.getSku(), SubscriptionChangeTask::hasProduct);

			// Without the old purchase there is no token to replace, so the change fails before
			// any flow starts.
			if (!old.isPresent()) {
				MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "queryPurchases cannot return purchase token for old subscription");
				owner.onPurchaseFailed(error, oldProduct, null);
			} else {
				GoogleProduct bestPlan = purchaseRequestContext.getProduct();
				Purchase oldPurchase = old.get();
				// Goes through runWhenConnected so the flow launches on the UI thread and waits
				// for a reconnect if the client dropped after the query.
				owner.runWhenConnected(() -> launchUpgradeFlow(bestPlan, oldPurchase, activity, purchaseRequestContext, result, oldProduct));
			}
		}
	}

	private static boolean hasProduct(Purchase purchase, String productId) {
		return purchase.getProducts().contains(productId);
	}

	private void launchUpgradeFlow(GoogleProduct bestPlan, Purchase oldPurchase, Activity activity, PurchaseRequestContext<GoogleProduct> purchaseRequestContext, BillingResult result, GoogleProduct oldProduct) {
		BillingFlowParams.ProductDetailsParams bestPlanParams =
				BillingFlowParams.ProductDetailsParams.newBuilder()
						.setProductDetails(bestPlan.getOriginalProduct())
						.setOfferToken(bestPlan.getOfferToken())
						.build();

		BillingFlowParams.SubscriptionUpdateParams updateParams =
				BillingFlowParams.SubscriptionUpdateParams.newBuilder()
						.setOldPurchaseToken(oldPurchase.getPurchaseToken())
						.setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
						.build();

		// Launch the billing flow
		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(Collections.singletonList(bestPlanParams))
				.setSubscriptionUpdateParams(updateParams)
				.build();

		BillingResult billingResult = owner.billingClient.launchBillingFlow(activity, flowParams);
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			// The payload is stored under the new plan's SKU, because purchase processing looks it
			// up by the purchase's first product id.
			owner.payloadStorage.putPayload(bestPlan.getSku(), purchaseRequestContext.getDeveloperPayload());
			owner.pendingPurchase = purchaseRequestContext;
		} else {
			MRGSError error = MRGSBillingError.google(billingResult.getResponseCode(), "launchBillingFlow with error: " + result);
			owner.onPurchaseFailed(error, oldProduct, null);
		}
	}
}
