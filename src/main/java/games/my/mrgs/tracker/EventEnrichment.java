/*
 * Fills in ids on a tracker event before it is handed on. enrich waits for the device id when the
 * SDK has started, or uses none before that. addIds adds the device id and the current user id
 * only where the event lacks those keys, then always calls the callback, even after a failure.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the device id and, when a user is logged in, the user id to an event (keys the event
 * already has are kept), then hands it on once the device id is known.
 */
final class EventEnrichment {

    interface EnrichedEventCallback {
        void onEnrichedEvent(@NonNull JSONObject json);
    }

    static void enrich(@NonNull final JSONObject json, @NonNull final EnrichedEventCallback callback) {
        if (MRGService.getAppContext() == null) {
            // Before the SDK's start there is no device id to wait for.
            addIds(json, null, callback);
            return;
        }
        MRGSDevice.getInstance().getOpenUDID(deviceId -> addIds(json, deviceId, callback));
    }

    private static void addIds(@NonNull JSONObject json, String deviceId, @NonNull EnrichedEventCallback callback) {
        try {
            if (!json.has("deviceId")) {
                // putOpt skips a null value, so an event enriched before the SDK has started gets
                // no deviceId key.
                json.putOpt("deviceId", deviceId);
            }
            final String userId = MRGSUsers.getInstance().getCurrentUserId();
            // An empty or missing user id adds nothing, and a userId the event already has is
            // kept.
            if (MRGSStringUtils.isNotEmpty(userId) && !json.has("userId")) {
                json.put("userId", userId);
            }
        } catch (JSONException | RuntimeException e) {
            MRGSLog.error("MRGSTracker enrich failed, cause: " + e);
        }
        callback.onEnrichedEvent(json);
    }
}
