/*
 * Builds ShadowBitmapDrawable instances. A missing bitmap is replaced by one rendered from a
 * drawable resource, and the shadow radius comes from the mrgs_showcase_banner_shadow_radius
 * dimension.
 */
package games.my.mrgs.showcase.internal.ui.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import games.my.mrgs.showcase.R;

public final class ShadowBitmapDrawableFactory {
    private ShadowBitmapDrawableFactory() {
    }

    /**
     * A shadowed drawable of the bitmap, or of the fallback drawable when the bitmap is null.
     */
    @NonNull
    public static ShadowBitmapDrawable create(@NonNull Resources resources, @Nullable Bitmap bitmap, @DrawableRes int fallbackResId) {
        if (bitmap == null) {
            Drawable fallback = ResourcesCompat.getDrawable(resources, fallbackResId, null);
            // A drawable with no intrinsic size reports -1, and createBitmap rejects sizes below
            // 1, so each side is at least one pixel.
            bitmap = Bitmap.createBitmap(Math.max(1, fallback.getIntrinsicWidth()), Math.max(1, fallback.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Stretches the fallback over the whole new bitmap.
            fallback.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            fallback.draw(canvas);
        }
        return new ShadowBitmapDrawable(bitmap, resources.getDimension(R.dimen.mrgs_showcase_banner_shadow_radius));
    }
}
