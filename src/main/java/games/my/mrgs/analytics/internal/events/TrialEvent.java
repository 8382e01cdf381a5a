package games.my.mrgs.analytics.internal.events;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.internal.PaymentCheck;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.Map;
import java.util.TreeMap;

/**
 * Event used to log users that activated offer price (most likely free trial of products).
 */
public class TrialEvent extends AppsFlyerEvent {

    private final String method;
    private final String subscriptionId;
    private final String transactionId;
    private final String currencyCode;
    private final float revenue;

    /**
     * Revenue is always zero here. Neither the offer price nor the regular price in the response
     * is read.
     */
    @Deprecated
    private TrialEvent(@NonNull MRGSMap params) {
        this.revenue = 0;

        this.method = MapUtils.get(params, "billing", "");
        this.transactionId = MapUtils.get(params, "transactionId", "");

        MRGSMap product = MapUtils.get(params, "product", new MRGSMap());
        this.subscriptionId = MapUtils.get(product, "productIdentifier", "");
        this.currencyCode = MapUtils.get(product, "localeIdentifier", "");
    }

    /**
     * Reports zero revenue like the map-based constructor. The product price is ignored.
     */
    private TrialEvent(@NonNull String billingName,
                       @NonNull String transactionId,
                       @NonNull PaymentCheck.Product product) {
        this.revenue = 0;
        this.method = billingName;
        this.transactionId = transactionId;
        this.subscriptionId = product.getProductId();
        this.currencyCode = product.getCurrency();
    }

    /**
     * Create trial event from `MRGSBilling.charge()` response.
     * Response example:
     * {
     * "billing" : "MRGSBillingPlatform",
     * "paymentId": "200000000473693",
     * "transactionId": "GPA.0000-0000-0000-00000" ,
     * "recieptData": [Object object],
     * "product" : {
     * "productIdentifier" : "subscription",
     * "productType" : 1,
     * "price" : 100,
     * "localeIdentifier" : "USD",
     * "soft" : 1,
     * "title" : "Подписка на сервис",
     * "description" : "Подписка",
     * "itemId" : 0,
     * "count" : 0,
     * "offerPrice": {
     * "productIdentifier" : "subscription",
     * "productType" : 1,
     * "price" : 0,
     * "localeIdentifier" : "USD",
     * "soft" : 1,
     * "title" : "Подписка на сервис",
     * "description" : "Тестовый пробный период",
     * "itemId" : 0,
     * "count" : 0,
     * },
     * }
     *
     * @param params - post params from charge callback.
     * @return object for logging via sender
     */
    @Deprecated
    @NonNull
    public static TrialEvent newEvent(MRGSMap params) throws IllegalArgumentException {
        // Only a null or empty map is rejected. Missing keys become empty strings.
        if (params == null || params.isEmpty()) {
            throw new IllegalArgumentException("post params cannot be null or empty");
        }
        return new TrialEvent(params);
    }

    /**
     * Creates trial event from parameters obtained from receipt verification.
     *
     * @param billingName   - name of billing platform used for payment
     * @param transactionId - transaction id of payment
     * @param product       - details of payment product
     * @return object for logging via AF analytics sender
     */
    @NonNull
    public static TrialEvent newEvent(@NonNull String billingName,
                                      @NonNull String transactionId,
                                      @NonNull PaymentCheck.Product product) {
        Preconditions.checkStringNotEmpty(billingName, "billingName cannot be null or empty.");
        Preconditions.checkStringNotEmpty(transactionId, "transactionId cannot be null or empty.");
        Preconditions.checkNotNull(product, "product cannot be null.");

        return new TrialEvent(billingName, transactionId, product);
    }

    @NonNull
    public Map<String, Object> toMap() {
        // Sorted keys give a stable iteration order across calls.
        Map<String, Object> data = new TreeMap<>();
        // transactionId goes out twice, under trial_method_identifier and under af_order_id.
        data.put("trial_method", method);
        data.put("trial_method_identifier", transactionId);
        data.put("af_subscription_id", subscriptionId);
        data.put("af_currency", currencyCode);
        data.put("af_revenue", revenue);
        data.put("af_order_id", transactionId);
        return data;
    }

    @NonNull
    @Override
    public String toString() {
        return "TrialEvent{" +
                "method='" + method + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", revenue=" + revenue +
                '}';
    }
}
