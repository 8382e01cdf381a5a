/*
 * Two-argument callback with no result, declared here for the SDK's own lambdas.
 */
package games.my.mrgs.utils.optional;

public interface BiConsumer<T, U> {
    void accept(T t, U u);
}
