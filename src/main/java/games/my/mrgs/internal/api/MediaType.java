/*
 * Wraps a Content-Type value. The constructor is private, so APPLICATION_JSON is the only
 * instance, and toString gives the header text.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

public final class MediaType {
    public static final MediaType APPLICATION_JSON = new MediaType("application/json; charset=utf-8");

    private final String value;

    private MediaType(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    @Override
    public String toString() {
        return value;
    }
}
