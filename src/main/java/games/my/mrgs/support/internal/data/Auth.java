/*
 * Wraps the login response's code; code is null when the response has none.
 */
package games.my.mrgs.support.internal.data;

/**
 * One-time code the support service issues for a login; the widget page is opened with it.
 */
public final class Auth {
    public final String code;

    public Auth(String code) {
        this.code = code;
    }
}
