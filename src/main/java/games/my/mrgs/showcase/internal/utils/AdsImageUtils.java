/*
 * Gives the showcase a fixed cache folder and per-campaign banner file paths, and the pixel width
 * that title images are requested in.
 */
package games.my.mrgs.showcase.internal.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;

import java.io.File;

/**
 * Where the showcase caches its files, and the size it asks images in.
 */
public final class AdsImageUtils {
    public enum QUALITY { LOW, HIGH }

    private AdsImageUtils() {
    }

    /**
     * The title spans the narrow side of the application's window.
     */
    public static int getTitleImageWidth() {
        MRGSDevice device = MRGSDevice.getInstance();
        // The smaller of the two window sides is the width in either orientation. For example, a
        // 1080 x 2340 window gives 1080 whether the device is held upright or sideways.
        return Math.min(device.getApplicationWidth(), device.getApplicationHeight());
    }

    @NonNull
    public static File getCacheDir(@NonNull Context context) {
        File dir = new File(context.getCacheDir(), "mrgs_showcase");
        // Runs on every call, so the folder is recreated if the system cleared the cache in
        // between.
        dir.mkdirs();
        return dir;
    }

    @NonNull
    public static File getBannerFile(@NonNull Context context, @NonNull String campaignId) {
        // Builds the path mrgs_showcase/<campaignId>/banner under the cache folder; only
        // mrgs_showcase is created here, not the campaign folder.
        return new File(new File(getCacheDir(context), campaignId), "banner");
    }
}
