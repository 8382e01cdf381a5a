/*
 * An archive holds either an object to encode or bytes to decode, set by whichever factory made
 * it. encodeObject turns the object into UTF-8 JSON bytes with MRGSJson, and decodeObject parses
 * the bytes back with MRGSJson.mapWithString.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSJson;

import java.nio.charset.StandardCharsets;

/**
 * Turns a map into bytes and back, as JSON text.
 */
public final class MRGSArchive {
    private final Object object;
    private final byte[] data;

    private MRGSArchive(Object object, byte[] data) {
        this.object = object;
        this.data = data;
    }

    @NonNull
    public static MRGSArchive archiveWithObject(Object object) {
        return new MRGSArchive(object, null);
    }

    @NonNull
    public static MRGSArchive archiveWithData(byte[] data) {
        return new MRGSArchive(null, data);
    }

    @NonNull
    public byte[] encodeObject() {
        return MRGSJson.toJson(object).toString().getBytes(StandardCharsets.UTF_8);
    }

    public Object decodeObject() {
        // Needs an archive made by archiveWithData; otherwise data is null and the String
        // constructor throws NullPointerException.
        return MRGSJson.mapWithString(new String(data, StandardCharsets.UTF_8));
    }
}
