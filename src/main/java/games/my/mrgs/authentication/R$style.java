/*
 * Holds a fixed integer constant that other code refers to by name.
 */
package games.my.mrgs.authentication;

public final class R$style {
    public static final int LoginFragmentTheme = 2131951970;
}
