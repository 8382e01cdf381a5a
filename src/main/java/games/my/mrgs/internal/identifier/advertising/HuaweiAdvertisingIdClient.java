/*
 * Holds one shared IdClient for the OAID. Its fetcher calls the library's static
 * getAdvertisingIdInfo with the context, then reads getId and isLimitAdTrackingEnabled off the
 * result by reflection. When the library is absent, getInfo throws NoClassDefFoundError. getInfo
 * blocks while the library fetches, so it belongs off the main thread.
 */
package games.my.mrgs.internal.identifier.advertising;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.LibraryIdClient;

/**
 * The Huawei advertising id (OAID), from the HMS ads identifier library when the app has it.
 */
public final class HuaweiAdvertisingIdClient {
    private static final IdClient client = new LibraryIdClient(context -> {
        Object info = LibraryIdClient.callStatic("com.huawei.hms.ads.identifier.AdvertisingIdClient",
                "getAdvertisingIdInfo", context);
        return LibraryIdClient.info((String) LibraryIdClient.call(info, "getId"),
                (Boolean) LibraryIdClient.call(info, "isLimitAdTrackingEnabled"));
    });

    private HuaweiAdvertisingIdClient() {
    }

    @NonNull
    public static IdClient getClient() {
        return client;
    }
}
