/*
 * Maps MRGS type names to the store's integer price types.
 */
package games.my.mrgs.billing.internal;

/**
 * MRGS product types as store price types: "cons" 0, "noncons" 1, "subs" 2.
 */
public final class ProductTypes {
    /**
     * An unknown type counts as consumable.
     */
    public static int parseType(String type) {
        if ("subs".equals(type)) {
            return 2;
        }
        // Any other string, including null and a different case such as "SUBS", falls through to
        // 0.
        return "noncons".equals(type) ? 1 : 0;
    }
}
