// Stand-in for Google Play services' ImageManager (play-services-base; the real one loads through
// the Play services app, which no test device has): loads the image at a uri off the main thread
// and answers on the main thread.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.net.URL;

public final class ImageManager {
    public interface OnImageLoadedListener {
        /** drawable is null when the image could not be loaded. */
        void onImageLoaded(@NonNull Uri uri, @Nullable Drawable drawable, boolean isRequestedDrawable);
    }

    private final Context context;

    private ImageManager(Context context) {
        this.context = context;
    }

    @NonNull
    public static ImageManager create(@NonNull Context context) {
        return new ImageManager(context.getApplicationContext());
    }

    public void loadImage(@NonNull OnImageLoadedListener listener, @NonNull Uri uri) {
        Handler main = new Handler(Looper.getMainLooper());
        // Each call opens the uri itself on a new thread and keeps no cache, unlike the real
        // manager, which caches loaded images in memory.
        new Thread(() -> {
            Drawable drawable = null;
            try (InputStream in = new URL(uri.toString()).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                drawable = bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
            } catch (Exception ignored) {
                // not loaded: answered with a null drawable
            }
            Drawable result = drawable;
            main.post(() -> listener.onImageLoaded(uri, result, result != null));
        }).start();
    }
}
