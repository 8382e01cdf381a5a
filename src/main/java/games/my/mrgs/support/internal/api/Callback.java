/*
 * One call's outcome: either a wrapped response or the error that stopped it.
 */
package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;

/**
 * Result of a support service call, delivered on the main thread.
 */
public interface Callback<T> {
    void onResponse(@NonNull Response<T> response);

    void onFailure(@NonNull Throwable throwable);
}
