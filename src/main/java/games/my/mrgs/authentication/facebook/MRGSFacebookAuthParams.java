/*
 * Holds the Facebook application id as an immutable value object. Public creation goes through
 * init, which rejects a null or empty id. The package-private constructors skip that check, so
 * same-package callers must pass a valid id themselves.
 */
package games.my.mrgs.authentication.facebook;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

public final class MRGSFacebookAuthParams implements MRGSModuleParams {

    @NonNull
    private final String appId;

    MRGSFacebookAuthParams(@NonNull String appId) {
        this.appId = appId;
    }

    /**
     * Because appId is final, this gives copy() a distinct object with equal content.
     */
    MRGSFacebookAuthParams(@NonNull MRGSFacebookAuthParams src) {
        this.appId = src.appId;
    }

    @NonNull
    public static MRGSFacebookAuthParams init(@NonNull String appId) {
        Preconditions.checkStringNotEmpty(appId, "Facebook appId cannot be null or empty.");

        return new MRGSFacebookAuthParams(appId);
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @Override
    @NonNull
    public MRGSFacebookAuthParams copy() {
        return new MRGSFacebookAuthParams(this);
    }

    @Override
    @NonNull
    public String toString() {
        return "MRGSFacebookAuthParams{" +
                "appId='" + appId + '\'' +
                '}';
    }
}
