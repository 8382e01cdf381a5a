/*
 * Base class for purchase-derived events; each subclass supplies toMap, which gives the event
 * values as a map.
 */
package games.my.mrgs.analytics.internal.events;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * An AppsFlyer in-app event whose values are built from a purchase.
 */
public abstract class AppsFlyerEvent {

    @NonNull
    public abstract Map<String, Object> toMap();
}
