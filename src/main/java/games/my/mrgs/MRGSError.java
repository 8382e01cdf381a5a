/*
 * An error value that never changes: a domain, a numeric code and a text. The two-argument
 * constructor uses the SDK's own domain.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

public class MRGSError {
    public static final String MRGS_DOMAIN = "games.my.mrgs";

    private final String domain;
    private final int errorCode;
    private final String errorText;

    public MRGSError(int errorCode, String errorText) {
        this(MRGS_DOMAIN, errorCode, errorText);
    }

    public MRGSError(String domain, int errorCode, String errorText) {
        this.domain = domain;
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    public String getDomain() {
        return domain;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @NonNull
    @Override
    public String toString() {
        // Fields are printed as they are, so a null text shows as 'null' inside the quotes.
        return "MRGSError{domain='" + domain + "', code=" + errorCode + ", text='" + errorText + "'}";
    }
}
