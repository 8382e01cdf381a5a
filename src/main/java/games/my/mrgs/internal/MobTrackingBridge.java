/*
 * Callback interface through which purchase and event metrics, purchase updates, broadcast results
 * and new user ids reach a mob-tracking implementation.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.List;

public interface MobTrackingBridge {

    void onBroadcastReceiverResult(Context context, Intent result);

    void onPurchaseUpdated(int responseCode, List<Object> list);

    void onNewMetricPurchase(@NonNull String productId, @NonNull String priceCurrencyCode, @NonNull String price);

    void onNewMetricEvent(int eventId, int status, int count, int value);

    /**
     * String-id variant of the event metric; the other overload takes a numeric id and a value.
     */
    void onNewMetricEvent(String eventId, int localEventId, int status, int count);

    void onNewUserId(String userId);
}
