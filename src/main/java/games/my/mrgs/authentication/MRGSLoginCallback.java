/*
 * Delivers a login outcome: credentials on success or an MRGSError on failure, never both.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

/**
 * Result of a login: exactly one of the two methods is called.
 */
public interface MRGSLoginCallback {

    void onSuccess(@NonNull MRGSCredentials credentials);

    void onError(@NonNull MRGSError error);
}
