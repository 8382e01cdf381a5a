package games.my.mrgs.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.List;

/**
 * Replaces a held subscription with another one. It looks up the old purchase to get its token,
 * then launches the update flow. Errors go to the owner together with the product they concern.
 */
final class SubscriptionUpdateTask implements Runnable
{
	final GooglePlayBilling owner;
	final Activity activity;
	final SkuProduct oldProduct;
	final SkuProduct newProduct;
	
	SubscriptionUpdateTask(final GooglePlayBilling owner, final SkuProduct oldProduct, final SkuProduct newProduct, final Activity activity)
	{
		this.owner = owner;
		this.oldProduct = oldProduct;
		this.newProduct = newProduct;
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// The purchase query runs off the calling thread.
		MRGSThreadUtil.invokeInBackground(() -> queryOldPurchases(oldProduct, newProduct, activity));
	}
	
	private void queryOldPurchases(final SkuProduct oldProduct, final SkuProduct newProduct, final Activity activity)
	{
		owner.billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (response, purchases) -> onPurchasesQueried(oldProduct, newProduct, activity, response, purchases));
	}
	
	private void onPurchasesQueried(final SkuProduct oldProduct, final SkuProduct newProduct, final Activity activity, final BillingResult response, final List<Purchase> purchases)
	{
		// If the query fails, the error is reported against the old product and no flow is
		// launched.
		if (response.getResponseCode() != BillingClient.BillingResponseCode.OK)
		{
			final String message = "queryPurchases with error: " + response;
			final MRGSError error = MRGSBillingError.GoogleBillingError(response.getResponseCode(), message);
			GooglePlayBilling.access$30400(owner, error, oldProduct);
			return;
		}
		// The purchase token of the old subscription is needed to replace it
		final Optional<Purchase> purchaseOpt = MRGSCollections.find(purchases, oldProduct.sku, SubscriptionUpdateTask::containsSku);
		if (purchaseOpt.isPresent())
		{
			final Purchase purchase = purchaseOpt.get();
			// The new product's payload is stored under its SKU before the update flow starts.
			owner.payloadStorage.putPayload(newProduct.getSku(), newProduct.developerPayload);
			GooglePlayBilling.access$30600(owner, () -> launchUpdateFlow(purchase, newProduct, activity, response));
		}
		else
		{
			// No purchase of the old SKU was found, so there is no token to replace.
			final MRGSError error = MRGSBillingError.MRGSBillingError(3, "queryPurchases cannot return purchase token for old subscription");
			GooglePlayBilling.access$30400(owner, error, oldProduct);
		}
	}
	
	private static boolean containsSku(final Purchase purchase, final String sku)
	{
		// A purchase may cover several SKUs, and any match counts.
		return purchase.getSkus().contains(sku);
	}
	
	private void launchUpdateFlow(final Purchase purchase, final SkuProduct newProduct, final Activity activity, final BillingResult response)
	{
		final BillingFlowParams.SubscriptionUpdateParams updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
				.setOldSkuPurchaseToken(purchase.getPurchaseToken())
				.setReplaceSkusProrationMode(1)
				.build();
		final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setSkuDetails(newProduct.getSkuDetails())
				.setSubscriptionUpdateParams(updateParams)
				.build();
		final BillingResult launchFlowResult = owner.billingClient.launchBillingFlow(activity, flowParams);
		// Launch failures are reported against the new product. Query failures are reported
		// against the old one.
		if (launchFlowResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
		{
			final String message = "launchBillingFlow with error: " + launchFlowResult;
			final MRGSError error = MRGSBillingError.GoogleBillingError(launchFlowResult.getResponseCode(), message);
			GooglePlayBilling.access$30400(owner, error, newProduct);
		}
	}
}
