/*
 * Groups static helpers for the authentication module. They locate MyGames auth settings in either
 * typed module params or JSON config, test token expiry against a five-minute margin, flatten
 * users and tokens into Bundles, and download avatar images.
 */
package games.my.mrgs.authentication.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.MRGSUser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Helpers for reading MyGames auth config, converting tokens and users to Bundles and loading
 * avatars.
 */
public final class AuthUtils {

    /**
     * Five minutes in seconds (300), the margin used by isAlmostExpired.
     */
    private static final long MIN_EXPIRED_TIME = TimeUnit.MINUTES.toSeconds(5);

    /**
     * Typed params supplied in code take priority; the JSON "MyGames" section is read only when no
     * typed entry exists. A missing section reaches parseMyGamesAuth as null and yields null.
     */
    static MRGSMyGamesAuthParams findMyGamesParams(
            @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            @NonNull Map<String, JSONObject> jsonParams) {

        return moduleParams.containsKey(MRGSMyGamesAuthParams.class)
                ? (MRGSMyGamesAuthParams) moduleParams.get(MRGSMyGamesAuthParams.class)
                : parseMyGamesAuth(jsonParams.get("MyGames"));
    }

    /**
     * Returns null unless the object exists and "enable" is true; optString gives empty strings
     * for an absent clientId or host.
     */
    static MRGSMyGamesAuthParams parseMyGamesAuth(JSONObject object) {
        if (object != null && object.optBoolean("enable", false)) {
            final MRGSMyGamesAuthParams params = MRGSMyGamesAuthParams.init(object.optString("clientId"));
            params.setHost(object.optString("host"));
            params.setDevEnvironment(object.optBoolean("devEnvironmentEnabled", false));
            return params;
        }

        return null;
    }

    /**
     * Example: expiration 1000, now 750, difference 250 <= 300, so true. A token already past
     * expiry also gives true, because the difference is negative. A non-positive expiration date
     * always gives false.
     */
    public static boolean isAlmostExpired(@NonNull MRGSAccessToken accessToken) {
        final long expirationDate = accessToken.getExpirationDate();

        return expirationDate > 0 && expirationDate - MRGS.timeUnix() <= MIN_EXPIRED_TIME;
    }

    /**
     * The "social" key takes the socialId argument, not user.getSocialId(), and "name" carries the
     * full name rather than the display name.
     */
    @NonNull
    public static Bundle toBundle(@NonNull String socialId, @NonNull MRGSUser user) {
        final Bundle params = new Bundle();
        params.putString("social", socialId);
        params.putString("userId", user.getUserId());
        params.putString("name", user.getFullName());
        params.putString("nick", user.getNickName());
        params.putString("birthDate", user.getBirthDate());
        params.putString("gender", user.getGender());
        params.putString("avatarUrl", user.getAvatarUrl());
        return params;
    }

    /**
     * A null token yields an empty Bundle rather than null.
     */
    @NonNull
    public static Bundle toBundle(MRGSAccessToken token) {
        final Bundle params = new Bundle();

        if (token != null) {
            params.putString("accessToken", token.getAccessToken());
            params.putString("tokenSecret", token.getTokenSecret());
            params.putLong("expirationDate", token.getExpirationDate());
        }

        return params;
    }

    /**
     * Downloads an avatar on the calling thread, scaled to width x height when both are positive.
     */
    @NonNull
    public static Bitmap loadAvatar(@NonNull String url, int width, int height) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Avatar is not an image.");
            }
            // Scaling uses the exact width and height given, so the aspect ratio is not preserved;
            // the true flag requests filtered, smoother scaling.
            return width > 0 && height > 0 ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap;
        }
    }

}
