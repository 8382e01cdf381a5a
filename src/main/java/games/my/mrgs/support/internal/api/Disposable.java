/*
 * Returned by a call so its owner can stop the result from arriving.
 */
package games.my.mrgs.support.internal.api;

/**
 * Cancels delivery of a pending call's result.
 */
public interface Disposable {
    void dispose();
}
