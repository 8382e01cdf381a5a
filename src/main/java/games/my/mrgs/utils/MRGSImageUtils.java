/*
 * Reads an image's size without decoding its pixels, and decodes images at a power-of-two sample
 * size chosen from the source and requested sizes.
 */
package games.my.mrgs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class MRGSImageUtils {
    private MRGSImageUtils() {
    }

    /**
     * The size of the image in the file, or an empty Rect if it can't be read.
     */
    @NonNull
    public static Rect getBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // With inJustDecodeBounds set, decoding returns no bitmap but fills outWidth and
        // outHeight. They stay at zero or below when the file is missing or is not an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return new Rect();
        }
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    /**
     * Decodes the file sampled down by a power of two while it stays at least reqWidth x reqHeight.
     */
    @Nullable
    public static Bitmap loadScaledBitmapFromFilePath(String path, int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        // Example: a 1000x800 source with a 200x200 request. At 2 the halves are 500/400, both
        // enough. At 4 they are 250/200, still enough. At 8 the width is 125, too small. So
        // sampleSize is 4 and the result is 250x200. A non-positive request keeps sampleSize at 1.
        while (reqWidth > 0 && reqHeight > 0
                && srcWidth / (sampleSize * 2) >= reqWidth && srcHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
