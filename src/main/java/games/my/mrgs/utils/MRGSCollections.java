/*
 * Linear search helper: find walks the collection in iteration order and returns the first item
 * that the caller's Matcher accepts for the key, wrapped in the SDK's own Optional.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.optional.Optional;

import java.util.Collection;

public final class MRGSCollections {
    private MRGSCollections() {
    }

    /**
     * The first item for which matcher says true with the key, or empty.
     */
    @NonNull
    public static <T, K> Optional<T> find(@NonNull Collection<T> items, K key, @NonNull Matcher<T, K> matcher) {
        for (T item : items) {
            if (matcher.matches(item, key)) {
                // If the matching item is null, ofNullable turns it into an empty Optional, which
                // looks the same as finding no match.
                return Optional.ofNullable(item);
            }
        }
        return Optional.empty();
    }

    public interface Matcher<T, K> {
        boolean matches(T item, K key);
    }
}
