package games.my.mrgs.authentication;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

public interface MRGSAccessToken extends Parcelable {

    /**
     * @return id of the social service
     */
    @NonNull
    String getSocialId();

    /**
     * @return access token string to be sent to MRGS backend
     */
    @NonNull
    String getAccessToken();

    /**
     * @return access token secret to be sent to MRGS backend
     */
    String getTokenSecret();

    /**
     * scopes list granted by user
     */
    @NonNull
    List<String> getGrantedScopes();

    /**
     * Expiration date of the access token.
     */
    long getExpirationDate();
}
