/*
 * Argument checks that throw IllegalArgumentException with the caller's message; checkNotNull
 * returns its value, so it can wrap an assignment inline.
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.utils.MRGSStringUtils;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static void checkStringNotEmpty(String value, String message) {
        if (MRGSStringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
    }
}
