/*
 * Draws a bitmap stretched into a rounded rectangle through a BitmapShader, with the paint's
 * shadow layer around it. onBoundsChange does all the geometry whenever the bounds change: it
 * insets the target rect by the shadow radius and maps the bitmap onto that rect through the
 * shader's local matrix. draw is then a single drawRoundRect.
 */
package games.my.mrgs.showcase.internal.ui.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A bitmap scaled to the bounds, drawn with rounded corners over its own shadow. The shadow
 * layer draws on hardware canvases from Android P on.
 */
public class ShadowBitmapDrawable extends Drawable {
    private final Bitmap bitmap;
    private final float shadowRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Matrix matrix = new Matrix();
    private float cornerRadius;

    /**
     * Package-private, so instances are made through ShadowBitmapDrawableFactory.
     */
    ShadowBitmapDrawable(@NonNull Bitmap bitmap, float shadowRadius) {
        this.bitmap = bitmap;
        this.shadowRadius = shadowRadius;
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The shadow is offset downward by half its radius and not sideways.
        paint.setShadowLayer(shadowRadius, 0, shadowRadius / 2, 0x66000000);
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The shadow needs room inside the bounds.
        rect.set(bounds.left + shadowRadius, bounds.top + shadowRadius, bounds.right - shadowRadius, bounds.bottom - shadowRadius);
        // FILL scales each axis separately, so the aspect ratio can change. For example, a 200x100
        // bitmap in bounds 0,0,220,120 with radius 10 gives the rect 10,10,210,110, a scale of 1
        // and an offset of 10.
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, Matrix.ScaleToFit.FILL);
        paint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // This is the bitmap's size without the shadow margin, so when the drawable gets exactly
        // this size, the image draws 2 x shadowRadius smaller on each axis.
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
