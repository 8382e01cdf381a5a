/*
 * Exposes the Facebook login and social calls through a static instance. Code in this package must
 * assign it before getInstance is called.
 */
package games.my.mrgs.authentication.facebook;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSSocial;

/**
 * Facebook login and its social calls. Only the cloud login exists: pass MRGSFacebookAuthParams to
 * MRGService.service on the platform FACEBOOK_CLOUD.
 */
public abstract class MRGSFacebook implements MRGSAuthentication, MRGSSocial {

    /**
     * Package-private so setup code in this package can assign it, and volatile so other threads
     * see the assignment.
     */
    static volatile MRGSFacebook instance;

    /**
     * @throws IllegalStateException when the service was not started on FACEBOOK_CLOUD with
     *                               MRGSFacebookAuthParams
     */
    @NonNull
    public static MRGSFacebook getInstance() {
        // Reads the field once into a local, so the null check and the return see the same value.
        final MRGSFacebook localInstance = instance;
        if (localInstance == null) {
            throw new IllegalStateException("MRGSFacebook needs MRGService started on FACEBOOK_CLOUD with MRGSFacebookAuthParams.");
        }
        return localInstance;
    }
}
