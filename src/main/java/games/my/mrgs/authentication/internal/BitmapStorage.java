/*
 * Saves the current user's avatar as a PNG file through a chain of callbacks. First the current
 * user is fetched, then the avatar is requested at the given size, and then the bitmap is
 * compressed and written to the auth directory on a background thread. The absolute path or an
 * error reaches the caller's callback, and every successful run overwrites the same avatar.png.
 */
package games.my.mrgs.authentication.internal;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapStorage {

    /**
     * Gets exactly one call per save: the absolute file path on success, or an error from
     * whichever step failed.
     */
    public interface BitmapStorageCallback {
        void onSuccess(String filePath);
        void onError(MRGSError error);
    }

    /**
     * Starts the chain; an error from looking up the current user is forwarded to the callback
     * unchanged.
     */
    public void saveAvatarToFile(@NonNull final MRGSAuthentication authentication, final int width, final int height,
                                 @NonNull final BitmapStorageCallback callback) {

        authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(@NonNull MRGSUser user) {
                saveAvatarToFile(authentication, user, width, height, callback);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * An error from loading the avatar is forwarded unchanged; a loaded bitmap moves on to the
     * background write.
     */
    private void saveAvatarToFile(MRGSAuthentication authentication, MRGSUser user, int width, int height, final BitmapStorageCallback callback) {
        authentication.getUserAvatar(user, width, height, new MRGSAvatarCallback() {
            @Override
            public void onSuccess(@NonNull final Bitmap bitmap) {
                saveBitmapToFileAsync(bitmap, callback);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Compresses into memory first, then writes the bytes in one go; PNG is lossless, so the
     * quality value 0 does not reduce image quality. An IOException from opening or writing the
     * file, for example when the directory does not exist, is reported through onError.
     */
    private void saveBitmapToFileAsync(final Bitmap bitmap, final BitmapStorageCallback callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            final File dir = new File(MRGSFileManager.getAuthPath());
            final File file = new File(dir, "avatar.png");
            final ByteArrayOutputStream forLoadBitmap = new ByteArrayOutputStream();

            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, forLoadBitmap);

                final byte[] bitmapData = forLoadBitmap.toByteArray();

                try (FileOutputStream forSaveBitmap = new FileOutputStream(file)) {
                    forSaveBitmap.write(bitmapData);

                    forSaveBitmap.flush();
                }

                callback.onSuccess(file.getAbsolutePath());
            } catch (IOException ex) {
                final String errorStr = ex.getMessage();
                // A null or empty exception message is replaced, so the error always carries some
                // text.
                final String message = MRGSStringUtils.isEmpty(errorStr) ? "Unknown error." : errorStr;
                callback.onError(AuthErrors.apiError(message));
            }
        });
    }
}
