/* Stand-in for the ONE store sign-in SDK (com.gaa.sdk.auth, served only by ONE store's own repository): only the members the SDK calls. */
package com.gaa.sdk.auth;

public final class SignInResult {
    private final int code;

    public SignInResult(int code) {
        this.code = code;
    }

    public boolean isSuccessful() {
        return code == 0;
    }
}
