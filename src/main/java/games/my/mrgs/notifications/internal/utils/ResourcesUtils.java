/*
 * Looks up resource ids by name in the app's own package through Resources.getIdentifier, one
 * helper per resource type. Each lookup returns 0 when no resource of that type and name exists.
 * getDrawableOrMipmapId chains two of these lookups, and getResourceEntryName goes the other way,
 * from an id back to its name.
 */
package games.my.mrgs.notifications.internal.utils;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

public final class ResourcesUtils {

    public static int getDrawableId(@NonNull Context context, @NonNull String resName) {
        return context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
    }

    public static int getLayoutId(@NonNull Context context, @NonNull String resName) {
        return context.getResources().getIdentifier(resName, "layout", context.getPackageName());
    }

    public static int getMipmapId(@NonNull Context context, @NonNull String resName) {
        return context.getResources().getIdentifier(resName, "mipmap", context.getPackageName());
    }

    public static int getStringId(@NonNull Context context, @NonNull String resName) {
        return context.getResources().getIdentifier(resName, "string", context.getPackageName());
    }

    public static int getViewId(@NonNull Context context, @NonNull String resName) {
        return context.getResources().getIdentifier(resName, "id", context.getPackageName());
    }

    /**
     * Drawable takes priority over mipmap. If "ic_push" exists only as a mipmap, the drawable
     * lookup gives 0 and the mipmap id is returned. If it exists as both, the drawable id wins,
     * and if it exists as neither, the result is 0.
     */
    public static int getDrawableOrMipmapId(@NonNull Context context, @NonNull String resName) {
        final Resources resources = context.getResources();
        int resId = resources.getIdentifier(resName, "drawable", context.getPackageName());
        if (resId == 0) {
            resId = resources.getIdentifier(resName, "mipmap", context.getPackageName());
        }
        return resId;
    }

    public static String getResourceEntryName(@NonNull Context context, int resId) {
        final Resources resources = context.getResources();
        try {
            return resources.getResourceEntryName(resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
