/*
 * Bundles a login result. getSocialId is non-null, while the user id, user and token carry no
 * nullness promise.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

/**
 * What a login gives: the service id, the user and the access token.
 */
public interface MRGSCredentials {

    /**
     * @return id of the social service
     */
    @NonNull String getSocialId();

    String getUserId();

    MRGSUser getUser();

    MRGSAccessToken getAccessToken();
}
