/*
 * Lists the kinds of authentication failure. Each one pairs a fixed negative code with a short
 * English description, and callers read both through public final fields.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

public enum MRGSAuthenticationError {

    NOT_LOGGED_IN(-100, "User not logged in."),
    USER_CANCELED(-101, "User canceled login."),
    NOT_AVAILABLE(-102, "No available service."),
    API_ERROR(-105, "Api error."),
    INVALID_INPUT(-107, "Invalid input param."),
    NO_SCOPE_PERMISSION(-108, "No scope permission."),
    NO_CONNECTION(-109, "No internet connection."),
    BROWSER_NOT_FOUND(-110, "Browser not found."),
    ;

    /**
     * The codes are set explicitly and are not contiguous (-103, -104 and -106 are absent), so
     * they can't be worked out from ordinal().
     */
    public final int code;
    @NonNull
    public final String description;

    MRGSAuthenticationError(int code, @NonNull String description) {
        this.code = code;
        this.description = description;
    }
}
