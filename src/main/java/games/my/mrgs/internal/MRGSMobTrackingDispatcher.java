package games.my.mrgs.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands user ids and purchase updates on to every MobTrackingBridge in bridges; nothing adds one,
 * as MobTrackingBridge has no implementer.
 */
public final class MRGSMobTrackingDispatcher {
    private static final List<MobTrackingBridge> bridges = new CopyOnWriteArrayList<>();

    private MRGSMobTrackingDispatcher() {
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
