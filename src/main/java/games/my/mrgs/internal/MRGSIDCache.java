/*
 * Keeps one GDPR hash in user defaults; getGDPRHash returns an empty Optional until
 * generateGDPRHash has stored one.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.optional.Optional;

import java.util.UUID;

/**
 * Ids kept across runs: the anonymous hash that the GDPR events carry.
 */
public final class MRGSIDCache {
    private static final String GDPR_HASH_KEY = "mrgs_gdpr_hash";

    private MRGSIDCache() {
    }

    @NonNull
    public static Optional<String> getGDPRHash() {
        return Optional.ofNullable(MRGS.getUserDefaults(GDPR_HASH_KEY, (String) null));
    }

    /**
     * A new random hash, kept as the GDPR hash from then on.
     */
    @NonNull
    public static String generateGDPRHash() {
        // The hash is the md5 of a fresh random UUID, and every call replaces the stored value, so
        // calling it again changes the id that later events carry.
        String hash = MRGS.md5(UUID.randomUUID().toString());
        MRGS.setUserDefaults(GDPR_HASH_KEY, hash);
        return hash;
    }
}
