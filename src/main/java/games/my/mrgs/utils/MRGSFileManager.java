/*
 * Resolves the SDK's directories under the app's files directory and reads and writes whole files
 * there. directory creates the folder on first use and returns its path with a trailing separator,
 * so callers append a bare file name. readFile and writeFile report failure by returning null or
 * false after logging, rather than by throwing.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Files of the SDK live under the application's files directory, in "mrgs/".
 */
public final class MRGSFileManager {
    private MRGSFileManager() {
    }

    @NonNull
    public static String getPastboardPath() {
        return directory("mrgs");
    }

    @NonNull
    public static String getAuthPath() {
        return directory("mrgs" + File.separator + "auth");
    }

    private static String directory(String name) {
        File dir = new File(MRGService.getAppContext().getFilesDir(), name);
        // A failed mkdirs is only logged and the path is still returned, so a later write into it
        // fails and returns false.
        if (!dir.exists() && !dir.mkdirs()) {
            MRGSLog.error("MRGSFileManager can't create " + dir);
        }
        return dir.getAbsolutePath() + File.separator;
    }

    public static boolean existFile(String path) {
        return path != null && new File(path).exists();
    }

    @Nullable
    public static byte[] readFile(@NonNull String path) {
        return readFile(new File(path));
    }

    @Nullable
    public static byte[] readFile(@NonNull File file) {
        // A missing path or a directory gives null without logging anything, unlike a read error.
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager can't read " + file, e);
            return null;
        }
    }

    public static boolean writeFile(@NonNull byte[] data, @NonNull String path) {
        return writeFile(data, new File(path));
    }

    public static boolean writeFile(@NonNull byte[] data, @NonNull File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // Missing parent folders are created first so that a write into a new folder can
            // succeed.
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager can't write " + file, e);
            return false;
        }
    }
}
