/*
 * Forwards every billing call to a replaceable backend, so callers can keep one reference while
 * the real implementation is supplied later. Until setBilling runs, the backend is an
 * UninitializedBilling, which logs each call and reports billing as unavailable. Afterwards each
 * override passes its arguments and return value straight through to the object given.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

final class DelegatingBilling extends MRGSMyGamesBilling
{
	
	/**
	 * Starts as the placeholder so that calls made before setBilling reach an object instead of a
	 * null field.
	 */
	private MRGSBilling billing = new UninitializedBilling();
	
	/**
	 * Swaps the backend for all later calls. Calls already made are not replayed on the new
	 * object.
	 */
	public final void setBilling(final @NonNull MRGSMyGamesBilling billing)
	{
		this.billing = billing;
	}
	
	@Override
	public final boolean isBillingAvailable(final Context context)
	{
		// Returns the backend's answer, which is always false while the placeholder is in place.
		return billing.isBillingAvailable(context);
	}
	
	@Override
	public final void isBillingAvailable(final @NonNull Context context, final MRGSBillingAvailableCallback callback)
	{
		billing.isBillingAvailable(context, callback);
	}
	
	@Override
	public final void openSubscriptionManager(final @NonNull Activity activity)
	{
		billing.openSubscriptionManager(activity);
	}
	
	@Override
	public final void setDelegate(final MRGSBillingDelegate delegate)
	{
		billing.setDelegate(delegate);
	}
	
	@Override
	public final void requestProductsInfo(final MRGSBillingEntities.MRGSBankProductsRequest request)
	{
		billing.requestProductsInfo(request);
	}
	
	@Override
	public final @NonNull List<MRGSBillingProduct> getLoadedProducts()
	{
		return billing.getLoadedProducts();
	}
	
	@Override
	public final void buyItem(final String itemIdentifier)
	{
		billing.buyItem(itemIdentifier);
	}
	
	@Override
	public final void buyItem(final String itemIdentifier, final String developerPayload)
	{
		billing.buyItem(itemIdentifier, developerPayload);
	}
	
	@Override
	public final void buyItem(final MRGSBillingEntities.MRGSBankPurchaseRequest request)
	{
		billing.buyItem(request);
	}
	
	@Override
	public final void redeemPromoCode(final String code)
	{
		billing.redeemPromoCode(code);
	}
	
	@Override
	public final void restoreTransaction()
	{
		billing.restoreTransaction();
	}
	
	@Override
	public final void autoRestoreTransactions(final boolean autoRestore)
	{
		billing.autoRestoreTransactions(autoRestore);
	}
	
	@Override
	public final MRGSBillingProduct getProductInfo(final String productId)
	{
		return billing.getProductInfo(productId);
	}
	
	@Override
	public final String getBillingName()
	{
		return billing.getBillingName();
	}
}
