/*
 * Holds a successful call's payload, which may be null.
 */
package games.my.mrgs.support.internal.api;

import androidx.annotation.Nullable;

public final class Response<T> {
    private final T data;

    public Response(@Nullable T data) {
        this.data = data;
    }

    @Nullable
    public T getData() {
        return data;
    }
}
