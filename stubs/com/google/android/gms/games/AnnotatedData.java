// Stand-in for Play Games Services v2 (play-services-games, not on Maven Central): AnnotatedData.
package com.google.android.gms.games;

import androidx.annotation.Nullable;

public final class AnnotatedData<T> {
    private final T data;

    AnnotatedData(@Nullable T data) {
        this.data = data;
    }

    @Nullable
    public T get() {
        return data;
    }
}
