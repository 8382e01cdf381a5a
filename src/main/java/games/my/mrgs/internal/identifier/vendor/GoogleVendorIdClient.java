/*
 * Holds one shared IdClient for the app set id. The fetcher gets the library's client, asks it for
 * a task of id info, and blocks on that task with Tasks.await before reading getId. The limit
 * tracking flag is always false here, and a missing library gives NoClassDefFoundError.
 */
package games.my.mrgs.internal.identifier.vendor;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.LibraryIdClient;

/**
 * The Google app set id, from the play-services app set library when the app has it.
 */
public final class GoogleVendorIdClient {
    private static final IdClient client = new LibraryIdClient(context -> {
        Object appSetClient = LibraryIdClient.callStatic("com.google.android.gms.appset.AppSet", "getClient", context);
        // Tasks.await blocks the calling thread until the task completes, so getInfo must run off
        // the main thread.
        Object info = LibraryIdClient.callStatic("com.google.android.gms.tasks.Tasks", "await", LibraryIdClient.call(appSetClient, "getAppSetIdInfo"));
        return LibraryIdClient.info((String) LibraryIdClient.call(info, "getId"), false);
    });

    private GoogleVendorIdClient() {
    }

    @NonNull
    public static IdClient getClient() {
        return client;
    }
}
