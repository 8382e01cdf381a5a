/*
 * Holds a value that may be absent, with one shared empty instance. null always means absent, so
 * the factories, map and the accessors all test the value against null. of rejects null and get
 * throws when the value is absent. map, orElse and ifPresent let callers handle both cases without
 * explicit checks.
 */
package games.my.mrgs.utils.optional;

import androidx.annotation.NonNull;

import java.util.NoSuchElementException;

/**
 * A value that may be absent. The callers' lambdas are plain single-method interfaces, so the
 * mapping and supplying functions are declared here as nested types.
 */
public final class Optional<T> {
    /**
     * Shared by every call to empty(). It holds no value, so casting it to any type parameter
     * never hands out a value of the wrong type.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    @NonNull
    public static <T> Optional<T> of(@NonNull T value) {
        if (value == null) {
            throw new NullPointerException("value is null");
        }
        return new Optional<>(value);
    }

    @NonNull
    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    @NonNull
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public T orElseGet(@NonNull Supplier<? extends T> other) {
        return value != null ? value : other.get();
    }

    @NonNull
    public <U> Optional<U> map(@NonNull Function<? super T, ? extends U> mapper) {
        // The mapper is not called when this Optional is empty, and a mapper that returns null
        // also gives empty.
        return value == null ? empty() : ofNullable(mapper.apply(value));
    }

    public void ifPresent(@NonNull Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    public interface Supplier<T> {
        T get();
    }

    public interface Function<T, R> {
        R apply(T t);
    }
}
