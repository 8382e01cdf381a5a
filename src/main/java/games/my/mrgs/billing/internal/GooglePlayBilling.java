/*
 * Connects to the Play billing client and drives product loading, purchases, restores and the
 * consume or acknowledge step through it. Work that needs a connection goes through
 * runWhenConnected. When the client is ready the work is posted to the UI thread; otherwise it is
 * queued, one connection attempt is started on a single-thread executor, and
 * onBillingSetupFinished drains the queue. Purchase results arrive in onPurchasesUpdated and are
 * processed in the background, with validation built by createValidationRequest. Developer
 * payloads are kept per SKU in payloadStorage, and the last launched request is kept in
 * pendingPurchase for cancel and failure reports.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GooglePlayBilling extends GoogleBilling<GoogleProduct, GooglePurchaseTransaction> implements PurchasesUpdatedListener, BillingClientStateListener {

	/**
	 * Maps each SKU to a developer payload. It is filled before a purchase flow starts, here and
	 * in SubscriptionChangeTask, and read back when purchases are processed, restored or
	 * validated.
	 */
	final PayloadStorage payloadStorage = new PayloadStorage();
	/**
	 * Package-private so SubscriptionChangeTask can query purchases and launch flows on the same
	 * client.
	 */
	final BillingClient billingClient;
	/**
	 * A single thread runs startConnection off the caller's thread, one call at a time.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Set only after launchBillingFlow returns OK. It is volatile because it is written after a
	 * launch and read in purchase callbacks that may run on another thread.
	 */
	volatile PurchaseRequestContext<GoogleProduct> pendingPurchase = null;

	/**
	 * connected becomes true only after a setup result of OK. connecting blocks a second
	 * connection attempt while one is in progress. Both flags are cleared on disconnect.
	 */
	private boolean connected;

	private boolean connecting;

	/**
	 * Holds actions waiting for a connection. It is a concurrent queue because actions can be
	 * added from any thread while setup drains the queue on another.
	 */
	private final ConcurrentLinkedQueue<Runnable> pendingActions = new ConcurrentLinkedQueue<>();

	public GooglePlayBilling(@NonNull Context context) {
		Preconditions.checkNotNull(context, "Context cannot be null.");
		// enablePendingPurchases lets pending purchases reach onPurchasesUpdated, where the
		// PENDING branch of processPurchases handles them.
		billingClient = BillingClient.newBuilder(context)
				.enablePendingPurchases()
				.setListener(this)
				.build();
	}

	@Override
	public final void processValidatedPurchase(@NonNull GoogleProduct product, @NonNull GooglePurchaseTransaction transaction) {
		// Products of type "cons" are consumed; every other type, "subs" included, is acknowledged
		// instead.
		if (product.getType().equals("cons")) {
			consumeInBackground(transaction, product);
		} else {
			acknowledgeInBackground(transaction, product);
		}
	}

	@NonNull
	@Override
	public final HttpRequest createValidationRequest(@NonNull GoogleProduct product, @NonNull GooglePurchaseTransaction purchaseTransaction) throws Exception {
		GoogleProduct googleProduct = (GoogleProduct) product;
		GooglePurchaseTransaction transaction = (GooglePurchaseTransaction) purchaseTransaction;

		final JSONArray products = new JSONArray();
		// Adds one JSON entry per product id in the purchase. Title and price are added only for
		// products already loaded, and no price is sent when the product type is "subs".
		for (String productId: transaction.getProducts()) {
			final JSONObject productObject = new JSONObject();
			productObject.put("productId", productId);
			final GoogleProduct targetProduct = (GoogleProduct) findProduct(productId);
			if (targetProduct != null) {
				productObject.put("title", targetProduct.getTitle());
				if (!googleProduct.getType().equals("subs")) {
					try {
						// Prices arrive in micros, so "1990000" becomes 1.99. If the micros string
						// does not parse, the display price string is sent instead and no currency
						// is added.
						double costMicros = Double.parseDouble(targetProduct.getPriceMicros());
						double costValue = costMicros * 1e-06;

						productObject.put("price", costValue);
						productObject.put("currency", targetProduct.getCurrency());
					} catch (Exception ignored) {
						productObject.put("price", targetProduct.getPrice());
					}
				}
			}
			products.put(productObject);
		}

		JSONObject device = new JSONObject();
		device.put("deviceId", DeviceUtils.getDeviceIdBlocking());
		device.put("country", MRGSDevice.getInstance().getCountry());
		if (DeviceUtils.hasAdvertisingId()) {
			device.put("idfa", DeviceUtils.getAdvertisingId());
		}
		if (DeviceUtils.hasVendorId()) {
			device.put("idfv", DeviceUtils.getVendorId());
		}

		JSONObject user = new JSONObject();
		// For "cons" purchases, the user stored with the SKU's payload is used first, then the
		// current user, then an empty string. Other types use the current user or an empty string.
		if (googleProduct.getType().equals("cons")) {
			user.put("userId",
					payloadStorage.retrieveUserFromPayload(googleProduct.getSku()).orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
		} else {
			user.put("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
		}

		MRGSMap transactionReceipt = new MRGSMap()
				.addObject("signature", transaction.getSignature())
				.addObject("data", transaction.getRawPurchaseResult());

		JSONObject params = new JSONObject();
		params.put("productParams", products);
		params.put("device", device);
		params.put("user", user);
		// Purchase time in milliseconds becomes seconds by integer division; for example,
		// 1700000000123 gives 1700000000.
		params.put("createTime", (long) transaction.getPurchaseTime() / 1000);
		params.put("transactionId", transaction.getTransactionId());
		params.put("developerPayload", transaction.getDeveloperPayload());
		// Signature and raw purchase data are nested together as a JSON string, not as an object.
		params.put("transactionReceipt", MRGSJson.stringWithMap(transactionReceipt));
		params.put("isSubscription", googleProduct.getType().equals("subs"));

		if (DeviceUtils.hasAppsFlyerId()) {
			params.put("appsflyerId", DeviceUtils.getAppsFlyerId());
		}

		String appId = MRGSApplication.getInstance().getAppId();
		// The service host builds the URL from the app id, and the request is a JSON POST of
		// params.
		final String url = ((MRGServiceImpl) MRGService.getInstance()).getHost().paymentsGoogle(appId);
		return new HttpRequest.Builder()
				.url(url)
				.post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, params.toString()))
				.build();
	}

	@Override
	public final boolean isBillingAvailable(Context context) {
		// Reports current readiness only. Unlike the callback overload, it never starts a
		// connection.
		return isReady();
	}

	@Override
	public final void onBillingServiceDisconnected() {
		MRGSLog.d("MRGSBilling onBillingServiceDisconnected");
		// Both flags are cleared so the next connectToService call is not blocked by the old
		// state.
		connecting = false;
		connected = false;

		// Reconnects only while the app is active. Otherwise the next runWhenConnected call starts
		// the connection.
		if (MRGService.getInstance().isAppActive()) {
			connectToService();
		}
	}

	@Override
	public final void onBillingSetupFinished(BillingResult result) {
		connecting = false;
		// Any code other than OK leaves connected false, so isReady stays false. Queued actions
		// are still posted below, so each one must cope with a client that is not ready; an
		// availability callback, for example, then reports false.
		connected = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
		if (!connected) {
			MRGSLog.d("MRGSBilling can not connect to billing service " + result.getDebugMessage());
		} else {
			MRGSLog.d("MRGSBilling onBillingSetupFinished");
		}

		// Posts each queued action to the UI thread once, in the order queued. Actions are taken
		// out one at a time, so one queued meanwhile is posted too rather than cleared unrun.
		Runnable action;
		while ((action = pendingActions.poll()) != null) {
			MRGSThreadUtil.runOnUiThread(action);
		}
	}

	@Override
	public final void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
		if (purchases != null) {
			// Tracking receives a copy of every non-null purchase list, whatever the response
			// code.
			MRGSMobTrackingDispatcher.dispatchPurchaseUpdated(billingResult.getResponseCode(), new ArrayList<>(purchases));
		}

		// A null list with an OK code skips this branch and the cancel branch, so it is reported
		// as a failure.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			BillingMetrics.logPurchasedEvent();

			processPurchasesAsync(purchases);
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			BillingMetrics.logCanceledEvent();

			if (purchases != null && !purchases.isEmpty()) {
				for (Purchase purchase: purchases) {
					// Only the first product id of each purchase is used. An id that was never
					// loaded is reported with a bare BillingProduct.
					final String productId = purchase.getProducts().get(0);
					final MRGSBillingProduct product = findProduct(productId);
					onPurchaseCancelled(product != null ? product : new BillingProduct(productId),
							new GooglePurchaseTransaction(purchase,
									pendingPurchase != null ? pendingPurchase.getDeveloperPayload() : null));
				}
			} else {
				// With no purchases, the cancel is attributed to the pending request's product, or
				// to a placeholder id "unknown" if no flow was launched.
				onPurchaseCancelled(pendingPurchase != null ? pendingPurchase.getProduct() : new BillingProduct("unknown"), null);
			}
		} else {
			BillingMetrics.logFailedEvent();

			String errorMessage;
			String debugMessage = billingResult.getDebugMessage();
			// The error text uses the debug message when there is one and the response code when
			// it is empty.
			if (MRGSStringUtils.isNotEmpty(debugMessage)) {
				errorMessage = "onPurchasesUpdated with debugMessage: " + debugMessage;
			} else {
				errorMessage = "onPurchasesUpdated with responseCode: " + billingResult.getResponseCode();
			}

			MRGSError error = MRGSBillingError.google(billingResult.getResponseCode(), errorMessage);
			if (purchases != null && !purchases.isEmpty()) {
				for (Purchase purchase: purchases) {
					final String productId = purchase.getProducts().get(0);
					final MRGSBillingProduct product = findProduct(productId);
					onPurchaseFailed(error, product != null ? product : new BillingProduct(productId),
							new GooglePurchaseTransaction(purchase,
									pendingPurchase != null ? pendingPurchase.getDeveloperPayload() : null));
				}
			} else {
				onPurchaseFailed(error, pendingPurchase != null ? pendingPurchase.getProduct() : new BillingProduct("unknown"), null);
			}
		}
	}

	@Override
	public final void openSubscriptionManager(@NonNull Activity context) {
		// Opens the Play subscriptions page for this app's package through an ACTION_VIEW intent.
		final String url = String.format("https://play.google.com/store/account/subscriptions?package=%s", context.getPackageName());
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		context.startActivity(intent);
	}

	@Override
	public final void redeemPromoCode(String code) {
		// Does nothing when there is no current activity.
		final Activity activity = MRGService.getInstance().getCurrentActivity();
		if (activity != null) {
			final String url = "https://play.google.com/redeem?code=" + code;
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(intent);
		}
	}

	@Override
	public final void isBillingAvailable(@NonNull Context c, final MRGSBilling.MRGSBillingAvailableCallback callback) {
		if (isReady()) {
			if (callback != null) {
				// When ready, the callback is called directly on the caller's thread. Otherwise it
				// is queued, then posted to the UI thread, where it reports readiness at that
				// moment.
				callback.onAvailable(isReady());
			}
		} else {
			runWhenConnected(() -> notifyAvailableOnUiThread(callback));
		}
	}

	private void acknowledgePurchase(GooglePurchaseTransaction transaction, GoogleProduct product) {
		// An already acknowledged purchase skips the acknowledge call and completes directly.
		if (transaction.isAcknowledged()) {
			completePurchase(product, transaction);
		} else {
			final AcknowledgePurchaseParams acknowledgeParams =
					AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(transaction.getPurchaseToken())
							.build();
			// The callback completes the purchase on OK and reports a failure otherwise.
			billingClient.acknowledgePurchase(acknowledgeParams, (billingResult) -> onAcknowledgeResponse(product, transaction, billingResult));
		}
	}

	@Override
	public final void loadProducts(@NonNull Set productIds) {
		// productIds holds MRGSPair elements whose first value is the SKU, as queryProductDetails
		// reads them.
		runWhenConnected(() -> queryProductDetails(productIds));
	}

	@Override
	public final void buyItem(@NonNull Activity activity, @NonNull PurchaseRequestContext<GoogleProduct> purchaseRequestContext) {
		String oldSubscriptionId = purchaseRequestContext.getPurchaseRequest().getOldSubscriptionId();
		// A non-empty old subscription id turns the request into a subscription change. The old
		// product must already be loaded so its SKU can be matched against owned purchases.
		if (MRGSStringUtils.isNotEmpty(oldSubscriptionId)) {
			GoogleProduct oldProduct = findProduct(oldSubscriptionId);
			if (oldProduct == null) { // subscription didn't loaded
				onPurchaseFailed(
						MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
								"Couldn't change subscription, cause: old subscription ('" + oldSubscriptionId + "') wasn't loaded. Please load the product before to interact with it"),
						purchaseRequestContext.getProduct(), null);
			} else { // change subscription
				// The task is posted to the UI thread once connected and moves the owned-purchases
				// query to the background.
				runWhenConnected(new SubscriptionChangeTask(this, oldProduct,
						purchaseRequestContext, activity));
			}
		} else { // launch default purchase flow
			startPurchase(activity, purchaseRequestContext);
		}
	}

	private void launchPurchaseFlow(GoogleProduct product, PurchaseRequestContext<GoogleProduct> context, Activity activity) {
		BillingFlowParams.ProductDetailsParams selectedPlan =
				BillingFlowParams.ProductDetailsParams.newBuilder()
						.setProductDetails(product.getOriginalProduct())
						.setOfferToken(product.getOfferToken())
						.build();

		final BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(Collections.singletonList(selectedPlan));

		String userId = context.getUserId();
		String accountId = context.getPurchaseRequest().getObfuscatedAccountId();
		// With no account id given, the MD5 of the user id is used. A profile id is only sent when
		// an account id exists.
		if (MRGSStringUtils.isEmpty(accountId)) accountId = MRGS.md5(userId);
		if (MRGSStringUtils.isNotEmpty(accountId)) builder.setObfuscatedAccountId(accountId);

		String profileId = context.getPurchaseRequest().getObfuscatedProfileId();
		if (MRGSStringUtils.isNotEmpty(accountId) && MRGSStringUtils.isNotEmpty(profileId))
			builder.setObfuscatedProfileId(profileId);

		BillingMetrics.logPurchasingEvent();

		// Launch the billing flow
		BillingResult billingResult = billingClient.launchBillingFlow(activity, builder.build());
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			// Recorded only on a successful launch, so a later cancel or failure callback can be
			// tied to this request. A failed launch is reported at once with the product and no
			// transaction.
			this.pendingPurchase = context;
		} else {
			String errorMessage;
			String debugMessage = billingResult.getDebugMessage();
			if (MRGSStringUtils.isNotEmpty(debugMessage)) {
				errorMessage = "launchBillingFlow with debugMessage: " + debugMessage;
			} else {
				errorMessage = "launchBillingFlow with responseCode: " + billingResult.getResponseCode();
			}
			MRGSError error = MRGSBillingError.google(billingResult.getResponseCode(), errorMessage);
			onPurchaseFailed(error, product, null);
		}
	}

	private boolean isReady() {
		// Both the local flag and the client's own state must agree.
		final boolean available = connected && billingClient.isReady();
		MRGSLog.d("MRGSBilling isBillingAvailable: " + available);
		return available;
	}

	private void connectToService() {
		MRGSLog.d("MRGSBilling connectToService: " +
				"connected=" + connected + " " +
				"connecting=" + connecting);

		// Prevents overlapping startConnection calls. An attempt already in progress drains the
		// queue when it finishes.
		if (connected || connecting) {
			return;
		}

		// Set before the hand-off so a second call made before the executor runs returns early.
		connecting = true;

		MRGSLog.d("MRGSBilling startConnection");
		executor.execute(this::connect);
	}

	private void connect() {
		try {
			billingClient.startConnection(this);
		} catch (Exception exception) {
			MRGSLog.error("MRGSBilling connection failed: " + exception.getMessage(), exception);
			String message = exception.getMessage();
			if (MRGSStringUtils.isEmpty(message)) {
				message = "Couldn't make the billing connection";
			}

			final BillingResult error = BillingResult.newBuilder()
					.setResponseCode(BillingClient.BillingResponseCode.ERROR)
					.setDebugMessage(message)
					.build();
			onBillingSetupFinished(error);
		}
	}

	private void queryPurchases() {
		// Restores both one-time and subscription purchases and passes them to
		// handleUpdatedPurchases.
		final List<String> productTypes = Arrays.asList(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS);
		PurchaseRestorer
				.create(billingClient, productTypes)
				.startRestore(this::handleUpdatedPurchases);
	}

	private void queryPurchasesAsync() {
		MRGSThreadUtil.invokeInBackground(this::queryPurchases);
	}

	// Runs the action on the UI thread once the billing client is connected, connecting first if needed.
	void runWhenConnected(Runnable action) {
		// If ready, the action is posted to the UI thread at once. Otherwise it is queued before
		// the connection is requested, so setup finishing will post it.
		if (isReady()) {
			MRGSThreadUtil.runOnUiThread(action);
		} else {
			pendingActions.add(action);
			connectToService();
		}
	}

	@Override
	public final void startRestore() {
		// The purchase query itself runs in the background, even though runWhenConnected posts
		// this step to the UI thread.
		runWhenConnected(this::queryPurchasesAsync);
	}

	private void handleUpdatedPurchases(List<Purchase> purchases) {
		List<GooglePurchaseTransaction> transactions = new ArrayList<>();
		for (Purchase purchase: purchases) {
			// The payload is looked up by the first product id, with an empty string when none was
			// stored.
			final String payload = payloadStorage.getPayload(purchase.getProducts().get(0)).orElse("");
			GooglePurchaseTransaction transaction = new GooglePurchaseTransaction(purchase, payload);
			transactions.add(transaction);
		}
		restorePurchases(transactions);
	}

	private void notifyAvailability(MRGSBilling.MRGSBillingAvailableCallback c) {
		if (c != null) {
			c.onAvailable(isReady());
		}
	}

	private void queryProductDetails(Set productIds) {
		ProductDetailsCollector productsCollector = new ProductDetailsCollector(billingClient, productIds);
		productsCollector.collect(new Collector.ResultCallback<List<GoogleProduct>>() {
			@Override
			public void onSuccess(@NonNull List<GoogleProduct> result) {
				// Any requested SKU missing from the result is reported as failed. For example,
				// requesting a and b when only a comes back gives the failed list [b].
				Set<String> completed = new HashSet<>();
				for (GoogleProduct product: result) {
					completed.add(product.getSku());
				}

				LinkedList<String> failed = new LinkedList<>();
				for (Object obj: productIds) {
					MRGSPair<String, String> pair = (MRGSPair<String, String>) obj;
					if (!completed.contains(pair.first)) {
						failed.add(pair.first);
					}
				}

				onProductsLoaded(result, failed);
			}

			@Override
			public void onFailed(@NonNull MRGSError error) {
				reportProductsFailure(error);
			}
		});
	}

	private void startPurchase(@NonNull Activity activity, @NonNull PurchaseRequestContext<GoogleProduct> context) {
		final GoogleProduct product = context.getProduct();
		// The payload is saved before connecting, so it is already stored when the purchase update
		// arrives, even if setup must finish first.
		payloadStorage.putPayload(product.getSku(), context.getDeveloperPayload());

		runWhenConnected(() -> launchPurchaseFlow(product, context, activity));
	}

	private void notifyAvailableOnUiThread(MRGSBilling.MRGSBillingAvailableCallback c) {
		MRGSThreadUtil.runOnUiThread(() -> notifyAvailability(c));
	}

	private void processPurchasesAsync(List<Purchase> purchases) {
		// The list is copied before the background hand-off, so later changes to the caller's list
		// do not affect processing.
		final LinkedList<Purchase> copy = new LinkedList<>(purchases);
		MRGSThreadUtil.invokeInBackground(() -> processPurchases(copy));
	}

	private void processPurchases(LinkedList<Purchase> updates) {
		for (Purchase purchase : updates) {
			final String productId = purchase.getProducts().get(0);
			final GoogleProduct product = findProduct(productId);
			final GooglePurchaseTransaction transaction = new GooglePurchaseTransaction(purchase, payloadStorage.getPayload(purchase.getProducts().get(0)).orElse(""));

			// A purchase whose SKU was never loaded fails with unknownProduct and is not
			// validated.
			if (product == null) {
				onPurchaseFailed(
						MRGSBillingError.unknownProduct(productId),
						new BillingProduct(productId),
						transaction);
				continue;
			}

			switch (purchase.getPurchaseState()) {
				case Purchase.PurchaseState.PURCHASED: {
					// Only the PURCHASED state is validated. PENDING only logs and notifies, and
					// UNSPECIFIED_STATE fails with code 0.
					validatePurchase(product, transaction);
					break;
				}
				case Purchase.PurchaseState.PENDING: {
					BillingMetrics.logPendingEvent();
					notifyPurchasePending(product, transaction);
					break;
				}
				case Purchase.PurchaseState.UNSPECIFIED_STATE: {
					onPurchaseFailed(
							MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE"),
							product,
							transaction);
					break;
				}
			}
		}
	}

	private void consumeInBackground(@NonNull GooglePurchaseTransaction transaction, @NonNull GoogleProduct product) {
		MRGSThreadUtil.invokeInBackground(() -> consumePurchase(transaction, product));
	}

	private void onConsumeResponse(GoogleProduct product, GooglePurchaseTransaction transaction, BillingResult result, String token) {
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			// The purchase completes only after the consume returns OK. Any other code fails it,
			// with the result in the message.
			completePurchase(product, transaction);
		} else {
			MRGSError error = MRGSBillingError.google(result.getResponseCode(), "consumeAsync with error: " + result);

			BillingMetrics.logConsumingFailedEvent();
			onPurchaseFailed(error, product, transaction);
		}
	}

	private void acknowledgeInBackground(@NonNull GooglePurchaseTransaction transaction, @NonNull GoogleProduct product) {
		MRGSThreadUtil.invokeInBackground(() -> acknowledgePurchase(transaction, product));
	}

	private void onAcknowledgeResponse(GoogleProduct product, GooglePurchaseTransaction transaction, BillingResult result) {
		// Handles outcomes the same way as onConsumeResponse, but for an acknowledgement.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			completePurchase(product, transaction);
		} else {
			MRGSError error = MRGSBillingError.google(result.getResponseCode(), "onAcknowledgePurchaseResponse with error: " + result);

			BillingMetrics.logConsumingFailedEvent();
			onPurchaseFailed(error, product, transaction);
		}
	}

	private void consumePurchase(GooglePurchaseTransaction transaction, final GoogleProduct product) {
		final ConsumeParams consumeParams = ConsumeParams.newBuilder()
				.setPurchaseToken(transaction.getPurchaseToken())
				.build();

		// The callback also passes back the token, but onConsumeResponse decides on the response
		// code alone.
		billingClient.consumeAsync(consumeParams, (result, token) -> onConsumeResponse(product, transaction, result, token));
	}
}
