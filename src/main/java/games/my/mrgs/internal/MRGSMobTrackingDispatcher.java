package games.my.mrgs.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans user-id and purchase updates out to the registered mob-tracking bridges.
 */
public final class MRGSMobTrackingDispatcher {

    private static final List<MobTrackingBridge> bridges = new CopyOnWriteArrayList<>();

    private MRGSMobTrackingDispatcher() {
    }

    public static void register(MobTrackingBridge bridge) {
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
