/*
 * Holds fixed integer constants that other code refers to by name.
 */
package games.my.mrgs.authentication;

public final class R$id {
    public static final int loader = 2131362341;
    public static final int webview = 2131362850;
}
