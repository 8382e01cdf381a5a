/*
 * Records which of the three billing entry points (load products, buy, restore) have been called
 * and turns those flags into diagnostic text. The flags only go from false to true.
 * getIntegrationResult prints them, getRecommendations adds one hint for each flag still false,
 * and the stored params decide whether settings are reported.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.billing.MRGSSamsungBillingParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class BillingDiagnostic extends DiagnosticInfo {
	private static final String TAG = "MRGSBilling";

	/**
	 * Each flag is set by its matching public method below, and nothing here resets it.
	 */
	private boolean isLoadProductsCalled;
	private boolean isBuyProductCalled;
	private boolean isRestoreTransactionsCalled;

	private MRGSSamsungBillingParams params;

	private BillingDiagnostic() {
	}

	public void buyProduct() {
		isBuyProductCalled = true;
	}

	@NonNull
	@Override
	public String getIntegrationResult() {
		return "MRGSBilling{\n" +
				"\tisEnabled: true\n" +
				"\tisLoadProductsCalled: " + isLoadProductsCalled + "\n" +
				"\tisBuyProductCalled: " + isBuyProductCalled + "\n" +
				"\tisRestoreTransactionsCalled: " + isRestoreTransactionsCalled + "\n" +
				"}";
	}

	@NonNull
	@Override
	public String getSettingsInfo() {
		// An empty string is returned when no params were set, which matches hasSettings returning
		// false.
		if (params != null) {
			return params.toString();
		}
		return "";
	}

	@Override
	public boolean hasSettings() {
		return params != null;
	}

	public void loadProducts() {
		isLoadProductsCalled = true;
	}

	public void restoreTransactions() {
		isRestoreTransactionsCalled = true;
	}

	public void setParams(MRGSSamsungBillingParams params) {
		this.params = params;
	}

	@NonNull
	@Override
	public String getRecommendations() {
		// Hints are appended in a fixed order. If all three calls were made the result is empty,
		// and if none were made all three lines appear.
		String result = "";
		if (!isLoadProductsCalled) {
			result = result + "If You are using MRGS Billing API, please call requestProductsInfo() method to load information about bank products.\n";
		}

		if (!isBuyProductCalled) {
			result = result + "If You are using MRGS Billing API, please call buyItem (or purchaseProduct() in Unity) method to make a purchase.\n";
		}

		if (!isRestoreTransactionsCalled) {
			result = result + "If You are using MRGS Billing API, please call restoreTransaction (or restorePurchase in Unity) method to restore uncompleted billing transactions on application start.\n";
		}

		return result;
	}
}
