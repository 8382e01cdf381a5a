/*
 * Holds one shared IdClient for the ODID. The fetcher gets the open device client, asks it for a
 * task from getOdid, and blocks on that task with Tasks.await before reading getId. The limit
 * tracking flag is always false here, and a missing library gives NoClassDefFoundError.
 */
package games.my.mrgs.internal.identifier.vendor;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.LibraryIdClient;

/**
 * The Huawei open device id (ODID), from the HMS open device library when the app has it.
 */
public final class HuaweiVendorIdClient {
    private static final IdClient client = new LibraryIdClient(context -> {
        Object deviceClient = LibraryIdClient.callStatic("com.huawei.hms.opendevice.OpenDevice", "getOpenDeviceClient", context);
        // Tasks.await blocks the calling thread until the task completes, so getInfo must run off
        // the main thread.
        Object result = LibraryIdClient.callStatic("com.huawei.hmf.tasks.Tasks", "await", LibraryIdClient.call(deviceClient, "getOdid"));
        return LibraryIdClient.info((String) LibraryIdClient.call(result, "getId"), false);
    });

    private HuaweiVendorIdClient() {
    }

    @NonNull
    public static IdClient getClient() {
        return client;
    }
}
