/*
 * Lazily created singleton whose implementation is RecSysImpl; callers reach trackEvent only
 * through getInstance.
 */
package games.my.mrgs.recsys;

import androidx.annotation.NonNull;

import games.my.mrgs.recsys.internal.RecSysImpl;

/**
 * Public API of the recommendation system: its events go to the tracker's recsys endpoint.
 */
public abstract class MRGSRecommendations {

    private static volatile MRGSRecommendations instance;

    @NonNull
    public static MRGSRecommendations getInstance() {
        // Double-checked locking: the volatile field is read once into local on the fast path. It
        // is checked again under the class lock, so concurrent first calls create only one
        // instance.
        MRGSRecommendations local = instance;
        if (local == null) {
            synchronized (MRGSRecommendations.class) {
                local = instance;
                if (local == null) {
                    instance = local = new RecSysImpl();
                }
            }
        }
        return local;
    }

    public abstract void trackEvent(@NonNull MRGSRecSysEvent event);
}
