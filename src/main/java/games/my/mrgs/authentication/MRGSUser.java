/*
 * Describes a social user through read-only getters. Being Parcelable, a user can be passed in an
 * Intent or Bundle. Because the getters are non-null, callers can join or compare fields without
 * null checks.
 */
package games.my.mrgs.authentication;

import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Read-only profile of a user of a social service. Unknown fields are "", never null.
 */
public interface MRGSUser extends Parcelable {

    @NonNull String getUserId();

    @NonNull String getNickName();

    @NonNull String getFirstName();

    @NonNull String getLastName();

    @NonNull String getMiddleName();

    @NonNull String getFullName();

    /**
     * The best name to show: full name, then first and last name, then nick name.
     */
    @NonNull String getDisplayName();

    @NonNull String getBirthDate();

    @NonNull String getAvatarUrl();

    @NonNull String getLocation();

    @NonNull String getGender();

    /**
     * @return id of the social service the user belongs to
     */
    @NonNull String getSocialId();
}
