/*
 * Supplies a value of T on demand; get must not return null.
 */
package games.my.mrgs.internal.functions;

import androidx.annotation.NonNull;

public interface Provider<T> {
    @NonNull
    T get();
}
