package games.my.mrgs.analytics.internal.events;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.internal.PaymentCheck;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.Map;
import java.util.TreeMap;

/**
 * Subscription purchase event for AppsFlyer. Fields are set once at construction and only read by
 * toMap and toString.
 */
public class SubscriptionEvent extends AppsFlyerEvent {

    private final String method;
    private final String subscriptionId;
    private final String transactionId;
    private final String currencyCode;
    private final boolean isNewSubscription;
    private final float revenue;

    /**
     * Builds from a charge response. Missing keys fall back to empty strings or an empty product
     * map, so an incomplete response still yields an event.
     */
    private SubscriptionEvent(@NonNull MRGSMap params,
                              boolean isNewSubscription,
                              boolean isTrial,
                              boolean isRestore) {

        this.method = MapUtils.get(params, "billing", "");
        this.transactionId = MapUtils.get(params, "transactionId", "");

        MRGSMap product = MapUtils.get(params, "product", new MRGSMap());
        this.subscriptionId = MapUtils.get(product, "productIdentifier", "");
        this.currencyCode = MapUtils.get(product, "localeIdentifier", "");
        this.isNewSubscription = isNewSubscription;

        // Restored transactions report zero revenue, whatever price the response holds.
        if (isRestore) {
            this.revenue = 0.0f;
        } else {
            Object priceParam;
            // With an active offer, the offer price is used. A free trial with offer price 0
            // yields revenue 0, not the regular price.
            if (isTrial) {
                MRGSMap priceInfo = MapUtils.get(product, "offerPrice", new MRGSMap());
                priceParam = MapUtils.get(priceInfo, "price", null);
            } else {
                priceParam = MapUtils.get(product, "price", null);
            }

            // The price may be an Integer, Float, Double or String: Integer 100 becomes 100.0f and
            // "4.99" becomes 4.99f. Any other type, or a missing price, gives 0. A non-numeric
            // string makes Float.parseFloat throw NumberFormatException out of newEvent.
            float price;
            if (priceParam instanceof Integer) {
                price = ((Integer) priceParam).floatValue();
            } else if (priceParam instanceof Float) {
                price = (Float) priceParam;
            } else if (priceParam instanceof Double) {
                price = ((Double) priceParam).floatValue();
            } else if (priceParam instanceof String) {
                price = Float.parseFloat((String) priceParam);
            } else {
                price = 0.0f;
            }
            this.revenue = price;
        }
    }

    /**
     * Builds from verification data. The public factory checks the ids and product before calling
     * this.
     */
    private SubscriptionEvent(@NonNull String billingName,
                              @NonNull String transactionId,
                              @NonNull PaymentCheck.Product product,
                              boolean isNewSubscription,
                              boolean isRestore) {

        this.method = billingName;
        this.transactionId = transactionId;

        this.isNewSubscription = isNewSubscription;
        this.subscriptionId = product.getProductId();
        this.currencyCode = product.getCurrency();
        // Same rule as the map path: a restore means zero revenue.
        if (isRestore) {
            this.revenue = 0;
        } else {
            this.revenue = (float) product.getPrice();
        }
    }

    /**
     * Create subscription event from `MRGSBilling.charge()` response (offer price is used if offer is active).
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
     * @param params          - post params from charge callback.
     * @param isNewSubscription - true if subscription is new
     * @param isOfferActive   - true if offer price should be used as revenue
     * @param isRestore       - true if transaction was restored, revenue will be zero
     * @return object for logging via sender
     */
    @Deprecated
    @NonNull
    public static SubscriptionEvent newEvent(MRGSMap params, boolean isNewSubscription, boolean isOfferActive, boolean isRestore) throws IllegalArgumentException {
        // Only a null or empty map is rejected. A non-empty map without the expected keys still
        // passes.
        if (params == null || params.isEmpty()) {
            throw new IllegalArgumentException("post params cannot be null or empty");
        }
        // isOfferActive is passed on as the constructor's isTrial flag.
        return new SubscriptionEvent(params, isNewSubscription, isOfferActive, isRestore);
    }

    /**
     * Create subscrioin object from params obtained from subscrioion verification.
     *
     * @param billingName       - name of billing platform used for payment
     * @param transactionId     - transaction is of payment
     * @param product           - object with all known info about purchased product
     * @param isNewSubscription - set true if subscription is new
     * @param isRestored        - set true if transaction was restored from users purchase history.
     *                          Revenue will be zero for such object
     * @return subscrioin object that can be passed in AF analytics sender
     */
    @NonNull
    public static SubscriptionEvent newEvent(@NonNull String billingName,
                                             @NonNull String transactionId,
                                             @NonNull PaymentCheck.Product product,
                                             boolean isNewSubscription,
                                             boolean isRestored) throws IllegalArgumentException {
        // Both ids must be non-empty and product non-null before the event is built.
        Preconditions.checkStringNotEmpty(billingName, "billingName cannot be null or empty.");
        Preconditions.checkStringNotEmpty(transactionId, "transactionId cannot be null or empty.");
        Preconditions.checkNotNull(product, "product cannot be null.");

        return new SubscriptionEvent(billingName, transactionId, product, isNewSubscription, isRestored);
    }

    @NonNull
    public Map<String, Object> toMap() {
        // TreeMap keeps keys sorted, so the map iterates in the same order on every call.
        Map<String, Object> data = new TreeMap<>();
        data.put("subscription_method", method);
        data.put("af_subscription_id", subscriptionId);
        data.put("new_subscription", isNewSubscription);
        data.put("af_currency", currencyCode);
        data.put("af_revenue", revenue);
        data.put("af_order_id", transactionId);
        return data;
    }

    @NonNull
    @Override
    public String toString() {
        return "SubscriptionEvent{" +
                "method='" + method + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", revenue=" + revenue +
                ", isNewSubscription=" + isNewSubscription +
                '}';
    }
}
