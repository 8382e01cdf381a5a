/* Stand-in for the ONE store sign-in SDK (com.gaa.sdk.auth, served only by ONE store's own repository): only the members the SDK calls. */
package com.gaa.sdk.auth;

public final class SignInResult {
    private final int code;
    private final String message;

    public SignInResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccessful() {
        return code == 0;
    }
}
