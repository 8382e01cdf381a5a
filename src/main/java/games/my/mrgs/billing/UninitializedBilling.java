/*
 * Placeholder billing backend that answers every call as if billing were unavailable. Each method
 * logs the call and a not-initialized message. Queries return fixed values: false, an empty list,
 * null or "unknown". Requests that expect a result reach the stored delegate, if there is one, as
 * a products or purchase error with code UnknownError. For anyone to be notified, setDelegate must
 * be called before such requests; otherwise they only log.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collections;
import java.util.List;

final class UninitializedBilling extends MRGSBilling
{
	/**
	 * Starts empty, so error callbacks are skipped until setDelegate supplies a listener. Passing
	 * null there resets it to empty.
	 */
	private Optional<MRGSBillingDelegate> delegate = Optional.empty();
	
	@Override
	public final boolean isBillingAvailable(final Context context)
	{
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		return false;
	}
	
	@Override
	public final void isBillingAvailable(final @NonNull Context context, final MRGSBillingAvailableCallback callback)
	{
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		if (callback != null)
		{
			// Also reports unavailability through the callback, so asynchronous callers get an
			// answer. A null callback is ignored.
			callback.onAvailable(false);
		}
	}
	
	@Override
	public final void openSubscriptionManager(final @NonNull Activity activity)
	{
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
	}
	
	@Override
	public final void setDelegate(final MRGSBillingDelegate delegate)
	{
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		this.delegate = Optional.ofNullable(delegate);
	}
	
	@Override
	public final void requestProductsInfo(final MRGSBillingEntities.MRGSBankProductsRequest request)
	{
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		// Without a delegate the request is dropped after logging, so no product callback fires at
		// all.
		if (delegate != null && delegate.isPresent())
		{
			final MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.UnknownError, "billing wasn't initialized");
			final BankProductsResponse bankResponse = BankProductsResponse.newInstance(error);
			delegate.get().onReceiveProductsError(bankResponse);
		}
	}
	
	@Override
	public final @NonNull List<MRGSBillingProduct> getLoadedProducts()
	{
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		// Callers get an immutable empty list, so adding to it throws
		// UnsupportedOperationException.
		return Collections.emptyList();
	}
	
	@Override
	public final void buyItem(final String itemIdentifier)
	{
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		notifyFailedPurchase(itemIdentifier, "");
	}
	
	@Override
	public final void buyItem(final String itemIdentifier, final String developerPayload)
	{
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		notifyFailedPurchase(itemIdentifier, developerPayload);
	}
	
	@Override
	public final void buyItem(final MRGSBillingEntities.MRGSBankPurchaseRequest request)
	{
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		// The request must not be null here, because its product id is read directly. Its other
		// fields are ignored.
		notifyFailedPurchase(request.getProductId(), "");
	}
	
	@Override
	public final void redeemPromoCode(final String code)
	{
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		// The promo code itself is reported in the product-id slot of the failed purchase.
		notifyFailedPurchase(code, "");
	}
	
	@Override
	public final void restoreTransaction()
	{
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
	}
	
	@Override
	public final void autoRestoreTransactions(final boolean autoRestore)
	{
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
	}
	
	@Override
	public final MRGSBillingProduct getProductInfo(final String productId)
	{
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		// Callers must handle null, since no product info exists before initialization.
		return null;
	}
	
	@Override
	public final String getBillingName()
	{
		MRGSLog.function();
		MRGSLog.d("billing wasn't initialized");
		return "unknown";
	}
	
	/**
	 * Builds a failed-purchase result with no purchase data (the second argument is null) and an
	 * UnknownError. For example, buyItem("coins", "p1") delivers a result for "coins" that carries
	 * payload "p1". Does nothing without a delegate.
	 */
	private void notifyFailedPurchase(final String productId, final String developerPayload)
	{
		if (delegate != null && delegate.isPresent())
		{
			final MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.UnknownError, "billing wasn't initialized");
			final BankPurchaseResult bankPurchase = new BankPurchaseResult(productId, null, error, developerPayload);
			delegate.get().onReceiveFailedPurchase(bankPurchase);
		}
	}
}
