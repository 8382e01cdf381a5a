/*
 * A source of one kind of device id. getInfo fetches it, and getId and hasId report what the last
 * fetch left.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * A source of one kind of device id.
 */
public interface IdClient {
    /**
     * Ids that stand for "no id": the zero id that a limited tracking setting gives, and empty.
     */
    Collection<String> INVALID_IDS = Collections.unmodifiableList(Arrays.asList(
            "", "00000000-0000-0000-0000-000000000000"));

    /**
     * Fetches the id now, blocking. Throws NoClassDefFoundError when the id library is absent.
     */
    Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError;

    /**
     * The id the last getInfo fetched.
     */
    String getId();

    /**
     * In LibraryIdClient this is true only when an id was fetched and it isn't one of INVALID_IDS.
     */
    boolean hasId();

    interface Info {
        String getId();

        /**
         * The vendor id clients always give false here.
         */
        boolean isLimitAdTrackingEnabled();
    }
}
