/*
 * Helpers for the Google Play Games login module. They resolve the module's settings, turn a
 * signed-in Play Games player into an MRGS user, and draw a drawable into a bitmap. Settings come
 * from an already built params object when one is present, and otherwise from parsing the
 * "GoogleGames" JSON block. A null result means the module stays off.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.games.Player;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

final class GooglePlayUtils {
    @Nullable
    static MRGSGooglePlayGamesParams findGoogleParams(@NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                                                      @NonNull Map<String, JSONObject> params) {
        // An explicitly supplied params object wins over JSON. The code checks containsKey rather
        // than get() != null, so a key mapped to null returns null without falling back to the
        // JSON block.
        if (moduleParams.containsKey(MRGSGooglePlayGamesParams.class)) {
            return (MRGSGooglePlayGamesParams) moduleParams.get(MRGSGooglePlayGamesParams.class);
        }

        JSONObject paramsObj = params.get("GoogleGames");
        return parseGoogleGames(paramsObj);
    }

    @Nullable
    static MRGSGooglePlayGamesParams parseGoogleGames(@Nullable JSONObject params) {
        if (params == null) {
            return null;
        }

        // A block without "enable", or with it set to false, counts as disabled and yields null,
        // the same as a missing block.
        final boolean isEnabled = params.optBoolean("enable", false);
        if (!isEnabled) {
            return null;
        }

        // optString gives "" when "clientId" is absent, so init receives an empty string, not
        // null.
        final String clientId = params.optString("clientId");

        return MRGSGooglePlayGamesParams.init(clientId);
    }


    @NonNull
    public static MRGSUser toMRGSUser(@NonNull Player player) {
        final String imageSmall = player.getIconImageUri() != null ? player.getIconImageUri().toString() : "";
        final String imageMedium = player.getHiResImageUri() != null ? player.getHiResImageUri().toString() : "";
        // The high-resolution avatar is preferred. The small icon is used when the high-resolution
        // URI is missing, and "" when both are missing.
        String imageUrl = imageMedium;
        if (!MRGSStringUtils.isNotEmpty(imageMedium)) {
            imageUrl = imageSmall;
        }

        return AuthUser
                .builder(player.getPlayerId(), "google_play_games")
                .withFullName(player.getDisplayName())
                .withAvatarUrl(imageUrl)
                .build();
    }

    /**
     * Converts a drawable object into a Bitmap.
     */
    @NonNull
    public static Bitmap toBitmap(@NonNull Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        final Bitmap bitmap;
        // Drawables without an intrinsic size report zero or a negative value (a ColorDrawable
        // reports -1), so a 1x1 bitmap is drawn instead and a solid color fills that one pixel.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap.
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds must match the canvas before draw(), or the drawable paints into whatever bounds
        // it had before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
