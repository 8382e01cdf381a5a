/*
 * Forwards each recommendation event's parameter map to the general tracker under the fixed name
 * "mrgs_recsys_event".
 */
package games.my.mrgs.recsys.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.recsys.MRGSRecSysEvent;
import games.my.mrgs.recsys.MRGSRecommendations;
import games.my.mrgs.tracker.MRGSTracker;

public final class RecSysImpl extends MRGSRecommendations {

    @Override
    public void trackEvent(@NonNull MRGSRecSysEvent event) {
        // The map is null when putParam was never called.
        MRGSTracker.trackEvent("mrgs_recsys_event", event.getEventParams());
    }
}
