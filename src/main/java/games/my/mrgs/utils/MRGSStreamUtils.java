/*
 * Copies an input stream to an output through an 8 KB buffer until the end of the stream.
 * streamToString builds on that to read a whole stream as UTF-8 text. Neither method closes the
 * streams it is given.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class MRGSStreamUtils {
    private MRGSStreamUtils() {
    }

    @NonNull
    public static String streamToString(@NonNull InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void copy(@NonNull InputStream input, @NonNull OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }
}
