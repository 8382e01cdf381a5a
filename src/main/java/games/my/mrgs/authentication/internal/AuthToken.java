/*
 * Immutable access token for one social network, created through a validating builder and passed
 * between components as a Parcelable. The builder requires a non-empty social id and access token,
 * and turns missing scopes into an empty list, so the getters marked NonNull hold once build
 * succeeds. Writing to and reading from a Parcel use the same field order.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public final class AuthToken implements MRGSAccessToken {

    @NonNull
    public static Builder builder(@NonNull final String socialId) {
        return new Builder(socialId);
    }

    public static final class Builder {
        @NonNull
        private final String socialId;

        @Nullable
        private String accessToken;
        @Nullable
        private String tokenSecret;
        /**
         * Zero when never set. The builder does not check its range.
         */
        private long expirationDate;
        @Nullable
        private List<String> grantedScopes;

        private Builder(@NonNull String socialId) {
            this.socialId = socialId;
        }

        @NonNull
        public Builder withAccessToken(@NonNull final String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        @NonNull
        public Builder withTokenSecret(@Nullable final String tokenSecret) {
            this.tokenSecret = tokenSecret;
            return this;
        }

        @NonNull
        public Builder withExpirationDate(final long expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        @NonNull
        public Builder withGrantedScopes(@Nullable final List<String> grantedScopes) {
            this.grantedScopes = grantedScopes;
            return this;
        }

        @NonNull
        public AuthToken build() {
            // isEmpty covers null and "". The "" that optString gives for a missing "social_id"
            // fails here.
            if (MRGSStringUtils.isEmpty(socialId)) {
                throw new IllegalArgumentException("Social id cannot be null or empty.");
            }
            if (MRGSStringUtils.isEmpty(accessToken)) {
                throw new IllegalArgumentException("Access token cannot be null or empty.");
            }
            // Missing scopes become an immutable empty list. A supplied list is kept as the same
            // reference, not copied.
            if (grantedScopes == null) {
                grantedScopes = Collections.emptyList();
            }

            return new AuthToken(this);
        }
    }


    @NonNull
    private final String socialId;
    @NonNull
    private final String accessToken;
    @Nullable
    private final String tokenSecret;
    /**
     * Kept as the raw long given to the builder. This class never interprets its unit.
     */
    private final long expirationDate;
    @NonNull
    private final List<String> grantedScopes;


    /**
     * Only build() calls this, after its checks have passed.
     */
    private AuthToken(@NonNull final Builder builder) {
        this.socialId = builder.socialId;
        this.accessToken = builder.accessToken;
        this.tokenSecret = builder.tokenSecret;
        this.expirationDate = builder.expirationDate;
        this.grantedScopes = builder.grantedScopes;
    }


    @NonNull
    @Override
    public String getSocialId() {
        return socialId;
    }

    @NonNull
    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Nullable
    @Override
    public String getTokenSecret() {
        return tokenSecret;
    }

    @Override
    public long getExpirationDate() {
        return expirationDate;
    }

    @NonNull
    @Override
    public List<String> getGrantedScopes() {
        return grantedScopes;
    }


    // region Parcelable
    private AuthToken(Parcel source) {
        socialId = source.readString();
        accessToken = source.readString();
        tokenSecret = source.readString();
        expirationDate = source.readLong();
        grantedScopes = source.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(socialId);
        dest.writeString(accessToken);
        dest.writeString(tokenSecret);
        dest.writeLong(expirationDate);
        // writeStringList pairs with createStringArrayList on read, which returns an ArrayList.
        dest.writeStringList(grantedScopes);
    }

    /**
     * Android uses this to rebuild tokens from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<AuthToken> CREATOR = new Parcelable.Creator<AuthToken>() {
        @Override
        public AuthToken createFromParcel(Parcel source) {
            return new AuthToken(source);
        }

        @Override
        public AuthToken[] newArray(int size) {
            return new AuthToken[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "MRGSAccessToken{" +
                "accessToken='" + accessToken + '\'' +
                ", tokenSecret='" + tokenSecret + '\'' +
                ", expirationDate=" + expirationDate +
                ", grantedScopes=" + grantedScopes +
                ", socialId=" + socialId +
                '}';
    }
    // endregion
}
