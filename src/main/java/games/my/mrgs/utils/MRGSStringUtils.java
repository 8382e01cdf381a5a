/*
 * Null-safe emptiness checks: null and "" count as empty, but whitespace does not.
 */
package games.my.mrgs.utils;

public final class MRGSStringUtils {
    private MRGSStringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
