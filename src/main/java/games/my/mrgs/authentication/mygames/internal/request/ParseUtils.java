/*
 * Turns the user map from a MyGames auth response into an MRGSUser. The id comes from the top
 * level and every other field from the nested profile_fields map. Missing keys fall back to empty
 * strings, so parseUser returns a user even for a sparse map, while the helpers derive the full
 * name, the gender word and a reformatted birth date.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSStringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class ParseUtils {

    @NonNull
    public static MRGSUser parseUser(@NonNull MRGSMap data) {
        // String.valueOf accepts either a numeric or a string user_id; a map without one gives the
        // id "-1".
        final String id = String.valueOf(data.get("user_id", "-1"));
        final MRGSMap profile = data.get("profile_fields", new MRGSMap());
        return AuthUser.builder(id, "mygames")
                .withNickName(profile.get("nickname", ""))
                .withFirstName(profile.get("first_name", ""))
                .withLastName(profile.get("last_name", ""))
                .withFullName(parseFullName(profile))
                .withGender(parseGender(profile))
                .withBirthDate(parseBirthday(profile))
                .withAvatarUrl(profile.get("avatar", ""))
                .build();
    }

    @NonNull
    private static String parseFullName(@NonNull MRGSMap data) {
        final String firstName = data.get("first_name", "");
        final String lastName = data.get("last_name", "");
        // Both parts are required: with only a first name the full name is empty rather than that
        // single name.
        if (MRGSStringUtils.isNotEmpty(firstName)
                && MRGSStringUtils.isNotEmpty(lastName)) {
            return firstName + " " + lastName;
        }
        return "";
    }

    @NonNull
    private static String parseBirthday(@NonNull MRGSMap data) {
        final String birthday = data.get("birthday", null);
        // The all-zero date gets the same empty result as a missing or empty value.
        if (MRGSStringUtils.isEmpty(birthday) || birthday.equals("0000-00-00")) {
            return "";
        }
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            final Date birthDate = format.parse(birthday);
            // Reformats the date, e.g. "1990-03-15" parses and comes back as "15.03.1990"; a parse
            // failure is logged and also yields an empty string.
            return birthDate != null
                    ? new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(birthDate)
                    : "";
        } catch (Exception ex) {
            MRGSLog.error("ParseUtils#parseBirthday failed: " + ex);
        }
        return "";
    }

    @NonNull
    private static String parseGender(@NonNull MRGSMap data) {
        final String gender = data.get("gender", "");
        // Only "m" and "u" are recognised; any other value, including a missing gender, maps to
        // "female".
        if (gender.equals("m")) {
            return "male";
        } else if (gender.equals("u")) {
            return "unknown";
        }
        return "female";
    }
}
