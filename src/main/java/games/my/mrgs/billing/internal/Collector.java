/*
 * A one-shot result source: collect runs the store work and ends by calling either onSuccess with
 * the gathered value or onFailed with an error.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

/**
 * Gathers a result from one or more store queries and reports it once.
 */
public interface Collector<T> {
    void collect(@NonNull ResultCallback<T> callback);

    interface ResultCallback<T> {
        void onSuccess(@NonNull T result);

        void onFailed(@NonNull MRGSError error);
    }
}
