/*
 * Factory methods that build authentication errors, pairing a MRGSAuthenticationError code with a
 * description. Most reuse the enum entry's own description. A few supply their own text under an
 * existing code, so the code alone does not always identify the cause.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthenticationError;

public class AuthErrors {

    @NonNull
    public static MRGSError apiError(String errorDescription) {
        // A null description becomes "", so the error always carries a non-null message.
        return new MRGSError(
                MRGSAuthenticationError.API_ERROR.code,
                errorDescription != null ? errorDescription : ""
        );
    }

    @NonNull
    public static MRGSError browserNotFound() {
        return new MRGSError(
                MRGSAuthenticationError.BROWSER_NOT_FOUND.code,
                MRGSAuthenticationError.BROWSER_NOT_FOUND.description
        );
    }

    @NonNull
    public static MRGSError canceled() {
        return new MRGSError(
                MRGSAuthenticationError.USER_CANCELED.code,
                MRGSAuthenticationError.USER_CANCELED.description
        );
    }

    @NonNull
    public static MRGSError noInternetConnection() {
        return new MRGSError(
                MRGSAuthenticationError.NO_CONNECTION.code,
                MRGSAuthenticationError.NO_CONNECTION.description
        );
    }

    @NonNull
    public static MRGSError notLoggedIn() {
        return new MRGSError(
                MRGSAuthenticationError.NOT_LOGGED_IN.code,
                MRGSAuthenticationError.NOT_LOGGED_IN.description
        );
    }

    @NonNull
    public static MRGSError notSupported(@NonNull String socialNetwork) {
        // The description is the network name itself, not the enum entry's description.
        return new MRGSError(
                MRGSAuthenticationError.NOT_AVAILABLE.code,
                socialNetwork
        );
    }

    @NonNull
    public static MRGSError timeoutError() {
        // Timeouts share the NO_CONNECTION code and differ only in their text, so callers that
        // match on the code cannot tell the two apart.
        return new MRGSError(
                MRGSAuthenticationError.NO_CONNECTION.code,
                "Timeout error."
        );
    }

    @NonNull
    public static MRGSError activityNotAttached() {
        // Reported under API_ERROR with its own text.
        return new MRGSError(
                MRGSAuthenticationError.API_ERROR.code,
                "Activity is not attached."
        );
    }
}
