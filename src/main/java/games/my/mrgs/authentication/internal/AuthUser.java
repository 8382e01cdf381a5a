/*
 * Holds an immutable user profile that is built through the nested Builder, which requires a user
 * id and a social id and turns every unset optional field into an empty string so the non-null
 * getters hold. Instances cross component boundaries as Parcelable objects: writeToParcel and the
 * Parcel constructor must handle the ten parceled fields in the same order, and CREATOR rebuilds
 * them. Equality and hashing depend on userId alone, so two profiles with the same id but
 * different names compare equal. getDisplayName derives a readable label from whichever name
 * fields are filled.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

public final class AuthUser implements MRGSUser {

    private final String userId;
    private final String nickName;
    private final String firstName;
    private final String lastName;
    private final String middleName;
    private final String fullName;
    private final String birthDate;
    private final String gender;
    private final String avatarUrl;
    private final String location;
    private final String socialId;

    /**
     * Only build() calls this, after it has replaced each null optional field with an empty
     * string, so every copied field is non-null here.
     */
    private AuthUser(@NonNull Builder builder) {
        userId = builder.userId;
        nickName = builder.nickName;
        firstName = builder.firstName;
        lastName = builder.lastName;
        middleName = builder.middleName;
        fullName = builder.fullName;
        birthDate = builder.birthDate;
        gender = builder.gender;
        avatarUrl = builder.avatarUrl;
        location = builder.location;
        socialId = builder.socialId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (fullName third, location before
     * gender); changing one side without the other shifts values into the wrong fields.
     */
    private AuthUser(Parcel in) {
        userId = in.readString();
        nickName = in.readString();
        fullName = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        middleName = in.readString();
        birthDate = in.readString();
        location = in.readString();
        gender = in.readString();
        avatarUrl = in.readString();
        // The social id is not written to the parcel.
        socialId = "";
    }

    /**
     * Neither id is checked here; both are checked only when build() runs.
     */
    @NonNull
    public static Builder builder(@NonNull String userId, @NonNull String socialId) {
        return new Builder(userId, socialId);
    }

    @NonNull
    @Override
    public String getUserId() {
        return userId;
    }

    @NonNull
    @Override
    public String getNickName() {
        return nickName;
    }

    @NonNull
    @Override
    public String getFirstName() {
        return firstName;
    }

    @NonNull
    @Override
    public String getLastName() {
        return lastName;
    }

    @NonNull
    @Override
    public String getMiddleName() {
        return middleName;
    }

    @NonNull
    @Override
    public String getFullName() {
        return fullName;
    }

    /**
     * Falls back in order: full name, then first name with the last name appended after a space
     * when present, then nickname, then a fixed "No Name". Example: fullName "", firstName "Ann",
     * lastName "Lee" gives "Ann Lee"; with lastName "" it gives "Ann".
     */
    @NonNull
    @Override
    public String getDisplayName() {
        if (MRGSStringUtils.isNotEmpty(fullName)) {
            return fullName;
        }

        if (MRGSStringUtils.isNotEmpty(firstName)) {
            return MRGSStringUtils.isNotEmpty(lastName) ? firstName + " " + lastName : firstName;
        }

        if (MRGSStringUtils.isNotEmpty(nickName)) {
            return nickName;
        }

        return "No Name";
    }

    @NonNull
    @Override
    public String getBirthDate() {
        return birthDate;
    }

    @NonNull
    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @NonNull
    @Override
    public String getLocation() {
        return location;
    }

    @NonNull
    @Override
    public String getGender() {
        return gender;
    }

    @NonNull
    @Override
    public String getSocialId() {
        return socialId;
    }

    /**
     * Only strings go into the parcel, so no special contents flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must stay in step with the private Parcel constructor, which reads the same ten
     * fields in this sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(nickName);
        dest.writeString(fullName);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(middleName);
        dest.writeString(birthDate);
        dest.writeString(location);
        dest.writeString(gender);
        dest.writeString(avatarUrl);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Requires the exact AuthUser class, so any other MRGSUser implementation is never equal,
        // even with the same user id.
        if (o == null || AuthUser.class != o.getClass()) {
            return false;
        }

        AuthUser user = (AuthUser) o;

        // Identity is the user id only, which matches hashCode, so AuthUser keys in hash
        // collections collapse profiles that share an id.
        return userId.equals(user.userId);
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSUser{" +
                "userId='" + userId + '\'' +
                ", nickName='" + nickName + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", middleName='" + middleName + '\'' +
                ", fullName='" + fullName + '\'' +
                ", birthDate='" + birthDate + '\'' +
                ", gender='" + gender + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", location='" + location + '\'' +
                ", socialId=" + socialId +
                '}';
    }

    /**
     * Typed as MRGSUser so callers can unparcel through the interface; each created object is an
     * AuthUser.
     */
    public static final Parcelable.Creator<MRGSUser> CREATOR = new Parcelable.Creator<MRGSUser>() {
        @Override
        public MRGSUser createFromParcel(Parcel in) {
            return new AuthUser(in);
        }

        @Override
        public MRGSUser[] newArray(int size) {
            return new MRGSUser[size];
        }
    };

    /**
     * Mutable collector for the profile; the with- setters accept null, and build() later replaces
     * any null with an empty string.
     */
    public static final class Builder {
        private final String userId;
        private final String socialId;
        private String nickName;
        private String firstName;
        private String lastName;
        private String middleName;
        private String fullName;
        private String birthDate;
        private String gender;
        private String avatarUrl;
        private String location;

        private Builder(@NonNull String userId, @NonNull String socialId) {
            this.userId = userId;
            this.socialId = socialId;
        }

        @NonNull
        public Builder withNickName(String value) {
            this.nickName = value;
            return this;
        }

        @NonNull
        public Builder withFirstName(String value) {
            this.firstName = value;
            return this;
        }

        @NonNull
        public Builder withLastName(String value) {
            this.lastName = value;
            return this;
        }

        @NonNull
        public Builder withMiddleName(String value) {
            this.middleName = value;
            return this;
        }

        @NonNull
        public Builder withFullName(String value) {
            this.fullName = value;
            return this;
        }

        @NonNull
        public Builder withBirthDate(String value) {
            this.birthDate = value;
            return this;
        }

        @NonNull
        public Builder withGender(String value) {
            this.gender = value;
            return this;
        }

        @NonNull
        public Builder withAvatarUrl(String value) {
            this.avatarUrl = value;
            return this;
        }

        @NonNull
        public Builder withLocation(String value) {
            this.location = value;
            return this;
        }

        /**
         * Checks both ids with Preconditions first, then replaces each null optional field with an
         * empty string. The replacements stay in the builder, so a second build() yields a profile
         * with the same values.
         */
        @NonNull
        public MRGSUser build() {
            Preconditions.checkStringNotEmpty(userId, "userId cannot be null or empty");
            Preconditions.checkStringNotEmpty(socialId, "socialId cannot be null");

            if (nickName == null) {
                nickName = "";
            }

            if (firstName == null) {
                firstName = "";
            }

            if (lastName == null) {
                lastName = "";
            }

            if (middleName == null) {
                middleName = "";
            }

            if (fullName == null) {
                fullName = "";
            }

            if (birthDate == null) {
                birthDate = "";
            }

            if (gender == null) {
                gender = "";
            }

            if (avatarUrl == null) {
                avatarUrl = "";
            }

            if (location == null) {
                location = "";
            }

            return new AuthUser(this);
        }
    }
}
