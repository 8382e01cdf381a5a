/*
 * Holds a fixed integer constant that other code refers to by name.
 */
package games.my.mrgs.authentication;

public final class R$layout {
    public static final int login_fragment = 2131558580;
}
