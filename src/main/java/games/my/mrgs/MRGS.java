/*
 * Stateless static helpers. The clock and hash helpers stand alone. encode and decode share the
 * xor keystream and the header check. getUserDefaults and setUserDefaults share one named
 * preferences store and agree on how number types are kept. formatForHTTP builds URL-encoded query
 * text from any map.
 */
package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSSharedPreferences;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Static helpers: time, hashes, the user defaults store and the file cipher.
 */
public final class MRGS {
    /**
     * Four-byte header written by encode; decode refuses any data that does not start with it.
     */
    private static final byte[] MAGIC = {'M', 'R', 'G', 'S'};

    private MRGS() {
    }

    /**
     * Seconds since the epoch.
     */
    public static int timeUnix() {
        // Milliseconds are cut down to whole seconds, so 1,700,000,000,999 ms gives 1,700,000,000.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    @NonNull
    public static String md5(@NonNull String text) {
        // The text is hashed as UTF-8 bytes, so non-ASCII text hashes by its UTF-8 encoding.
        return hex(digest().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The lower-case hex md5 of the file's bytes, or null if it can't be read.
     */
    @Nullable
    public static String md5File(String path) {
        MessageDigest digest = digest();
        try (InputStream in = new FileInputStream(path)) {
            // The file is read in 8 KB chunks, so a large file is never held in memory at once.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            // Any read failure, including a missing file (FileNotFoundException is an
            // IOException), gives null, never a hash of part of the file.
            return null;
        }
        return hex(digest.digest());
    }

    public static boolean isMd5Hash(String text) {
        // matches() needs the whole string to match, so it takes exactly 32 hex digits of either
        // case and nothing around them.
        return text != null && text.matches("[0-9a-fA-F]{32}");
    }

    private static MessageDigest digest() {
        try {
            // The checked exception is turned into an unchecked one, so callers need no try block.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte gives two lower-case hex digits, negative bytes included: -1 gives "ff"
            // and 10 gives "0a", so a 16-byte MD5 gives 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Ciphers data with the key; decode gives null back when the key or data don't match.
     */
    @NonNull
    public static byte[] encode(@NonNull byte[] data, @NonNull byte[] key) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // The output is the 4-byte header, then a 4-byte CRC32, then the ciphered bytes at the
        // same length as the input, so 10 bytes of data give 18 bytes.
        ByteBuffer out = ByteBuffer.allocate(MAGIC.length + 4 + data.length);
        // The CRC is taken over the plain bytes, so after unciphering, decode can tell whether the
        // key was right. The cast keeps the low 32 bits, and decode compares them the same way.
        out.put(MAGIC).putInt((int) crc.getValue()).put(xor(data, key));
        return out.array();
    }

    @Nullable
    public static byte[] decode(@NonNull byte[] data, @NonNull byte[] key) {
        return decode(data, key, false);
    }

    /**
     * The flag is accepted for the callers that pass it; every file is ciphered the same way.
     */
    @Nullable
    public static byte[] decode(@NonNull byte[] data, @NonNull byte[] key, boolean flag) {
        // Input shorter than the 8-byte header and CRC, or with a different header, gives null.
        // Exactly 8 bytes is an empty payload, and its CRC32 is 0.
        if (data.length < MAGIC.length + 4 || !Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC)) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(data, MAGIC.length, data.length - MAGIC.length);
        // ByteBuffer reads big-endian by default, the same order that putInt wrote in encode.
        int expected = in.getInt();
        byte[] plain = xor(Arrays.copyOfRange(data, MAGIC.length + 4, data.length), key);
        CRC32 crc = new CRC32();
        crc.update(plain);
        // With a wrong key the unciphered bytes differ, so their CRC no longer matches the stored
        // one and null comes back.
        return (int) crc.getValue() == expected ? plain : null;
    }

    private static byte[] xor(byte[] data, byte[] key) {
        // The keystream starts as the 16-byte MD5 of the key. Each later 16-byte block is the MD5
        // of the block before it. XOR undoes itself, so encode and decode both use this one
        // function.
        byte[] stream = digest().digest(key);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The i > 0 check keeps the first block for bytes 0 to 15. Byte 20, for example, uses
            // index 4 of the second block, MD5(MD5(key)).
            if (i > 0 && i % stream.length == 0) {
                stream = digest().digest(stream);
            }
            out[i] = (byte) (data[i] ^ stream[i % stream.length]);
        }
        return out;
    }

    /**
     * A stored value of the default's type: an Integer default gives an Integer back, a Long a
     * Long, whatever number type was stored.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getUserDefaults(@NonNull String key, T defaultValue) {
        // getAll returns the stored object with its own type, so the checks below can see which
        // number type was saved. A missing key returns the default.
        Object value = userDefaults().getAll().get(key);
        if (value == null) {
            return defaultValue;
        }
        // A stored Long 5 read with an Integer default comes back as Integer 5. A stored Float 2.7
        // comes back as 2, because intValue truncates.
        if (value instanceof Number && defaultValue instanceof Integer) {
            return (T) Integer.valueOf(((Number) value).intValue());
        }
        if (value instanceof Number && defaultValue instanceof Long) {
            return (T) Long.valueOf(((Number) value).longValue());
        }
        // Any other value is returned as stored. The cast is unchecked, so a type that does not
        // match shows up as a ClassCastException where the caller uses the result.
        return (T) value;
    }

    public static <T> void setUserDefaults(@NonNull String key, T value) {
        SharedPreferences.Editor editor = userDefaults().edit();
        if (value == null) {
            // A null value removes the key, so a later getUserDefaults returns the caller's
            // default.
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Number) {
            // Number types other than Integer and Long, such as Double or Short, are stored as
            // float. A Short 3 is saved as 3.0f and read back as Integer 3 when the default is an
            // Integer.
            editor.putFloat(key, ((Number) value).floatValue());
        } else {
            // Every other type is saved as its toString text and read back as a String.
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    private static SharedPreferences userDefaults() {
        return MRGSSharedPreferences.newInstance("mrgs_user_defaults");
    }

    /**
     * The IAB TCF consent string a consent platform stored, or null.
     */
    @Nullable
    public static String getTCFString(@NonNull Context context) {
        // Reads the app's default SharedPreferences, where the TCF keys are kept, and gives null
        // when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_TCString", null);
    }

    /**
     * The params as a URL query (k=v&amp;...), URL-encoded, each value prefixed by prefix when one is
     * given.
     */
    @NonNull
    public static String formatForHTTP(@NonNull Map<?, ?> params, String prefix) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            // '&' goes only between pairs, so an empty map gives an empty string.
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A prefix wraps the key, not the value: prefix "user" and key "id" give the name
            // user[id], which encodes to user%5Bid%5D. Null keys and values become the text
            // "null".
            String name = prefix == null ? String.valueOf(entry.getKey()) : prefix + "[" + entry.getKey() + "]";
            // URLEncoder does form encoding, so a space becomes '+' and '&' or '=' inside a value
            // is escaped.
            sb.append(encode(name)).append('=').append(encode(String.valueOf(entry.getValue())));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            // The checked exception for the charset name is turned into an unchecked one, so
            // callers need no try block.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
