package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands user ids and purchase updates on to every registered MobTrackingBridge.
 */
public final class MRGSMobTrackingDispatcher {
    private static final List<MobTrackingBridge> bridges = new CopyOnWriteArrayList<>();

    private MRGSMobTrackingDispatcher() {
    }

    public static void register(@NonNull MobTrackingBridge bridge) {
        bridges.add(bridge);
    }

    public static void dispatchUserId(String userId) {
        for (MobTrackingBridge bridge : bridges) {
            bridge.onNewUserId(userId);
        }
    }

    public static void dispatchPurchaseUpdated(int responseCode, List<Object> purchases) {
        for (MobTrackingBridge bridge : bridges) {
            bridge.onPurchaseUpdated(responseCode, purchases);
        }
    }
}
