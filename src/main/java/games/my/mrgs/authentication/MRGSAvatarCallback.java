/*
 * Delivers an avatar request's result as a Bitmap or an MRGSError, never both.
 */
package games.my.mrgs.authentication;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

/**
 * Result of an avatar request: exactly one of the two methods is called.
 */
public interface MRGSAvatarCallback {

    void onSuccess(@NonNull Bitmap avatar);

    void onError(@NonNull MRGSError error);
}
