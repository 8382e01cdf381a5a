/*
 * Key names for the SDK's pasteboard storage, plus a helper that hands any key back as the same
 * string it was given.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

/**
 * Keys of the SDK's own files.
 */
public final class MRGSDefine {
    public static final String PASTEBOARD_ENCRYPT_USERS = "mrgs.pasteboard.users";
    public static final String PASTEBOARD_ENCRYPT_APPLICATIONS = "mrgs.pasteboard.applications";

    private MRGSDefine() {
    }

    /**
     * The key as the files use it; the keys here are kept as they are.
     */
    @NonNull
    public static String show_encript_string(@NonNull String value) {
        return value;
    }
}
