/*
 * A static registry that numbers every ad it creates and keeps a weak reference to it. The SDK
 * later uses the number to route a server answer to that ad through findAdvert.
 */
package games.my.mrgs.advertising;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.MRGSAdvertImpl;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates ad objects. Each gets an id that travels with its server check, so the answer can be
 * handed back to the ad that asked ({@link #findAdvert(int)}).
 */
public final class MRGSAdvertisingFactory {
    /**
     * incrementAndGet makes the first id 1 and never repeats an id within a process, even across
     * threads.
     */
    private static final AtomicInteger lastId = new AtomicInteger();
    /**
     * A concurrent map lets ads be created and looked up from different threads without extra
     * locking.
     */
    private static final Map<Integer, WeakReference<MRGSAdvertImpl>> adverts = new ConcurrentHashMap<>();

    private MRGSAdvertisingFactory() {
    }

    @NonNull
    public static MRGSAdvert createMRGSAdvertising(boolean onlyVideo) {
        final int id = lastId.incrementAndGet();
        final MRGSAdvertImpl advert = new MRGSAdvertImpl(MRGService.getAppContext(), onlyVideo, id);
        // The reference is weak, so the registry does not keep an ad the app has dropped. The
        // entry stays, and findAdvert returns null for it once the ad is collected.
        adverts.put(id, new WeakReference<>(advert));
        return advert;
    }

    /** The ad created with this id, or null once it is gone. For the SDK's own use. */
    @Nullable
    public static MRGSAdvertImpl findAdvert(int id) {
        final WeakReference<MRGSAdvertImpl> ref = adverts.get(id);
        return ref != null ? ref.get() : null;
    }
}
