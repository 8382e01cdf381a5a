/*
 * Static entry points for a user id and for purchase updates; both methods return without using
 * their arguments.
 */
package games.my.mrgs.internal;

import java.util.List;

/**
 * Where user ids and purchase updates would be handed to a MobTrackingBridge; MobTrackingBridge
 * has no implementer in this SDK, so there is none to hand them to.
 */
public final class MRGSMobTrackingDispatcher {

    private MRGSMobTrackingDispatcher() {
    }

    public static void dispatchUserId(String userId) {
    }

    public static void dispatchPurchaseUpdated(int responseCode, List<Object> purchases) {
    }
}
